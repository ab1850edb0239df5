/*
 * Selects single or dual stream, stored in video options as 0 or 1.
 */
package com.telrolin.iot.smartsdk.options

enum class Stream(val stream: Int) {
    SINGLE_STREAM(0), DUAL_STREAM(1)
}
