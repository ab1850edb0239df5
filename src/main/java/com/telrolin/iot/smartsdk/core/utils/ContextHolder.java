/*
 * A static holder for the application context, set by setApplication and read through getContext
 * or the public field.
 */
package com.telrolin.iot.smartsdk.core.utils;

import android.content.Context;

/**
 * Holds the application context that the delegates hand in.
 */
public class ContextHolder {

    public static Context context;

    public static void setApplication(Context context) {
        // Stores the application context rather than the one passed in, so an Activity handed in
        // is not kept. getContext returns null until this runs.
        ContextHolder.context = context.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }
}
