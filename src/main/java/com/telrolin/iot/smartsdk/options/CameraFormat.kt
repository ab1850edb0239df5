/*
 * Maps video encodings to integer codes; declaration order differs from the codes, with MJPEG
 * being 0.
 */
package com.telrolin.iot.smartsdk.options

enum class CameraFormat (val format:Int) {
    H264(1),MJPEG(0),H265(2)
}
