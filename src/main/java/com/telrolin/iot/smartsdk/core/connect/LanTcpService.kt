/*
 * Manages a LAN TCP link to a device over separate sockets. A command channel is built at
 * construction from the config's ip and cmdPort, and camera and audio channels are opened on
 * demand at imgPort and audioPort. connect() and disconnect() move the inherited state through 0
 * (disconnected), 1 (connecting), 2 (connected) and 3 (disconnecting), and the command channel's
 * callback then carries later changes. On reaching 2 the service sends the configured service name
 * and queries the device for its cameras and displays, whose replies fire onCameraReady and
 * onDisplayReady. timeout() closes every open channel and forces the state back to 0.
 */
package com.telrolin.iot.smartsdk.core.connect

import com.telrolin.iot.smartsdk.core.callback.OnNotifyReceiver
import com.telrolin.iot.smartsdk.core.callback.OnStateChanged
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver
import com.telrolin.iot.smartsdk.core.channel.CmdTcpChannel
import com.telrolin.iot.smartsdk.core.channel.TcpChannel
import com.telrolin.iot.smartsdk.core.data.EventHead
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked
import com.telrolin.iot.smartsdk.core.video.CameraDevice
import com.telrolin.iot.smartsdk.core.video.DisplayDevice

/**
 * Lan TCP service connection management.
 * Mainly implement TCPChannel creation, maintenance and destruction.
 *
 * @param config The configuration of network connection.
 */
