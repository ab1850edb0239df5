/*
 * Defines the contract each device connection protocol implements: activation, peripheral
 * discovery, connect, disconnect and timeout handling, separate camera, audio and command channels
 * with their own send methods, keep-alive control and a notify receiver. Subclasses share the
 * connection fields kept here, and getStateText turns the numeric state field into readable text.
 */
package com.telrolin.iot.smartsdk.core.connect

import com.telrolin.iot.smartsdk.core.callback.OnNotifyReceiver
import com.telrolin.iot.smartsdk.core.callback.OnStateChanged
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked

// Common base for the device connection protocols

abstract class Protocol {
    val DOORBELL_UDP_SERVICE_NAME = "doorbell-udp"
    val DOORBELL_TCP_SERVICE_NAME = "doorbell-tcp"
    /**
     * Candidate values for type, which starts at the unknown value 0.
     */
    val DOORBELL_UNKNOWN_SERVICE_TYPE = 0
    val DOORBELL_UDP_SERVICE_TYPE = 1
    val DOORBELL_TCP_SERVICE_TYPE = 2
    private val TAG = "BaseMediaService"
    protected var service = "Unknown"
    protected var port = 0
    var ip = ""
    protected var json = ""
    /**
     * Read by getStateText, which names only the values 0 to 3.
     */
    protected var state = 0
    protected var type = DOORBELL_UNKNOWN_SERVICE_TYPE
    /**
     * Starts empty and is reachable only from subclasses; the base class never reads it.
     */
    protected var serviceStateChangedMap: MutableMap<String, OnStateChanged> = HashMap()
    abstract fun activeService()
    abstract fun registerCameraChannel(onStateChanged: OnStateChanged?, onTransmissionReceiver: OnTransmissionReceiver?)
    abstract fun deregisterCameraChannel()
    abstract fun cameraChannelSend(packed: TransmissionPacked?)
    abstract fun registerAudioChannel(onStateChanged: OnStateChanged?, onTransmissionReceiver: OnTransmissionReceiver?)
    abstract fun deregisterAudioChannel()
    abstract fun audioChannelSend(packed: TransmissionPacked?)
    abstract fun peripheralDevicesDiscovery()
    abstract fun connect()
    abstract fun disconnect()
    abstract fun timeout()
    /**
     * Any state outside 0 to 3 falls through to "unknown", so a state of 5 gives "unknown"; the
     * result is never null despite the nullable type.
     */
    open fun getStateText(): String? {
        var text = "unknown"
        when (state) {
            0 -> text = "disconnected"
            1 -> text = "connecting"
            2 -> text = "connected"
            3 -> text = "disconnecting"
        }
        return text
    }
    abstract fun cmdChannelSend(commandTransferConst: CommandTransferConst?)
    abstract fun setKeepAlive(timeout: Int)
    abstract fun isSupportedKeepAlive(): Boolean
    abstract fun getNetworkInfo(): String?
    abstract fun setOnNotifyReceiver(onNotifyReceiver: OnNotifyReceiver?)
    abstract fun cmdTxTest()
}
