/*
 * Restores and saves the Event a screen works on. One Parcelable key serves both the saved-state
 * Bundle and the launching Intent's extras.
 */
package com.pelnenix.bearing.client.eventguide.helper;

import android.content.Intent;
import android.os.Bundle;

import com.pelnenix.bearing.client.model.Event;

/**
 * Keeps a screen's active event across recreation: saved state first, then the launching intent,
 * then the event the app has selected.
 */
public final class ActiveEventHelper {

    private static final String ACTIVE_EVENT = "com.pelnenix.activeEvent";

    private ActiveEventHelper() {
    }

    public static void initActiveEvent(Bundle state, Intent intent, IActiveEventContext context) {
        // Saved state wins over the intent, so a recreated screen keeps what it had. If neither
        // holds an event, the selected event is used, and that may still be null.
        Event event = state != null ? (Event) state.getParcelable(ACTIVE_EVENT) : null;
        if (event == null && intent != null) {
            event = intent.getParcelableExtra(ACTIVE_EVENT);
        }
        if (event == null) {
            event = Event.getSelectedEvent();
        }
        context.setActiveEvent(event);
    }

    public static void saveActiveEvent(Bundle state, IActiveEventContext context) {
        state.putParcelable(ACTIVE_EVENT, context.getActiveEvent());
    }

    public interface IActiveEventContext {
        Event getActiveEvent();

        void setActiveEvent(Event event);
    }
}
