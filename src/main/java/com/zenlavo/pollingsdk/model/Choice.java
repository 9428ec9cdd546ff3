package com.zenlavo.pollingsdk.model;

/** An answer choice of a question. */
public class Choice {

    private final ImageRef imageRef;

    public Choice(ImageRef imageRef) {
        this.imageRef = imageRef;
    }

    public ImageRef getImageRef() {
        return imageRef;
    }
}
