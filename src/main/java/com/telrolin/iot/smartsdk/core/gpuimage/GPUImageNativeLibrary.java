/*
 * Loads the yuv-decoder native library and exposes its static entry points, which turn YUV byte
 * buffers into int pixel arrays and adjust Bitmaps.
 */
package com.telrolin.iot.smartsdk.core.gpuimage;

import android.graphics.Bitmap;

public class GPUImageNativeLibrary {
    static {
        System.loadLibrary( "yuv-decoder" );
    }

    public static native void YUVtoRBGA( byte[] yuvs, int width, int height, int[] out );

    public static native void YUVtoARBG( byte[] yuvs, int width, int height, int[] out );

    public static native void adjustBitmap( Bitmap bitmap );
}
