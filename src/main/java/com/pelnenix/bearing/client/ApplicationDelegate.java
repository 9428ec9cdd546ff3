package com.pelnenix.bearing.client;

import android.app.Application;
import android.content.Context;

/**
 * The application: keeps its context for classes that have none of their own.
 */
public class ApplicationDelegate extends Application {

    private static ApplicationDelegate instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static Context getContext() {
        return instance;
    }
}
