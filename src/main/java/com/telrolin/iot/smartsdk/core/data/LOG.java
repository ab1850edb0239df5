/*
 * Wraps android.util.Log with a threshold: each method logs only when the caller's level is at or
 * below its own priority. A level of DEBUG lets D, I, W and E through but drops V, and a level of
 * ASSERT drops all five.
 */
package com.telrolin.iot.smartsdk.core.data;

import android.util.Log;

public class LOG {
    public static final int VERBOSE = 2;
    public static final int DEBUG   = 3;
    public static final int INFO    = 4;
    public static final int WARN    = 5;
    public static final int ERROR   = 6;
    public static final int ASSERT  = 7;

    public static void V(String TAG, int level, String log) {
        if (level > VERBOSE) {
            return;
        }
        Log.v(TAG, log);
    }
    public static void D(String TAG, int level, String log) {
        if (level > DEBUG) {
            return;
        }
        Log.d(TAG, log);
    }
    public static void I(String TAG, int level, String log) {
        if (level > INFO) {
            return;
        }
        Log.i(TAG, log);
    }
    public static void W(String TAG, int level, String log) {
        if (level > WARN) {
            return;
        }
        Log.w(TAG, log);
    }
    public static void E(String TAG, int level, String log) {
        if (level > ERROR) {
            return;
        }
        Log.e(TAG, log);
    }
}
