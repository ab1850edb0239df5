/*
 * Small helpers for the P2P code: a wall-clock time string with milliseconds, a sleep that absorbs
 * interruption, and the text length of a zero-filled buffer.
 */
package com.telrolin.iot.smartsdk.core.thirdparty.cs2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class P2PUtil {

    public static String getTimeString() {
        return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date());
    }

    public static void mSleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early, and the flag is set again so a caller's loop can
            // still see it.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Length of the text in a zero-filled buffer: the index of its first 0 byte.
     */
    public static int getValidLength(byte[] data) {
        // With no 0 byte, the whole array length is returned.
        int i = 0;
        while (i < data.length && data[i] != 0) {
            i++;
        }
        return i;
    }
}
