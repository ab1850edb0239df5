/*
 * Holds checked settings for a BLE activation. A Builder collects the values, build() hands the
 * Builder to the constructor, and the init block copies each value once into read-only properties.
 * Construction throws IllegalArgumentException in three cases: the device or ssid is null, the
 * ssid is blank, or SOFT_AP mode is paired with CS2 transmission. Any instance that exists has
 * therefore already passed these checks. Values not set on the Builder default to a 25000 timeout,
 * STATION mode and CS2 transmission.
 */
package com.telrolin.iot.smartsdk.options

import android.bluetooth.BluetoothDevice
import com.telrolin.iot.smartsdk.callback.OnBleActivateCallback

class BkSmartBleActivateOptions(builder: Builder) {

    val bluetoothDevice: BluetoothDevice

    val channel: Int

    val ssid: String

    val pwd: String?

    // 激活超时
    val activateTimeout: Long

    val wifiMode: WifiMode

    val transmission: Transmission

    val cs2Key: Cs2Key?

    val onBleActivateCallback: OnBleActivateCallback?

    init {
        // A missing device or ssid fails here, before checkParams runs, with the same message the
        // later check uses.
        bluetoothDevice = builder.bluetoothDevice ?: throw IllegalArgumentException("BleActivateOptions illegal argument")
        ssid = builder.ssid ?: throw IllegalArgumentException("BleActivateOptions illegal argument")
        channel = builder.channel
        pwd = builder.pwd
        activateTimeout = builder.activateTimeout
        wifiMode = builder.wifiMode
        transmission = builder.transmission
        cs2Key = builder.cs2Key
        onBleActivateCallback = builder.onBleActivateCallback

        // Runs only after every property is assigned, because checkParams reads ssid, wifiMode and
        // transmission.
        if (!checkParams()) {
            throw IllegalArgumentException("BleActivateOptions illegal argument")
        }
    }

    private fun checkParams(): Boolean {
        if (ssid.isBlank()) return false

        // The when is exhaustive over WifiMode, so a new mode will not compile until it gets a
        // rule here. For example, SOFT_AP with the default CS2 transmission is rejected.
        return when (wifiMode) {
            WifiMode.STATION -> true
            WifiMode.SOFT_AP -> transmission != Transmission.CS2
        }
    }

    class Builder {
        var bluetoothDevice: BluetoothDevice? = null
            private set
        var channel: Int = 0
            private set
        var ssid: String? = null
            private set
        var pwd: String? = null
            private set
        var activateTimeout: Long = 25000
            private set
        var wifiMode: WifiMode = WifiMode.STATION
            private set
        var transmission: Transmission = Transmission.CS2
            private set
        var cs2Key: Cs2Key? = null
            private set
        var onBleActivateCallback:  OnBleActivateCallback? = null
            private set

        fun setBluetoothDevice(device: BluetoothDevice?) = apply {
            this.bluetoothDevice = device
        }

        fun setChannel(channel: Int) = apply {
            this.channel = channel
        }

        fun setSsid(ssid: String?) = apply {
            this.ssid = ssid
        }

        fun setPwd(pwd: String?) = apply {
            this.pwd = pwd
        }

        /**
         * Zero or negative timeouts are silently ignored and the previous value is kept (25000 by
         * default).
         */
        fun setActivateTimeout(timeout: Long) = apply {
            if (timeout > 0) {
                this.activateTimeout = timeout
            }
        }

        fun setWifiMode(wifiMode: WifiMode) = apply {
            this.wifiMode = wifiMode
        }

        fun setTransmission(transmission: Transmission) = apply {
            this.transmission = transmission
        }

        fun setCs2Key(cs2Key: Cs2Key?) = apply {
            this.cs2Key = cs2Key
        }

        fun setOnBleActivateCallback(callback: OnBleActivateCallback?) = apply {
            this.onBleActivateCallback = callback
        }

        fun build(): BkSmartBleActivateOptions {
            return BkSmartBleActivateOptions(this)
        }
    }

    override fun toString(): String {
        return "BkSmartBleActivateOptions(bluetoothDevice=$bluetoothDevice, channel=$channel, ssid='$ssid', pwd=$pwd, activateTimeout=$activateTimeout, wifiMode=$wifiMode, transmission=$transmission, cs2Key=$cs2Key, onBleActivateCallback=$onBleActivateCallback)"
    }
}
