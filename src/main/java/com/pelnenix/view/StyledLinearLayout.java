package com.pelnenix.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.LinearLayout;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.view.util.StyleConstants;
import com.pelnenix.view.util.StyleManager;

/** LinearLayout themed by its themeBackground, highlightable and themeImage XML attributes. */
public class StyledLinearLayout extends LinearLayout implements IThemeable {
    private final SparseArray<Integer> styleMap;
    private final boolean highlightable;

    public StyledLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.StyledLinearLayout);
        highlightable = array.getBoolean(R.styleable.StyledLinearLayout_highlightable, false);
        SparseArray<Integer> keys = new SparseArray<Integer>();
        keys.put(R.styleable.StyledLinearLayout_themeBackground, StyleConstants.BACKGROUND);
        keys.put(R.styleable.StyledLinearLayout_themeImage, StyleConstants.IMAGE_KEY);
        styleMap = StyleManager.initializeStyle(context, array, this, keys);
        if (styleMap == null) {
            // initializeStyle recycles the array only when it parsed it (not in edit mode).
            array.recycle();
        }
        StyleManager.loadTheme(this, styleMap);
    }

    @Override
    public void refreshThemeValues() {
        StyleManager.loadTheme(this, styleMap);
    }

    /** Shows the image as the layout's background; loadTheme sets it after the themeBackground color, so it wins. */
    @Override
    public void setThemedImage(Drawable drawable) {
        if (drawable != null) {
            setBackground(drawable);
        }
    }

    public boolean getHighlightable() {
        return highlightable;
    }
}