class LanTcpService(
    private val config: ProtocolConfig,
    private val listener: ChannelListener
) : Protocol() {

    companion object {
        const val TAG = "LanTcpService"
    }

    /**
     * Created once in init, and only when both ip and cmdPort are set; otherwise it stays null and
     * connect, send, keep-alive and notify calls do nothing.
     */
    private var cmdChannel: CmdTcpChannel? = null
    /**
     * The camera and audio channels are set by register and cleared by deregister; sends made
     * outside that window are dropped.
     */
    private var cameraChannel: TcpChannel? = null
    private var audioChannel: TcpChannel? = null

    /**
     * Declared above the init block, so the lazy delegate exists when createCmdChannel reads it
     * during construction.
     */
    private val onStateChanged by lazy {
        OnStateChanged { newState, cause ->
            printD("Old state: $state  New State: $newState")
            // Repeats of the current state are dropped.
            if (state == newState) return@OnStateChanged
            // The state is stored before dispatching, so timeout() and other handlers see the new
            // value.
            state = newState
            when (newState) {
                // connected
                2 -> {
                    onConnected()
                }
                // disconnected
                0 -> {
                    // closed because of a timeout: timeout() closes the channels, whose state 0
                    // then tells the listener
                    if (cause == 3) {
                        timeout()
                    } else {
                        listener.onDisconnected()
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
     * Runs after the property initializers above.
     */
    init {
        createCmdChannel()
    }

    private fun createCmdChannel() {
        // this.ip is assigned before the port check, so a config with an ip but no cmdPort still
        // records the ip without creating a channel.
        val ip = config.ip ?: return
        this.ip = ip
        port = config.cmdPort ?: return

        cmdChannel = CmdTcpChannel(ip, port, onStateChanged)
        type = DOORBELL_TCP_SERVICE_TYPE
    }

    override fun activeService() {
        // Without a serviceName nothing is sent. Otherwise the name's bytes form the payload of
        // OP_SET_SERVICE_TYPE.
        val serviceName = config.serviceName ?: return
        val cmd = CommandTransferConst(CommandTransferConst.OP_SET_SERVICE_TYPE, 0, serviceName.toByteArray()).apply {
            setOnEventComplete onComplete@ { command ->
                if (command == null) return@onComplete
                // A non-OK status is only logged, together with a dump of the event; the
                // connection stays up and the request is not retried.
                if (command.eventStatus != EventHead.STATUS_OK) {
                    printE("set service failed, error: ${command.eventStatus}")
                    command.event?.dump() ?: printE("event is null")
                } else {
                    printD("set service success")
                }
            }
        }
        cmdChannelSend(cmd)
    }

    override fun registerCameraChannel(
        onStateChanged: OnStateChanged?,
        onTransmissionReceiver: OnTransmissionReceiver?
    ) {
        // Nothing is created if ip or imgPort is missing.
        val ip = config.ip ?: return
        val port = config.imgPort ?: return
        printD("registerCameraChannel port $port")
        // The socket connects immediately, and its state changes go to the caller's callback
        // rather than this service's.
        cameraChannel = TcpChannel(ip, port, onStateChanged, onTransmissionReceiver).also {
            it.connect()
        }
    }

    override fun deregisterCameraChannel() {
        // Clearing the reference makes later cameraChannelSend calls no-ops.
        cameraChannel?.disconnect()
        cameraChannel = null
    }

    override fun cameraChannelSend(packed: TransmissionPacked?) {
        if (packed == null) {
            printD("cameraChannelSend: null")
            return
        }
        printD("cameraChannelSend: $packed")
        cameraChannel?.write(packed)
    }

    override fun registerAudioChannel(
        onStateChanged: OnStateChanged?,
        onTransmissionReceiver: OnTransmissionReceiver?
    ) {
        val ip = config.ip ?: return
        val port = config.audioPort ?: return
        audioChannel = TcpChannel(ip, port, onStateChanged, onTransmissionReceiver).also {
            it.connect()
        }
    }

    override fun deregisterAudioChannel() {
        audioChannel?.disconnect()
        audioChannel = null
    }

    override fun audioChannelSend(packed: TransmissionPacked?) {
        if (packed == null) return
        audioChannel?.write(packed)
    }

    override fun peripheralDevicesDiscovery() {
        printD("peripheralDevicesDiscovery: ")
        checkCamera()
        checkDisplay()
    }

    private fun checkCamera() {
        printD("checkCamera")
        val cmd = CommandTransferConst(CommandTransferConst.OP_GET_SUPPORTED_CAMERA_DEVICES).apply {
            setOnEventComplete onComplete@ {
                // Each event in the reply carries one camera payload. Payloads are unpacked only
                // for logging, and onCameraReady fires even when the list is empty.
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
        val cmd = CommandTransferConst(CommandTransferConst.OP_GET_SUPPORTED_LCD_DEVICES).apply {
            setOnEventComplete onComplete@ {
                // Same flow for displays; onDisplayReady fires after the loop whatever the count.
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
            printE("connect failed")
            return
        }
        // With no command channel the state stays 0 and nothing happens.
        cmdChannel?.let {
            // connecting
            state = 1
            printD("connect")
            it.connect()
        }
    }

    override fun disconnect() {
        // only a connected service may disconnect
        if (state != 2) {
            printE("disconnect failed")
            return
        }
        cmdChannel?.let {
            // disconnecting
            state = 3
            printD("disconnect")
            it.disconnect()
        }
    }

    override fun timeout() {
        // Every channel that exists is closed, and state 0 is set at once without waiting for the
        // channels to report.
        cmdChannel?.disconnect()
        cameraChannel?.disconnect()
        audioChannel?.disconnect()
        state = 0
    }

    override fun cmdChannelSend(commandTransferConst: CommandTransferConst?) {
        if (commandTransferConst == null) {
            printD("cmdChannelSend: is null")
            return
        }
        printD("cmdChannelSend: ${commandTransferConst.opcode}")
        cmdChannel?.write(commandTransferConst)
    }

    override fun setKeepAlive(timeout: Int) {
        printD("setKeepAlive: $timeout")
        // Delegated to the command channel, which matches isSupportedKeepAlive returning true.
        cmdChannel?.keepAlive(timeout)
    }

    override fun isSupportedKeepAlive(): Boolean = true

    override fun getNetworkInfo(): String = "TCP LAN"

    override fun setOnNotifyReceiver(onNotifyReceiver: OnNotifyReceiver?) {
        // Notifications arrive over the command channel; if that channel is null, the receiver is
        // not attached.
        cmdChannel?.setOnNotifyReceiver(onNotifyReceiver)
    }

    override fun cmdTxTest() {
    }

    private fun printD(msg: String) {
        BKSmartLog.d(TAG, msg)
    }

    private fun printE(msg: String) {
        BKSmartLog.e(TAG, msg)
    }
}
