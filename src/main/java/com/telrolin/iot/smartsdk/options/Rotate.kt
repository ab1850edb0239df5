/*
 * Maps rotations to their angle in degrees, the value stored in the options classes.
 */
package com.telrolin.iot.smartsdk.options

enum class Rotate(val rotate: Int) {
    ROTATE_0(0), ROTATE_90(90), ROTATE_180(180), ROTATE_270(270)
}
