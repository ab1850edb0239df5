/*
 * Audio encodings, each carrying the integer code copied into BkSmartCameraAudioOptions.
 */
package com.telrolin.iot.smartsdk.options

enum class AudioFormat(val format: Int) {
    G711A(1),
    PCM(2),
    G711U(3)
}
