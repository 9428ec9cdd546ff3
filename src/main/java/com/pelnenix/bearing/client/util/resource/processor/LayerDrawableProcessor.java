/*
 * Builds a rating-bar LayerDrawable from a background drawable and a progress drawable, leaving
 * out whichever is null.
 */
package com.pelnenix.bearing.client.util.resource.processor;

import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.Gravity;

import java.util.Arrays;

/** {background, progress} -> rating bar layers; the progress is clipped to the rating. Null slots are skipped. */
public class LayerDrawableProcessor implements IDrawableProcessor {

    @Override
    public Drawable process(Drawable[] drawables) {
        Drawable[] layers = new Drawable[2];
        int[] ids = new int[2];
        int count = 0;
        // Layers are packed in order so each id matches its layer: with only a progress drawable,
        // layer 0 gets the progress id.
        if (drawables[0] != null) {
            layers[count] = drawables[0];
            ids[count++] = android.R.id.background;
        }
        if (drawables[1] != null) {
            layers[count] = new ClipDrawable(drawables[1], Gravity.START, ClipDrawable.HORIZONTAL);
            ids[count++] = android.R.id.progress;
        }
        // copyOf trims to the layers set; with both null the result has no layers.
        LayerDrawable result = new LayerDrawable(Arrays.copyOf(layers, count));
        for (int i = 0; i < count; i++) {
            result.setId(i, ids[i]);
        }
        return result;
    }
}
