package com.pelnenix.view;

import android.graphics.drawable.Drawable;

/** A view that applies a style map of themed resources (see StyleManager). */
public interface IThemeable {
    /** Applies the view's themed values again. */
    void refreshThemeValues();

    /** Shows the themed image of the view's style map. */
    void setThemedImage(Drawable drawable);
}
