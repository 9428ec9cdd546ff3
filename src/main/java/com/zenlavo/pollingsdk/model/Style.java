/*
 * Holds a survey's background image reference; JSONHelper sets it null when the style lacks an
 * image url.
 */
package com.zenlavo.pollingsdk.model;

/** The look of a survey. */
public class Style {

    private final ImageRef backgroundImageRef;

    public Style(ImageRef backgroundImageRef) {
        this.backgroundImageRef = backgroundImageRef;
    }

    public ImageRef getBackgroundImageRef() {
        return backgroundImageRef;
    }
}
