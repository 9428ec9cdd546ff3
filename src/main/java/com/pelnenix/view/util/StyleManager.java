package com.pelnenix.view.util;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.pelnenix.app.R;
import com.pelnenix.bearing.client.util.resource.IThemedResources;
import com.pelnenix.bearing.client.util.resource.loadable.ILoadable;
import com.pelnenix.bearing.client.util.resource.loadable.ResLoadable;
import com.pelnenix.bearing.client.util.resource.processor.LayerDrawableProcessor;
import com.pelnenix.bearing.client.util.resource.processor.StateListDrawableProcessor;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.view.IThemeable;
import com.pelnenix.view.StyledLinearLayout;

/**
 * Static helpers that map styleable attributes to resource ids, and apply the resulting colors,
 * images and state lists to themed views.
 */
public class StyleManager {

    private final static String TAG = StyleManager.class.getSimpleName();
	private final boolean DEBUG = DebugConstants.DEBUG;

    /**
     * Walks a view hierarchy and reloads all Dynamic values.
     * This must be on the UI thread, so will run as queued on event loop.
     * @param parent root view
     */
    public static void refreshColorValues(View parent){
        // Children are handled before the refresh of this view is posted. An IThemeable that is
        // not a ViewGroup is only posted, never invalidated.
        if(parent instanceof ViewGroup){
            parent.invalidate();
            final int count = ((ViewGroup)parent).getChildCount();
            for(int i=0; i < count; i++){
                refreshColorValues(((ViewGroup)parent).getChildAt(i));
            }
        }
        if(parent instanceof IThemeable){
            // Posting runs the refresh on the UI thread's event loop, after the current pass
            // rather than inline.
            parent.post(new Runnable() {
                @Override
                public void run() {
                    ((IThemeable)parent).refreshThemeValues();
                }
            });

        }
    }
    /**
     * Initializes our styleMap. It parses a typed array, and stores the resource Ids as values
     * for the key ids as defined in the layout.
     * @param context Context used to extract TypedArray.
     * @param array Typed array that was loaded from the layout xml
     * @param view Target view to apply style to
     * @param styleMapList the stylable items
     * @return style map
     */
    public static SparseArray<Integer> initializeStyle(Context context, TypedArray array, View view,
                                                 SparseArray<Integer> styleMapList){
        // Stays null when the context or array is null or in edit mode. Callers must treat a null
        // map as "no styling".
        SparseArray<Integer> styleMap = null;

        // The view is dereferenced here, so it must not be null.
        if(context != null && array != null && !view.isInEditMode()){
            styleMap = new SparseArray<Integer>();
            for(int i = 0; i < styleMapList.size(); i++){
                final int resource = styleMapList.keyAt(i);
                // -1 is a default Id, array will never contain an attribute with this Id.
                int value = array.getResourceId(resource, -1);
                // If the value was not default, add to style map
                if(value != -1){
                    // styleMapList maps attribute index to style key, and the result maps style
                    // key to resource id. If attribute index 3 maps to BACKGROUND and holds
                    // resource X, the result gets BACKGROUND -> X.
                    styleMap.put(styleMapList.get(resource), value);
                }
            }
            // Recycled only when parsed, so the array must not be used after a non-null return.
            array.recycle();
        }
        return styleMap;
    }

    /**
     * extract background color and set it for any view given.
     * @param view view
     * @param styleMap style
     */
    public static void refreshBackgroundForView(View view, SparseArray<Integer> styleMap){
        if(view != null && styleMap != null && !view.isInEditMode() &&
                styleMap.get(StyleConstants.BACKGROUND) != null) {
            /*
              Highlightable layouts get a selector as background.
             */
            if ((view instanceof StyledLinearLayout) && ((StyledLinearLayout)view).getHighlightable()) {
                // The stored value is a color resource id, not a color value. It is resolved
                // inside generateHighlightStateList.
                Drawable d = generateHighlightStateList(styleMap.get(StyleConstants.BACKGROUND),
                        view.getResources());
                view.setBackground(d);
            } else {
                // A gradient background only gets the color; otherwise the color becomes the background.
                int color = view.getResources().getColor(styleMap.get(StyleConstants.BACKGROUND));

                Drawable background = view.getBackground();
                if(background != null && background instanceof GradientDrawable){
                    // mutate() keeps the color off the other views that share the resource.
                    GradientDrawable backgroundCopy = (GradientDrawable) background.mutate();
                    // Recoloring the existing GradientDrawable keeps its shape and corners.
                    // setBackgroundColor would replace it with a plain color.
                    backgroundCopy.setColor(color);
                } else {
                    view.setBackgroundColor(color);
                }
            }
        }
    }
    /*
        This returns a drawable state list. It is a clickable background selector.
        Selected, pressed and focused states use the highlight color, else the main color.
    */
    public static Drawable generateHighlightStateList(int mainColor, Resources r) {

        StateListDrawable toReturn = new StateListDrawable();
        Drawable def = new ColorDrawable(r.getColor(mainColor));
        Drawable selected = new ColorDrawable(r.getColor(R.color.button_highlight));
        // A StateListDrawable uses the first entry that matches, so the highlight states come
        // first.
        toReturn.addState(new int[] {android.R.attr.state_selected }, selected);
        toReturn.addState(new int[] {android.R.attr.state_pressed}, selected);
        toReturn.addState(new int[] {android.R.attr.state_focused}, selected);

        // The empty state set matches every state. It must be added last, or the highlight entries
        // are never reached.
        toReturn.addState(new int[] {}, def);

        return toReturn;
    }

