/*
 * Maps the two image encoding protocol choices to type codes 1 and 2.
 */
package com.telrolin.iot.smartsdk.options

enum class ImageEncodingProtocolType(val type: Int) {
    TELROLIN(1), OTHER(2)
}
