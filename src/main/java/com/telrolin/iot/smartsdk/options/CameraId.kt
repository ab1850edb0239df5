/*
 * Maps camera sources to integer ids, passed on through BkSmartCameraVideoOptions.cameraId.
 */
package com.telrolin.iot.smartsdk.options

enum class CameraId(val id: Int) {
    UVC(0xFDF6), DVP(1)
}
