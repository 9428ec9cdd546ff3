package com.zenlavo.pollingsdk.model;

/** A reference to an image the survey shows. */
public class ImageRef {

    private final String url;

    public ImageRef(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }
}
