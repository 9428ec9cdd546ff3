package com.pelnenix.bearing.client.util.resource;

import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

/** Resources that use the event theme's image in place of a drawable resource when it has one. */
public interface IThemedResources {
    /** The themed image for the resource; exists() tells whether the theme has one. */
    ILoadable getLoadable(int resId);

    Drawable getDrawable(ILoadable loadable, View view);

    Drawable getDrawable(int resId, View view);

    /** Loads each non-null loadable (null slots stay null) and lets the processor combine them. */
    Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor);
}
