/*
 * Maps each board speaker kind to an integer code: ONBOARD 0, UAC 1.
 */
package com.telrolin.iot.smartsdk.options

enum class BoardSpeakerType(val type: Int) {
    ONBOARD(0), UAC(1)
}
