/*
 * Tests theming on a built AuthenticationActivity, whose layout and resources supply the toolbar
 * and colours. It checks that CCToolbar takes colours from layout attributes and recolours on
 * updateTheme, and that StyledLinearLayout gets a plain background or a pressed-state selector. It
 * also checks that StyleManager prefers a PNG under files/theme over a resource image of the same
 * name, and how applyAlpha scales alpha. Helpers read private fields by reflection and read
 * drawable colours and intrinsic widths; width tells which image source was used (24 for these
 * resources, 3 for the written PNG).
 */
package com.pelnenix.view.util;

import static com.pelnenix.view.util.StyleConstants.*;
import static org.junit.Assert.*;
import static org.robolectric.Robolectric.buildAttributeSet;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.*;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

import com.pelnenix.app6BrF6yuxLD.R;
import com.pelnenix.bearing.client.account.AuthenticationActivity;
import com.pelnenix.view.StyledLinearLayout;

import java.io.*;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class StyleManagerTest {
    private AuthenticationActivity a;

    @Before
    public void setUp() {
        TestSupport.selectEvent("ev1", "s1");
        a = Robolectric.buildActivity(AuthenticationActivity.class).setup().get();
    }

    int color(int id) {
        // Resolves a colour resource ID to its ARGB value.
        return a.getResources().getColor(id);
    }

    static int colorOf(Drawable d) {
        // Works only when the drawable is a ColorDrawable; otherwise the cast throws.
        return ((ColorDrawable) d).getColor();
    }

    /**
     * getDeclaredField finds only fields declared on c itself, so a superclass field needs its own
     * class, as Toolbar at 348.
     */
    static Object get(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    StyledLinearLayout layout(String highlight, String image) {
        // Every layout gets nav_bar_background as its theme background. highlight is passed as the
        // string "true" or "false", and image may be null to omit a themed image.
        return new StyledLinearLayout(a, buildAttributeSet().addAttribute(R.attr.themeBackground, "@color/nav_bar_background")
                .addAttribute(R.attr.highlightable, highlight).addAttribute(R.attr.themeImage, image).build());
    }

    static int width(Drawable d) {
        return d.getIntrinsicWidth();
    }

    @Test
    public void toolbarTakesLayoutAttributesAndUpdateThemeRecolours() throws Exception {
        CCToolbar t = a.findViewById(R.id.toolbar);
        // A toolbar inflated from the layout keeps resource IDs in these fields. A toolbar built
        // without attributes (344) holds the resolved colour value instead.
        assertEquals(R.color.nav_bar_text, get(CCToolbar.class, t, "foregroundColor"));
        assertEquals(R.color.nav_bar_background, get(CCToolbar.class, t, "backgroundColor"));
        CCToolbar bare = new CCToolbar(a, buildAttributeSet().build());
        assertEquals(color(R.color.nav_bar_text), get(CCToolbar.class, bare, "foregroundColor"));
        t.setTitle("T");
        // The second argument colours the title text (red) and the third the background (blue).
        t.updateTheme(a, Color.RED, Color.BLUE);
        assertEquals(Color.BLUE, colorOf(t.getBackground()));
        assertEquals(Color.RED, ((TextView) get(Toolbar.class, t, "mTitleTextView")).getCurrentTextColor());
    }

    @Test
    public void styledLayoutGetsBackgroundOrHighlightSelector() {
        int bg = color(R.color.nav_bar_background);
        StyledLinearLayout plain = layout("false", null);
        assertEquals(bg, colorOf(plain.getBackground()));
        // A GradientDrawable already set as the background is recoloured in place by
        // refreshThemeValues rather than replaced.
        GradientDrawable g = new GradientDrawable();
        plain.setBackground(g);
        plain.refreshThemeValues();
        assertSame(g, plain.getBackground());
        assertEquals(bg, g.getColor().getDefaultColor());
        // A highlightable layout gets a state selector that shows the theme background normally
        // and button_highlight when pressed.
        StyledLinearLayout hl = layout("true", null);
        assertEquals(bg, colorOf(hl.getBackground().getCurrent()));
        hl.setPressed(true);
        assertEquals(color(R.color.button_highlight), colorOf(hl.getBackground().getCurrent()));
    }

    @Test
    public void themedFileReplacesResourceImageWhenItExists() throws Exception {
        // Maps StyleConstants keys to drawables: ic is an app resource with a matching themed file
        // written later, and vec is an appcompat vector with no themed file.
        int vec = android.support.v7.appcompat.R.drawable.abc_ic_clear_material, ic = R.drawable.ic_authenticator;
        SparseArray<Integer> m = new SparseArray<>();
        m.put(IMAGE_KEY, ic);
        m.put(STATE_SELECTED, ic);
        m.put(STATE_UNSELECTED, vec);
        m.put(DRAWABLE_BACKGROUND, ic);
        m.put(DRAWABLE_PROGRESS, vec);
        m.put(DRAWABLE_AVERAGE_PROGRESS, ic);
        StyledLinearLayout v = layout("false", null);
        assertEquals(24, width(StyleManager.getImage(IMAGE_KEY, v, m)));
        // A plain View, as opposed to a styled one, gets null for the same key.
        assertNull(StyleManager.getImage(IMAGE_KEY, new View(RuntimeEnvironment.getApplication()), m));
        // The file name matches the resource entry name of ic, which is what lets it replace the
        // resource.
        File f = new File(a.getFilesDir(), "theme/ic_authenticator.png");
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            Bitmap.createBitmap(3, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // Once the file exists, the 3-pixel-wide PNG is returned instead of the resource.
        assertEquals(3, width(StyleManager.getImage(IMAGE_KEY, v, m)));
        // The themeImage attribute on a layout also resolves to the themed file.
        assertEquals(3, width(layout("false", "@drawable/ic_authenticator").getBackground()));
        // The state drawable shows STATE_UNSELECTED (vec, 24) by default and STATE_SELECTED (ic,
        // so the file, 3) when selected.
        Drawable s = StyleManager.loadThemedStates(v, m);
        assertEquals(24, width(s.getCurrent()));
        s.setState(new int[]{android.R.attr.state_selected});
        assertEquals(3, width(s.getCurrent()));
        LayerDrawable r = (LayerDrawable) StyleManager.loadThemedRatingBar(v, m, true);
        assertEquals(3, width(r.findDrawableByLayerId(android.R.id.background)));
        assertEquals(24, width(r.findDrawableByLayerId(android.R.id.progress)));
        // With true, the progress layer uses DRAWABLE_PROGRESS (vec, 24); with false it uses
        // DRAWABLE_AVERAGE_PROGRESS (ic, 3).
        r = (LayerDrawable) StyleManager.loadThemedRatingBar(v, m, false);
        assertEquals(3, width(r.findDrawableByLayerId(android.R.id.progress)));
    }

    @Test
    public void applyAlphaClampsAndDropsOwnAlpha() {
        // The colour's own alpha is ignored and the factor is applied to 255 with clamping. For
        // example, 2 gives 0xFF, -1 gives 0x00, and 0.75 gives 191, which is 0xBF.
        assertEquals(0xFF112233, StyleManager.applyAlpha(0x40112233, 2f));
        assertEquals(0x00112233, StyleManager.applyAlpha(0x40112233, -1f));
        assertEquals(0xBF112233, StyleManager.applyAlpha(0x112233, 0.75f));
    }
}
