/*
 * Drives one LAN service through a TCP command channel, which is built at construction from the
 * config's ip and command port, plus optional UDP camera and audio channels that callers register
 * separately. connect() and disconnect() move the shared state to 1 or 3, and the command
 * channel's state callback completes each move. Reaching state 2 sends the set-service-type
 * command and then the camera and display queries over the command channel. Their replies end in
 * the listener's ready callbacks, while a timeout disconnects all three channels.
 */
package com.telrolin.iot.smartsdk.core.connect

import com.telrolin.iot.smartsdk.core.callback.OnNotifyReceiver
import com.telrolin.iot.smartsdk.core.callback.OnStateChanged
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver
import com.telrolin.iot.smartsdk.core.channel.CmdTcpChannel
import com.telrolin.iot.smartsdk.core.channel.UdpChannel
import com.telrolin.iot.smartsdk.core.data.EventHead
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.core.pack.EventTransferConst
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked
import com.telrolin.iot.smartsdk.core.video.CameraDevice
import com.telrolin.iot.smartsdk.core.video.DisplayDevice

/**
 * LAN UDP服务
 */
class LanUdpService(private val config: ProtocolConfig, private val listener: ChannelListener) : Protocol(){

    companion object{
       const val TAG = "LanUdpService"
    }

    /**
     * Null when the config lacked an ip or command port; every command-channel method then does
     * nothing, and nothing rebuilds it later.
     */
    private var cmdChannel : CmdTcpChannel? = null
    /**
     * Set only by registerCameraChannel and cleared only by deregisterCameraChannel; camera sends
     * are dropped while it is null.
     */
    private var cameraUdpChannel : UdpChannel? = null
    private var audioUdpChannel : UdpChannel? = null

    /**
     * Handed to the command channel, so it receives that channel's state reports. A repeated
     * report of the current state is dropped, so the listener hears of each change once. Because
     * connect() and disconnect() already set 1 and 3, the channel's later 2 or 0 still counts as a
     * change.
     */
    private val onStateChanged : OnStateChanged by lazy {
        OnStateChanged { newState, err ->
            printD("Old state: $state  New State: $newState")
            if (state == newState) {
                return@OnStateChanged
            }
            state = newState

            when (newState) {
                // disconnected
                0 -> {
                    // reason 3: timed out
                    if (err == 3) {
                        // Only a disconnect with reason 3 tears down every channel; the command
                        // channel's state 0 that follows tells the listener.
                        timeout()
                    } else {
                        // Reached for any reason but 3, e.g. after disconnect() set state 3 and
                        // the channel then reports 0 with reason 1.
                        listener.onDisconnected()
                    }
                }
                // connected
                2 -> {
                    onConnected()
                }
                else -> {

                }
            }
        }
    }

    init {
        // The only place the command channel is built, so a config missing ip or cmdPort leaves
        // this instance without one for good.
        createCmdChannel(config)
    }

    private fun onConnected() {
        // Both steps write to the same command channel, so the set-service-type command goes out
        // before the camera and display queries.
        activeService()
        peripheralDevicesDiscovery()
    }

    private fun createCmdChannel(config: ProtocolConfig) {
        // ip is stored before the port check, so an ip without a cmdPort leaves ip set but port,
        // type and cmdChannel unset.
        ip = config.ip?:return
        port = config.cmdPort ?:return
        cmdChannel = CmdTcpChannel(ip, port,onStateChanged)
        type = DOORBELL_UDP_SERVICE_TYPE
    }

    /**
     * 激活UDP服务
     */
    override fun activeService() {
        // Without a service name nothing is sent here, though peripheral discovery still follows
        // in onConnected.
        val serviceName = config.serviceName ?: return
        // The name is sent as UTF-8 bytes, Kotlin's default for toByteArray.
        val command = CommandTransferConst(
            CommandTransferConst.OP_SET_SERVICE_TYPE,
            0, serviceName.toByteArray()
        )

        // The result is only logged; a failed status changes no state and does not notify the
        // listener.
        command.setOnEventComplete { cmd ->
            if (cmd == null) {
                return@setOnEventComplete
            } else {
                if (cmd.eventStatus != EventHead.STATUS_OK) {
                    printE("set service failed, error: ${cmd.eventStatus}")
                    val event = cmd.event
                    if (event != null) {
                        event.dump()
                    } else {
                        printE("event is null")
                    }
                } else {
                    printD("set service success")
                }
            }
        }
        cmdChannelSend(command)
    }

    override fun registerCameraChannel(
        onStateChanged: OnStateChanged?,
        onTransmissionReceiver: OnTransmissionReceiver?
    ) {
        val ip = config.ip ?: return
        val port = config.imgPort ?: return
        printD("registerCameraChannel port $port")
        // Connected as soon as it is built, using the same config ip as the command channel and
        // the image port.
        cameraUdpChannel =
            UdpChannel(ip, port, onStateChanged, onTransmissionReceiver).apply { connect() }
    }

    override fun deregisterCameraChannel() {
        cameraUdpChannel?.disconnect()
        cameraUdpChannel = null
    }

