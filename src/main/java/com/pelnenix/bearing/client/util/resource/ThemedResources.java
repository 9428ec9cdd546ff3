package com.pelnenix.bearing.client.util.resource;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ThemedImageLoadable;
import com.pelnenix.bearing.client.util.resource.processor.IDrawableProcessor;

import java.io.File;

/**
 * The app's Resources: a themed image, the PNG files/theme/<resource entry name>.png of the event
 * theme, is used in place of its drawable resource when the file exists.
 */
public class ThemedResources extends Resources implements IThemedResources {
    private final Context context;

    public ThemedResources(Context context, Resources base) {
        super(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration());
        this.context = context;
    }

    @Override
    public ILoadable getLoadable(int resId) {
        return new ThemedImageLoadable(
                new File(context.getFilesDir(), "theme/" + getResourceEntryName(resId) + ".png"), resId);
    }

    /** The themed image file when it exists, else the loadable's resource; null for other loadables. */
    @Override
    public Drawable getDrawable(ILoadable loadable, View view) {
        if (loadable instanceof ThemedImageLoadable && loadable.exists()) {
            return new BitmapDrawable(this, ((ThemedImageLoadable) loadable).getFile().getPath());
        }
        if (loadable instanceof ResLoadable) {
            return getDrawable(((ResLoadable) loadable).getResId(), view);
        }
        return null;
    }

    /** The resource, styled with the view's theme (the context's without a view). */
    @Override
    public Drawable getDrawable(int resId, View view) {
        return getDrawable(resId, (view != null ? view.getContext() : context).getTheme());
    }

    @Override
    public Drawable getDrawable(ILoadable[] loadables, View view, IDrawableProcessor processor) {
        Drawable[] drawables = new Drawable[loadables.length];
        for (int i = 0; i < loadables.length; i++) {
            if (loadables[i] != null) {
                drawables[i] = getDrawable(loadables[i], view);
            }
        }
        return processor.process(drawables);
    }
}
