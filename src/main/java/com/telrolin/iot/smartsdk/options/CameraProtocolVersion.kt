/*
 * Maps protocol versions V1 and V2 to the integers 1 and 2.
 */
package com.telrolin.iot.smartsdk.options

enum class CameraProtocolVersion (val version:Int) {
    V1(1),V2(2)
}
