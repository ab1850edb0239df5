package com.telrolin.iot.smartsdk

import com.p2p.P2PSDK
import com.telrolin.iot.smartsdk.callback.OnConnectCallback
import com.telrolin.iot.smartsdk.callback.OnLcdCallback
import com.telrolin.iot.smartsdk.core.callback.OnNotifyReceiver
import com.telrolin.iot.smartsdk.core.channel.CmdTcpChannel
import com.telrolin.iot.smartsdk.core.connect.MediaSdpThread
import com.telrolin.iot.smartsdk.core.connect.ProtocolConfig
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.core.pack.EventTransferConst
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked
import com.telrolin.iot.smartsdk.delegate.BKSmart
import com.telrolin.iot.smartsdk.delegate.BKSmartCameraDelegate
import com.telrolin.iot.smartsdk.device.BoardStandIn
import com.telrolin.iot.smartsdk.options.BkSmartCameraConnectOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraLcdOptions
import com.telrolin.iot.smartsdk.options.Cs2Key
import com.telrolin.iot.smartsdk.options.Transmission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class CameraConnectTest {
    private val code = "SN-CONNECT-1"
    private val did = "BKTEST-000001-ABCDE"
    private val board = BoardStandIn(code, did)
    private val camera = BKSmartCameraDelegate(RuntimeEnvironment.getApplication())
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun stop() {
        camera.disconnect()
        board.stop()
    }

    @Test
    fun getIp() {
        board.start(BoardStandIn.Transport.TCP)
        val ips = CopyOnWriteArrayList<String?>()
        camera.getIp(code) { ips.add(it) }
        waitFor(5_000) { ips.isNotEmpty() }
        // A code no board has: "" once the 15 s discovery times out.
        camera.getIp("SN-NOBODY") { ips.add(it) }
        waitFor(20_000) { ips.size == 2 }
        assertEquals(listOf(board.address, ""), ips)
    }

    @Test
    fun connectAndDisconnectOverTcp() {
        connectAndDisconnect(BoardStandIn.Transport.TCP)
        assertEquals("doorbell-tcp", board.service)
    }

    @Test
    fun connectAndDisconnectOverUdp() {
        connectAndDisconnect(BoardStandIn.Transport.UDP)
        assertEquals("doorbell-udp", board.service)
    }

    @Test
    fun connectAndDisconnectOverCs2() {
        connectAndDisconnect(BoardStandIn.Transport.CS2)
        // SDK exit de-initialises P2P, and a second exit with nothing initialised does not throw.
        BKSmart.deInit()
        BKSmart.deInit()
        assertEquals(0, P2PSDK.getInstance().initializeP2P(null))
        P2PSDK.getInstance().deInitializeP2P()
    }

    private fun connectAndDisconnect(transport: BoardStandIn.Transport) {
        connect(transport)
        camera.disconnect()
        waitFor { events.size == 2 }
        assertEquals("disconnected", events[1])
    }

    @Test
    fun lcd() {
        connect(BoardStandIn.Transport.TCP)
        val states = CopyOnWriteArrayList<Boolean>()
        camera.setLcdOptions(BkSmartCameraLcdOptions.Builder().setLcdCallback(object : OnLcdCallback {
            override fun onLcdState(on: Boolean) { states.add(on) }
            override fun onError(code: Int) { states.add(false) }
        }).build())
        val steps = listOf(camera::fetchLcdState, camera::openLcd, camera::fetchLcdState, camera::closeLcd, camera::fetchLcdState)
        steps.forEachIndexed { i, step ->
            step()
            waitFor { states.size == i + 1 }
        }
        assertEquals(listOf(false, true, true, false, false), states)
    }

    // A reply without all ports, or for another board's sn_code, is passed over.
    @Test
    fun discoveryIgnoresIncompleteOrForeignReplies() {
        val found = CopyOnWriteArrayList<ProtocolConfig?>()
        MediaSdpThread(code, 10) { found.add(it) }.start()
        val replies = listOf(
            """{"serviceName":"doorbell-tcp","cmd":1,"img":2,"sn_code":"$code"}""",
            """{"serviceName":"doorbell-tcp","cmd":3,"img":2,"aud":2,"sn_code":"SN-OTHER"}""",
            """{"serviceName":"doorbell-tcp","cmd":5,"img":6,"aud":7,"sn_code":"$code"}"""
        ).map { it.toByteArray() }
        DatagramSocket(0, InetAddress.getByName(board.address)).use { socket ->
            waitFor {
                replies.forEach { socket.send(DatagramPacket(it, it.size, InetAddress.getLoopbackAddress(), 52110)) }
                Thread.sleep(50)
                found.isNotEmpty()
            }
        }
        assertEquals(ProtocolConfig("doorbell-tcp", board.address, found[0]?.port, 5, 7, 6), found[0])
    }

    // Replies go to the oldest pending command of their opcode; 0xFF... notifications go on.
    @Test
    fun commandChannelMatchesRepliesInOrder() {
        val server = ServerSocket(0, 1, InetAddress.getByName(board.address))
        val channel = CmdTcpChannel(board.address, server.localPort) { _, _ -> }
        val notified = CopyOnWriteArrayList<Int>()
        channel.setOnNotifyReceiver(object : OnNotifyReceiver {
            override fun onComplete(evt: EventTransferConst) { notified.add(evt.opcode) }
            override fun onEvent(status: Int) {}
        })
        channel.connect()
        val peer = server.accept()
        for (n in 1..2) {
            channel.write(CommandTransferConst(15).apply { setOnEventComplete { events.add("$n:${it.eventStatus}") } })
        }
        DataInputStream(peer.getInputStream()).readFully(ByteArray(2 * 26))
        fun reply(opcode: Int, status: Int) {
            val event = ByteArray(9).also { CommandTransferConst.encodeInt(opcode, it, 0); it[4] = status.toByte() }
            peer.getOutputStream().write(TransmissionPacked(event).pack())
        }
        reply(15, 0)
        waitFor { events.size == 1 }
        reply(0xFF000001.toInt(), 0)
        waitFor { notified.isNotEmpty() }
        reply(15, 2)
        waitFor { events.size == 2 }
        assertEquals(listOf("1:0", "2:2"), events)
        assertEquals(listOf(0xFF000001.toInt()), notified)
        channel.disconnect()
        peer.close()
        server.close()
    }

    private fun connect(transport: BoardStandIn.Transport) {
        board.start(transport)
        System.setProperty("ppcs.server", board.ppcsServer)
        camera.setConnectOptions(
            BkSmartCameraConnectOptions.Builder()
                .setTransmissionProtocol(Transmission.valueOf(transport.name))
                .setCs2Key(Cs2Key("license", did, "INIT-STRING-OF-THE-SERVER", "key"))
                .setScanTimeout(5)
                .setConnectCallback(object : OnConnectCallback {
                    override fun onConnected(ip: String) { events.add("connected $ip") }
                    override fun onDisconnected() { events.add("disconnected") }
                }).build()
        )
        camera.connect(code)
        waitFor { events.isNotEmpty() }
        assertEquals("connected ${board.address}", events[0])
    }

    private fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; events $events" }
            Thread.sleep(20)
        }
    }
}
