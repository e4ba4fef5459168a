/*
 * Turns a pair of measure specs into specs that keep a fixed width-to-height ratio; measure()
 * stores the results, which are read back through the two getters.
 */
package com.galdenix.android.internal;

import android.view.View;

public class AspectRatioMeasurer {
    private float ratio;
    private int measuredWidth;
    private int measuredHeight;
    private View view;

    public AspectRatioMeasurer(View view, float ratioW, float ratioH) {
        this.view = view;
        // Stored as width over height, so 16 and 9 give about 1.778.
        this.ratio = ratioW / ratioH;
    }

    public void measure(int widthMeasureSpec, int heightMeasureSpec) {

        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);

        // The other side is derived and made EXACTLY only when exactly one side is fixed; e.g.
        // ratio 16:9 with width exactly 320 gives height 320 / 1.778 + 0.5, truncated to 180. When
        // both or neither side is EXACTLY, sizes and modes pass through unchanged.
        if (widthMode == View.MeasureSpec.EXACTLY && heightMode != View.MeasureSpec.EXACTLY) {
            heightSize = (int) (widthSize / ratio + 0.5f);
            heightMode = View.MeasureSpec.EXACTLY;
        } else if (widthMode != View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY) {
            widthSize = (int) (heightSize * ratio + 0.5f);
            widthMode = View.MeasureSpec.EXACTLY;
        }
        this.measuredWidth = View.MeasureSpec.makeMeasureSpec(widthSize, widthMode);
        this.measuredHeight = View.MeasureSpec.makeMeasureSpec(heightSize, heightMode);
    }

    public int getMeasuredWidth() {
        return measuredWidth;
    }

    public int getMeasuredHeight() {
        return measuredHeight;
    }
}
