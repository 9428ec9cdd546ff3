package com.pelnenix.bearing.client.util.resource.processor;

import android.graphics.drawable.Drawable;

/** Combines loaded drawables (null where nothing was loaded) into one drawable. */
public interface IDrawableProcessor {
    Drawable process(Drawable[] drawables);
}
