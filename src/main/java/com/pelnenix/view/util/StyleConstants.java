package com.pelnenix.view.util;

/** Keys of a style map (see StyleManager): each maps to the resource id a view is themed with. */
public class StyleConstants {
    public static final int BACKGROUND = 1;
    public static final int IMAGE_KEY = 2;
    public static final int STATE_SELECTED = 3;
    public static final int STATE_UNSELECTED = 4;
    public static final int DRAWABLE_BACKGROUND = 5;
    public static final int DRAWABLE_PROGRESS = 6;
    public static final int DRAWABLE_AVERAGE_PROGRESS = 7;
}