    /*
      This method parses the style map, and sets the defined properties on the view
     */
    public static void loadTheme(View view, SparseArray<Integer> styleMap){

        // Backgrounds are applied only to ViewGroups. The image is applied only to IThemeable
        // views whose map has IMAGE_KEY.
        if(view instanceof ViewGroup) {
            refreshBackgroundForView(view, styleMap);
        }

        if(styleMap != null && styleMap.get(StyleConstants.IMAGE_KEY) != null && view instanceof IThemeable){
            IThemeable themed = (IThemeable) view;
            themed.setThemedImage(getImage(StyleConstants.IMAGE_KEY, view, styleMap));
        }
    }

    /**
     * Loads an image that has been themed if it exisits. If it doesn't, will fall back on
     * regular loading.
     * @param key style map key
     * @param view the view to set images to
     * @param styleMap hashtable value
     * @return The loadable image
     */
    public static Drawable getImage(int key, View view, SparseArray<Integer> styleMap){
        Drawable retVal = null;

        // Returns null unless the resources are IThemedResources. A themed loadable is used when
        // it exists; otherwise loading falls back to the plain resource id.
        if(styleMap != null && styleMap.get(key) != null && view != null &&
                view.getResources() instanceof IThemedResources){
            IThemedResources resources = (IThemedResources) view.getResources();
            ILoadable loadable = resources.getLoadable(styleMap.get(key));
            if (loadable.exists()) {
                retVal = resources.getDrawable(loadable, null);
            } else {
                retVal = resources.getDrawable(styleMap.get(key), view);
            }
        }
        return retVal;
    }
    /**
     * Special function to load a <selected>/<not selected> state list.
     * @param view The view that will have a state list set.
     * @return A state list of selected and not selected drawables.
     */
    public static Drawable loadThemedStates(View view, SparseArray<Integer> styleMap){
        Drawable retVal = null;
        if(styleMap != null){
            Integer selected = styleMap.get(StyleConstants.STATE_SELECTED);
            Integer unselected = styleMap.get(StyleConstants.STATE_UNSELECTED);
            if((selected != null || unselected != null) && view != null){
                ILoadable selLoadable = null, unselLoadable = null;
                // Returns null unless the resources are IThemedResources and the view is
                // IThemeable.
                if (view.getResources() instanceof IThemedResources){
                    IThemedResources resources = (IThemedResources) view.getResources();

                    if (selected != null){
                        selLoadable = resources.getLoadable(selected);
                    }
                    // If getLoadable gives nothing, the resource id is wrapped directly.
                    unselLoadable = resources.getLoadable(unselected);
                    if (unselLoadable == null) {
                        unselLoadable = new ResLoadable(unselected);
                    }

                    if(view instanceof IThemeable){
                        StateListDrawableProcessor sProcessor = new StateListDrawableProcessor();
                        // The order is unselected, then selected. The selected slot is null when
                        // the map has no STATE_SELECTED.
                        retVal = resources.getDrawable(new ILoadable[]{unselLoadable, selLoadable},
                                view, sProcessor);
                    }
                }
            }

        }
        return retVal;
    }

    /**
     * Special function to load a rating bar that is in the XML layout.
     * @param view The view that will have the rating bar drawable set.
     * @param hasRated True if the user has rated the question, false otherwise
     * @return A layered drawable of background and progress.
     */
    public static Drawable loadThemedRatingBar(View view, SparseArray<Integer> styleMap, boolean hasRated){
        Drawable retVal = null;
        // styleMap is dereferenced without a check, so it must not be null.
        Integer background = styleMap.get(StyleConstants.DRAWABLE_BACKGROUND);
        // hasRated picks between the user's progress drawable and the average progress drawable.
        Integer progress = styleMap.get(hasRated ?
                StyleConstants.DRAWABLE_PROGRESS : StyleConstants.DRAWABLE_AVERAGE_PROGRESS);

        if((background != null || progress != null) && view != null){
            if (view.getResources() instanceof IThemedResources){
                IThemedResources resources = (IThemedResources) view.getResources();

                // Slot 0 holds the background and slot 1 the progress. A slot stays null when its
                // key is absent.
                ILoadable[] loadables = new ILoadable[2];
                if (background != null) {
                    loadables[0]= resources.getLoadable(background);
                }
                if (progress != null) {
                    loadables[1] = resources.getLoadable(progress);
                }

                if (view instanceof IThemeable) {
                    LayerDrawableProcessor processor = new LayerDrawableProcessor();
                    retVal = resources.getDrawable(loadables, view, processor);
                }
            }
        }
        return retVal;
    }

    /**
     * Applies alpha to a color.
     * Color should be just an RGB code, and alpha should be a fraction, eg 0.75f
     * @param color color we need to apply alpha on.
     * @param alpha alpha value
     * @return color
     */
    public static int applyAlpha(int color, float alpha){
        // Alpha is clamped to 0..1, and the color's own alpha byte is discarded. For example, 0.75
        // gives round(191.25) = 191.
        if(alpha > 1){
            alpha = 1;
        }
        int realAlpha = Math.round((255 * ((alpha < 0) ? 0 : alpha)));
        return Color.argb(realAlpha, Color.red(color),
                Color.green(color), Color.blue(color));
    }
}
