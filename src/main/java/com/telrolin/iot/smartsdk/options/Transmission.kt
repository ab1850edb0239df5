/*
 * Lists the three transmission choices; entries carry no integer code, only their ordinal.
 */
package com.telrolin.iot.smartsdk.options

enum class Transmission {
    CS2, TCP, UDP
}
