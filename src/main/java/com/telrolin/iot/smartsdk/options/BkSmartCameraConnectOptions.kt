/*
 * Checks connection settings from its Builder. The init block copies them, then throws
 * IllegalArgumentException for two cases: a STATION setup using CS2 without a cs2Key whose isLegal
 * is true, and any SOFT_AP setup using CS2. The defaults are CS2 over STATION, so an untouched
 * Builder fails unless it is given a legal key. wifiMode is used only for this check and is not
 * exposed.
 */
package com.telrolin.iot.smartsdk.options

import com.telrolin.iot.smartsdk.callback.OnConnectCallback

class BkSmartCameraConnectOptions(builder: Builder) {

    val transmissionProtocol: Transmission
    private val wifiMode: WifiMode
    val cs2Key: Cs2Key?
    val connectCallback: OnConnectCallback?
    val scanTimeout : Int

    init {
        transmissionProtocol = builder.transmissionProtocol
        wifiMode = builder.wifiMode
        cs2Key = builder.cs2Key
        connectCallback = builder.connectCallback
        scanTimeout= builder.scanTimeout

        if (!checkParams()) {
            throw IllegalArgumentException("connect options is illegal")
        }
    }

    private fun checkParams(): Boolean {
        return when (wifiMode) {
            // A null cs2Key yields false through the elvis operator; protocols other than CS2 pass
            // without a key.
            WifiMode.STATION -> if (transmissionProtocol == Transmission.CS2) cs2Key?.isLegal ?: false else true

            WifiMode.SOFT_AP -> transmissionProtocol != Transmission.CS2
        }
    }

    class Builder {
        var transmissionProtocol: Transmission = Transmission.CS2
            private set
        var wifiMode: WifiMode = WifiMode.STATION
            private set
        var cs2Key: Cs2Key? = null
            private set
        var connectCallback: OnConnectCallback? = null
            private set
        /**
         * Default 30; the setter accepts any value, unlike the positive-only timeouts of the BLE
         * builders.
         */
        var scanTimeout : Int = 30
        private set

        fun setTransmissionProtocol(protocol: Transmission) = apply {
            this.transmissionProtocol = protocol
        }

        fun setWifiMode(mode: WifiMode) = apply {
            this.wifiMode = mode
        }

        fun setCs2Key(cs2Key: Cs2Key?) = apply {
            this.cs2Key = cs2Key
        }

        fun setConnectCallback(callback: OnConnectCallback) = apply {
            this.connectCallback = callback
        }

        fun setScanTimeout(timeout: Int) = apply {
            this.scanTimeout = timeout
        }
        fun build(): BkSmartCameraConnectOptions {
            return BkSmartCameraConnectOptions(this)
        }
    }

    override fun toString(): String {
        return "BkSmartCameraConnectOptions(transmissionProtocol=$transmissionProtocol, wifiMode=$wifiMode, cs2Key=$cs2Key, connectCallback=$connectCallback)"
    }


}
