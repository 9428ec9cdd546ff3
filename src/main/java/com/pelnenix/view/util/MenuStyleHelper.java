package com.pelnenix.view.util;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

/** Colors a toolbar: its background, title texts and icons. */
public class MenuStyleHelper {

    /**
     * Sets the background color, the title and subtitle colors and tints the navigation, overflow
     * and menu item icons with the foreground color (both are color values). The activity is the
     * toolbar's screen; the support Toolbar reaches all its icons itself, so it is not needed here.
     */
    public static void colorizeToolbar(Toolbar toolbar, int foregroundColor, int backgroundColor,
                                       Activity activity) {
        toolbar.setBackgroundColor(backgroundColor);
        toolbar.setTitleTextColor(foregroundColor);
        toolbar.setSubtitleTextColor(foregroundColor);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(foregroundColor, PorterDuff.Mode.SRC_ATOP);
        Drawable navigation = tint(toolbar.getNavigationIcon(), filter);
        if (navigation != null) {
            toolbar.setNavigationIcon(navigation);
        }
        Drawable overflow = tint(toolbar.getOverflowIcon(), filter);
        if (overflow != null) {
            toolbar.setOverflowIcon(overflow);
        }
        Menu menu = toolbar.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = tint(item.getIcon(), filter);
            if (icon != null) {
                item.setIcon(icon);
            }
        }
    }

    private static Drawable tint(Drawable drawable, PorterDuffColorFilter filter) {
        if (drawable == null) {
            return null;
        }
        // mutate() keeps the tint off the other users of the same resource.
        Drawable mutated = drawable.mutate();
        mutated.setColorFilter(filter);
        return mutated;
    }
}
