/*
 * Image view for one offer. It stretches the bitmap to fill its bounds, sizes itself through an
 * AspectRatioMeasurer built from the offer's width and height, and opens the offer's click URL on
 * tap.
 */
package com.galdenix.android.creative;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.galdenix.android.internal.AspectRatioMeasurer;
import com.galdenix.android.internal.data.model.Offer;

/**
 * Shows one offer's image at the offer's width:height; a click opens the offer's click URL.
 */
public class CreativeView extends ImageView {
    private final AspectRatioMeasurer measurer;

    public CreativeView(Context context, final Offer offer, Bitmap bitmap) {
        super(context);
        measurer = new AspectRatioMeasurer(this, offer.getWidth(), offer.getHeight());
        setScaleType(ScaleType.FIT_XY);
        setImageBitmap(bitmap);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(offer.getClickUrl()));
                // Needed because the context may not be an Activity, and starting an activity from
                // any other context requires a new task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(intent);
            }
        });
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measurer.measure(widthMeasureSpec, heightMeasureSpec);
        // The measurer's results go to the superclass in place of the given specs, so its sizing
        // decides the view's size.
        super.onMeasure(measurer.getMeasuredWidth(), measurer.getMeasuredHeight());
    }
}
