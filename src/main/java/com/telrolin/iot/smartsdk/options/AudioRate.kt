/*
 * Two sample rates whose numeric rate BkSmartCameraAudioOptions copies as an Int.
 */
package com.telrolin.iot.smartsdk.options

enum class AudioRate(val rate: Int) {
    RATE_8K(8000),
    RATE_16K(16000)
}
