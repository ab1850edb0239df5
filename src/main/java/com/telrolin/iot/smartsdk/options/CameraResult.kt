/*
 * Bundles one captured bitmap with its sequence number and a noise-reduction flag.
 */
package com.telrolin.iot.smartsdk.options

import android.graphics.Bitmap

data class CameraResult(
    val bitmap: Bitmap,
    val sequence: Int,
    val enableNoiseReduction: Boolean
)
