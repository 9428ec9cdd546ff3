package com.pelnenix.bearing.client.util.resource.processor;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/** {unselected, selected} -> a selector showing selected in the selected state, else unselected. */
public class StateListDrawableProcessor implements IDrawableProcessor {

    @Override
    public Drawable process(Drawable[] drawables) {
        StateListDrawable states = new StateListDrawable();
        // addState ignores a null drawable; the default (empty state set) entry must come last.
        states.addState(new int[] {android.R.attr.state_selected}, drawables[1]);
        states.addState(new int[] {}, drawables[0]);
        return states;
    }
}
