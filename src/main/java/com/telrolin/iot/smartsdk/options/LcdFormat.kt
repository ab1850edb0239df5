/*
 * Maps LCD pixel formats to the codes stored in BkSmartCameraLcdOptions.format.
 */
package com.telrolin.iot.smartsdk.options

enum class LcdFormat(val format:Int) {
    RGB565(0), RGB888(1)
}