    override fun cameraChannelSend(packed: TransmissionPacked?) {
        if (packed == null) {
            printD("cameraChannelSend: null")
            return
        }
        printD("cameraChannelSend: $packed")
        // Dropped without notice when no camera channel is registered.
        cameraUdpChannel?.write(packed)
    }

    override fun registerAudioChannel(
        onStateChanged: OnStateChanged?,
        onTransmissionReceiver: OnTransmissionReceiver?
    ) {
        val ip = config.ip ?: return
        val port = config.audioPort ?: return
        // Same as the camera channel but on audioPort; a missing ip or port leaves audio
        // unregistered without any signal.
        audioUdpChannel =
            UdpChannel(ip, port, onStateChanged, onTransmissionReceiver).apply { connect() }
    }

    override fun deregisterAudioChannel() {
        audioUdpChannel?.disconnect()
        audioUdpChannel = null
    }

    override fun audioChannelSend(packed: TransmissionPacked?) {
        if (packed == null){
            return
        }
        audioUdpChannel?.write(packed)
    }

    override fun peripheralDevicesDiscovery() {
        printD("peripheralDevicesDiscovery: ")
        checkCamera()
        checkDisplay()
    }

    private fun checkCamera() {
        printD("checkCamera")
        val cmd = CommandTransferConst(CommandTransferConst.OP_GET_SUPPORTED_CAMERA_DEVICES)
        cmd.setOnEventComplete {
            // Each entry must be an EventTransferConst or the cast throws; the unpacked devices
            // are only logged and not kept.
            val evtList: MutableList<*> = it.evtList
            printD("checkCamera onComplete:  ${it.opcode} return size:  ${evtList.size}")
            for (entry in evtList) {
                val evt = entry as EventTransferConst
                val payload = evt.payload
                val cameraDevice: CameraDevice = CameraDevice.unpack(payload)
                printD("checkCamera sequence:" + evt.sequence + " , " + String(
                    payload!!, 0, payload.size
                ) + ", cameraDevice " + cameraDevice
                )
            }

            // Called after the loop whatever the count, so an empty list still reports the camera
            // as ready.
            listener.onCameraReady()
        }
        cmdChannelSend(cmd)
    }


    private fun checkDisplay() {
        printD("checkDisplay")
        val cmd = CommandTransferConst(CommandTransferConst.OP_GET_SUPPORTED_LCD_DEVICES)
        cmd.setOnEventComplete { resp ->
            val evtList: MutableList<*> = resp.evtList
            printD("checkDisplay onComplete:  ${resp.opcode} return size:  ${evtList.size}")
            for (entry in evtList) {
                val evt = entry as EventTransferConst
                val payload = evt.payload
                val displayDevice: DisplayDevice = DisplayDevice.unpack(payload)
                printD("checkDisplay sequence:" + evt.sequence + " , " + String(
                    payload!!, 0, payload.size
                ) + ", displayService " + displayDevice
                )
            }
            // As with the camera, this fires even when no display is listed.
            listener.onDisplayReady()
        }
        cmdChannelSend(cmd)
    }

    override fun connect() {
        // only from the disconnected state
        if (state != 0) {
            printE("connect failed")
            return
        }
        // With no command channel the state stays 0. Otherwise state 1 is set before connecting,
        // so the channel's later report of 2 counts as a change and triggers onConnected.
        cmdChannel?.let {
            state = 1
            printD("connect")
            it.connect()
        }
    }

    override fun disconnect() {
        // only from the connected state
        if (state != 2) {
            printE("disconnect failed")
            return
        }
        cmdChannel?.let {
            // State 3 marks the disconnect as in progress; when the channel later reports 0, that
            // differs from 3 and reaches the listener.
            state = 3
            printD("disconnect")
            it.disconnect()
        }
    }

    override fun timeout() {
        // The camera and audio fields keep their channels after this, and only the deregister
        // calls clear them; state 0 lets connect() run again.
        cmdChannel?.disconnect()
        cameraUdpChannel?.disconnect()
        audioUdpChannel?.disconnect()
        state = 0
    }

    override fun cmdChannelSend(packer: CommandTransferConst?) {
        if (packer == null) {
            printD("cmdChannelSend: is null")
            return
        }
        printD("cmdChannelSend: ${packer.opcode}")
        cmdChannel?.write(packer)
    }

    override fun setKeepAlive(timeout: Int) {
        printD("setKeepAlive: $timeout")
        // Forwarded as is; without a command channel no keep-alive is set.
        cmdChannel?.keepAlive(timeout)
    }

    override fun isSupportedKeepAlive(): Boolean {
        return true
    }

    override fun getNetworkInfo(): String {
        return "UDP LAN"
    }

    override fun setOnNotifyReceiver(onNotifyReceiver: OnNotifyReceiver?) {
        // Applied straight to the channel, so it has no effect when no command channel exists.
        cmdChannel?.setOnNotifyReceiver(onNotifyReceiver)
    }

    /**
     *  for test
     */
    override fun cmdTxTest() {

    }

    @Suppress("SameParameterValue")
    private fun printD(msg: String) {
        BKSmartLog.d(TAG, msg)
    }

    @Suppress("SameParameterValue")
    private fun printE(msg: String) {
        BKSmartLog.e(TAG, msg)
    }
}
