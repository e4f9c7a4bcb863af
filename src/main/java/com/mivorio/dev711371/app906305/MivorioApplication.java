/*
 * Stores the application context in a static field when the process starts, so static helpers can
 * reach it. getContext returns null until Application.onCreate has run.
 */
package com.mivorio.dev711371.app906305;

import android.app.Application;
import android.content.Context;

/**
 * Keeps the application context for the helpers that are called without one: the network check,
 * the audio cache's folder and the playlist builders of the playlist managers.
 */
public class MivorioApplication extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
