/*
 * Manages a connection to the device described by a DIDModel through a single CS2Channel, which
 * carries command, image and audio traffic under separate channel ids. connect() moves the
 * inherited state from 0 to 1, creates the channel on first use, registers the command-channel
 * callbacks and starts connecting. The state callback then drives the rest: on state 2 it records
 * the remote IP, tells the listener and queries the device for its supported cameras and displays.
 * The replies to those queries fire onCameraReady and onDisplayReady. Camera and audio callers
 * register on the same channel object, so they need connect() to have run first.
 */
package com.telrolin.iot.smartsdk.core.connect

import com.telrolin.iot.smartsdk.core.callback.OnNotifyReceiver
import com.telrolin.iot.smartsdk.core.callback.OnStateChanged
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver
import com.telrolin.iot.smartsdk.core.channel.CS2Channel
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.DIDModel
import com.telrolin.iot.smartsdk.core.utils.ContextHolder
import com.telrolin.iot.smartsdk.core.video.CameraDevice
import com.telrolin.iot.smartsdk.core.video.DisplayDevice

/**
 * Cs2 service
 *
 * @property listener
 */
class Cs2Service(
    private val listener: ChannelListener,
    private val model: DIDModel
    ) : Protocol() {

    companion object {
        private const val TAG = "Cs2Service"
    }

    /**
     * Stays null until the first connect() and is then reused by later connects, so register, send
     * and disconnect calls made before connect() do nothing through the safe calls.
     */
    private var cs2Channel: CS2Channel? = null

    /**
     * Lazy so that every connect() registers the same callback instance. It reads cs2Channel when
     * a callback arrives, not when the lambda is built.
     */
    private val onStateChanged by lazy {
        OnStateChanged { newState, cause ->
            printD("Old state: $state  New State: $newState")
            // Repeated reports of the current state are dropped, so each transition notifies once;
            // two reports of 2 in a row give one onConnected.
            if (state == newState) return@OnStateChanged
            state = newState
            when (newState) {
                // connected
                2 -> {
                    // the device-side address of the session, which onConnected(ip) reports
                    ip = cs2Channel?.sessionModel?.remote_ip ?: ""
                    // The listener hears of the connection before service activation and device
                    // discovery start.
                    listener.onConnected()
                    onConnected()
                }
                // disconnected
                0 -> {
                    listener.onDisconnected()
                    // closed because of a timeout
                    if (cause == 3) {
                        timeout()
                    }
                }
            }
        }
    }

    /**
     * Runs once for each transition into state 2.
     */
    private fun onConnected() {
        activeService()
        peripheralDevicesDiscovery()
    }

    /**
     * Passed with the command-channel registration; incoming command data is ignored here.
     */
    private val cs2TransmissionReceiver = OnTransmissionReceiver {
    }


    override fun activeService() {
    }

    override fun registerCameraChannel(
        onStateChanged: OnStateChanged?,
        onTransmissionReceiver: OnTransmissionReceiver?
    ) {
        // Image traffic shares cs2Channel under CS2_CHANNEL_IMG.
        cs2Channel?.registerChannelListener(CS2Channel.CS2_CHANNEL_IMG, onStateChanged, onTransmissionReceiver)
    }

    override fun deregisterCameraChannel() {
        cs2Channel?.deregisterChannelListener(CS2Channel.CS2_CHANNEL_IMG)
    }

    override fun cameraChannelSend(packed: TransmissionPacked?) {

    }

    override fun registerAudioChannel(
        onStateChanged: OnStateChanged?,
        onTransmissionReceiver: OnTransmissionReceiver?
    ) {
        cs2Channel?.registerChannelListener(CS2Channel.CS2_CHANNEL_AUD, onStateChanged, onTransmissionReceiver)
    }

    override fun deregisterAudioChannel() {
        cs2Channel?.deregisterChannelListener(CS2Channel.CS2_CHANNEL_AUD)
    }

    override fun audioChannelSend(packed: TransmissionPacked?) {
        // A null packet is dropped without logging.
        if (packed == null) return
        cs2Channel?.audioChannelWrite(packed)
    }

    /**
     * Sends two independent queries; each reports readiness through its own reply callback.
     */
    override fun peripheralDevicesDiscovery() {
        printD("peripheralDevicesDiscovery: ")
        checkCamera()
        checkDisplay()
    }

    private fun checkCamera() {
        printD("checkCamera")
        // Each event in the reply carries one device payload. Payloads are unpacked only for
        // logging, and onCameraReady fires after the loop even when the list is empty.
        val cmd = CommandTransferConst(CommandTransferConst.OP_GET_SUPPORTED_CAMERA_DEVICES).apply {
            setOnEventComplete onComplete@ {
                val list = it.evtList
                printD("checkCamera onComplete:  ${it.opcode} return size:  ${list.size}")
                for (i in list) {
                    val payload = i.payload
                    val cameraDevice = CameraDevice.unpack(payload)
                    printD("checkCamera sequence:${i.sequence} , ${String(payload)}, cameraDevice $cameraDevice")
                }
                listener.onCameraReady()
            }
        }
        cmdChannelSend(cmd)
    }

    private fun checkDisplay() {
        printD("checkDisplay")
        // Same flow as checkCamera, but for displays; onDisplayReady fires even with zero events.
        val cmd = CommandTransferConst(CommandTransferConst.OP_GET_SUPPORTED_LCD_DEVICES).apply {
            setOnEventComplete onComplete@ {
                val list = it.evtList
                printD("checkDisplay onComplete:  ${it.opcode} return size:  ${list.size}")
                for (i in list) {
                    val payload = i.payload
                    val displayDevice = DisplayDevice.unpack(payload)
                    printD("checkDisplay sequence:${i.sequence} , ${String(payload)}, displayService $displayDevice")
                }
                listener.onDisplayReady()
            }
        }
        cmdChannelSend(cmd)
    }

    override fun connect() {
        // only a disconnected service may connect
        if (state != 0) {
            printD("connect failed")
            return
        }
        // connecting
        state = 1

        if (cs2Channel == null) {
            cs2Channel = CS2Channel(model, ContextHolder.context)
        }
        // Registration is repeated on every connect, always with the same lazy callback and
        // receiver.
        cs2Channel?.registerChannelListener(CS2Channel.CS2_CHANNEL_CMD, onStateChanged, cs2TransmissionReceiver)
        cs2Channel?.connect()
    }

    override fun disconnect() {
        // No state guard applies here; the resulting state change arrives through onStateChanged.
        cs2Channel?.disconnect()
    }

    override fun timeout() {

    }

    override fun cmdChannelSend(commandTransferConst: CommandTransferConst?) {
        if (commandTransferConst == null) return
        cs2Channel?.cmdChannelWrite(commandTransferConst)
    }

    override fun setKeepAlive(timeout: Int) {

    }

    override fun isSupportedKeepAlive(): Boolean = false

    override fun getNetworkInfo(): String {
        // With a session this returns "CS2 " followed by its mode; without one it returns "CS2
        // None".
        return cs2Channel?.sessionModel?.let { "CS2 ${it.mode}" } ?: "CS2 None"
    }

    override fun setOnNotifyReceiver(onNotifyReceiver: OnNotifyReceiver?) { }

    override fun cmdTxTest() {

    }

    private fun printD(msg: String) {
        BKSmartLog.d(TAG, msg)
    }
}
