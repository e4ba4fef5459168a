/*
 * Holds one parsed creative for display; when the answer leaves fields out, width and height stay
 * 0 and the URLs stay null, so a size of 0 must be handled.
 */
package com.galdenix.android.internal.data.model;

/**
 * One creative of a placement: its image, where a click leads, and its width and height.
 */
public class Offer {
    private String imageUrl;
    private String clickUrl;
    private int width;
    private int height;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
