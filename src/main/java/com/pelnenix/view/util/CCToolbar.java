/*
 * A Toolbar that, when inflated from XML, reads foreground and background values from the
 * CCToolbar styleable attributes, and recolors itself through MenuStyleHelper.colorizeToolbar on
 * request.
 */
package com.pelnenix.view.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;

import com.pelnenix.bearing.R;

public class CCToolbar extends Toolbar {
    private int foregroundColor;
    private int backgroundColor;

    public CCToolbar(Context context) {
        super(context);
    }

    public CCToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public CCToolbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void init(AttributeSet attrs) {
        // In the layout editor preview the attributes are not read, so both fields stay 0.
        if (!isInEditMode()){
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CCToolbar);
            // getResourceId returns the attribute's resource id if it is set, otherwise the
            // resolved nav_bar color value given as default.
            foregroundColor = typedArray.getResourceId(R.styleable.CCToolbar_foreground, getResources().getColor(com.pelnenix.app.R.color.nav_bar_text));
            backgroundColor = typedArray.getResourceId(R.styleable.CCToolbar_background, getResources().getColor(com.pelnenix.app.R.color.nav_bar_background));
            // Recycle only after both reads, since the array must not be used afterwards.
            typedArray.recycle();
        }
    }

    public void updateTheme(Activity activity, int foregroundColor, int backgroundColor) {
        // Uses the passed colors, not the fields read in init.
        MenuStyleHelper.colorizeToolbar(this, foregroundColor, backgroundColor, activity);
    }
}
