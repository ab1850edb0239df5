/*
 * Lists the two Wi-Fi modes STATION and SOFT_AP; entries carry no integer code.
 */
package com.telrolin.iot.smartsdk.options

enum class WifiMode {
    STATION, SOFT_AP
}
