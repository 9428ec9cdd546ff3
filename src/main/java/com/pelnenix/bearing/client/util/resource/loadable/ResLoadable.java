/*
 * Wraps a drawable resource id; ThemedImageLoadable extends it with a file.
 */
package com.pelnenix.bearing.client.util.resource.loadable;

/** A drawable resource of the app. */
public class ResLoadable implements ILoadable {
    private final int resId;

    public ResLoadable(int resId) {
        this.resId = resId;
    }

    public int getResId() {
        return resId;
    }

    @Override
    public boolean exists() {
        // Resource id 0 means no resource.
        return resId != 0;
    }
}
