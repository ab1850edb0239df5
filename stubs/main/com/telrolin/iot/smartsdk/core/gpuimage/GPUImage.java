/*
 * Stand-in for GPUImage, the OpenGL image renderer, which can't run here: no GL. It holds the
 * filter and the image it is given and hands the image back as a new Bitmap.
 */
package com.telrolin.iot.smartsdk.core.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;

import com.telrolin.iot.smartsdk.core.gpuimage.filter.CustomGPUImageBilateralBlurFilter;

public class GPUImage {

    private Bitmap image;

    public GPUImage(Context context) {
    }

    public void setFilter(CustomGPUImageBilateralBlurFilter filter) {
    }

    public void setImage(Bitmap bitmap) {
        image = bitmap;
    }

    public Bitmap getBitmapWithFilterApplied() {
        // Returns an unfiltered copy, whereas GPUImage would first render the set filter.
        return image == null ? null : image.copy(Bitmap.Config.ARGB_8888, false);
    }
}
