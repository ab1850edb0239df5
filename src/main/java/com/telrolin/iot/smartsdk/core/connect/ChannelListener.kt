/*
 * Callbacks that a service uses to report connection events and device readiness.
 */
package com.telrolin.iot.smartsdk.core.connect

/**
 * Channel listener interface
 */
interface ChannelListener {
    fun onConnected()
    fun onDisconnected()
    fun onTimeout()

    fun onCameraReady()
    fun onDisplayReady()
}
