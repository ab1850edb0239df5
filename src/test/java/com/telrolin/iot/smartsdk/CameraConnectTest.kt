/*
 * Tests camera discovery, connection and command/media channels against a BoardStandIn board and
 * against sockets the test opens itself on board.address. Each test instance owns one board and
 * one BKSmartCameraDelegate, and @After tears both down. events collects connect callbacks and
 * command completions as strings; waitFor polls it every 20 ms up to a timeout and prints it on
 * failure. Reply frames are built by event(), which packs a 9-byte body with the opcode int at
 * offset 0 and the status at offset 4. The CS2 tests pass the board or test server address through
 * the ppcs.server system property before any connect.
 */
package com.telrolin.iot.smartsdk

import com.p2p.P2PSDK
import com.p2p.pppp_api.PPCS_APIs
import com.telrolin.iot.smartsdk.callback.OnConnectCallback
import com.telrolin.iot.smartsdk.callback.OnLcdCallback
import com.telrolin.iot.smartsdk.core.callback.OnNotifyReceiver
import com.telrolin.iot.smartsdk.core.channel.CS2Channel
import com.telrolin.iot.smartsdk.core.channel.CmdTcpChannel
import com.telrolin.iot.smartsdk.core.channel.TcpChannel
import com.telrolin.iot.smartsdk.core.channel.UdpChannel
import com.telrolin.iot.smartsdk.core.connect.MediaSdpThread
import com.telrolin.iot.smartsdk.core.connect.ProtocolConfig
import com.telrolin.iot.smartsdk.core.data.EventHead
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.log.DefaultLogger
import com.telrolin.iot.smartsdk.core.log.LogLevel
import com.telrolin.iot.smartsdk.core.log.Logger
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.core.pack.EventTransferConst
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.DIDModel
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.SessionModel
import com.telrolin.iot.smartsdk.delegate.BKSmart
import com.telrolin.iot.smartsdk.delegate.BKSmartCameraDelegate
import com.telrolin.iot.smartsdk.device.BoardStandIn
import com.telrolin.iot.smartsdk.options.BkSmartCameraConnectOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraLcdOptions
import com.telrolin.iot.smartsdk.options.Cs2Key
import com.telrolin.iot.smartsdk.options.Transmission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class CameraConnectTest {
    /**
     * code is the sn_code the board answers discovery with, and did goes into both the board and
     * the Cs2Key, so the two sides agree.
     */
    private val code = "SN-CONNECT-1"
    private val did = "BKTEST-000001-ABCDE"
    private val board = BoardStandIn(code, did)
    private val camera = BKSmartCameraDelegate(RuntimeEnvironment.getApplication())
    private val events = CopyOnWriteArrayList<String>()

    @After
    fun stop() {
        // The delegate is disconnected before the board stops; this runs after every test, even a
        // failing one.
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
        // The wait is 20 s so that it covers the 15 s discovery timeout.
        waitFor(20_000) { ips.size == 2 }
        // Results come back in request order: the board's address, then "" for the unknown code.
        assertEquals(listOf(board.address, ""), ips)
    }

    @Test
    fun connectAndDisconnectOverTcp() {
        connectAndDisconnect(BoardStandIn.Transport.TCP)
        // board.service records the serviceName the connection used, checked once the disconnect
        // has completed.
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
        // The second deInit runs with nothing initialised and must not throw.
        BKSmart.deInit()
        // initializeP2P returning 0 after the two exits shows P2P can be set up again; the next
        // line undoes it.
        assertEquals(0, P2PSDK.getInstance().initializeP2P(null))
        P2PSDK.getInstance().deInitializeP2P()
    }

    private fun connectAndDisconnect(transport: BoardStandIn.Transport) {
        connect(transport)
        camera.disconnect()
        // Exactly two events: "connected …" from connect(), then the disconnect callback.
        waitFor { events.size == 2 }
        assertEquals("disconnected", events[1])
    }

    // The board closes the session; the same channel connects again and reads the new session.
    @Test
    fun cs2ChannelReconnectsAfterTheBoardClosed() {
        board.start(BoardStandIn.Transport.CS2)
        // Set after every board.start, before any connect, so the connection made next uses this
        // board's ppcsServer value.
        System.setProperty("ppcs.server", board.ppcsServer)
        val states = CopyOnWriteArrayList<Int>()
        val channel = cs2Channel(states)
        board.stop()
        // states.last() throws on an empty list, which waitFor does not catch, so the connect
        // inside cs2Channel must already have added a state.
        waitFor { states.last() == 0 }
        board.start(BoardStandIn.Transport.CS2)
        System.setProperty("ppcs.server", board.ppcsServer)
        channel.connect()
        // The completion can only come from a reply by the restarted board, so it proves the
        // reconnected session carries commands.
        channel.cmdChannelWrite(CommandTransferConst(15).apply { setOnEventComplete { events.add("15:${it.eventStatus}") } })
        waitFor(3_000) { events.isNotEmpty() }
        channel.disconnect()
    }

    // A session the board closes at once fails the connect, and the SDK closes it too.
    @Test
    fun cs2SessionGoneAtOnceFailsTheConnect() {
        // The empty session returns at once, so the use block closes the connection right after
        // the hello.
        p2pServer { _, _ -> }
        val sessions = CopyOnWriteArrayList<Int>()
        // a logger slow on the connect's success line, by when the session is seen closed
        BKSmartLog.setLogger(object : Logger {
            override fun log(logLevel: LogLevel, tag: String, msg: String) {
                // Records the session id from the connect's success line and holds that line for
                // 300 ms, so the session is already closed when the connect carries on.
                Regex("Session=(\\d+)\\.").find(msg)?.let { sessions.add(it.groupValues[1].toInt()); Thread.sleep(300) }
            }
        })
        BKSmartLog.enable(true)
        val states = CopyOnWriteArrayList<Int>()
        try {
            cs2Channel(states)
        } finally {
            BKSmartLog.enable(false)
            BKSmartLog.setLogger(DefaultLogger())
        }
        // Checked without waiting, so connect() has delivered 1 and then 0 to the listener before
        // it returns.
        assertEquals(listOf(1, 0), states)
        // PPCS_Check on the logged session id finds no session, so the SDK closed its side.
        assertEquals(PPCS_APIs.NO_SESSION, PPCS_APIs.PPCS_Check(sessions[0], SessionModel()))
    }

    // A reply read together with a notification still completes its command.
    @Test
    fun cs2CompletesAReplyReadWithANotification() {
        p2pServer { input, out ->
            input.readByte()
            // Reads the command frame with the framing the server also writes: one byte, an int
            // length, then that many bytes.
            input.readFully(ByteArray(input.readInt()))
            // A notification and the reply to opcode 15 are joined into one frame body, so both
            // are read together.
            val both = event(0xFF000001.toInt(), 0) + event(15, 0)
            out.writeByte(0)
            out.writeInt(both.size)
            out.write(both)
            // Blocks until the channel closes, keeping the connection open while the reply is
            // handled.
            input.read()
        }
        val channel = cs2Channel(CopyOnWriteArrayList())
        channel.cmdChannelWrite(CommandTransferConst(15).apply { setOnEventComplete { events.add("15:${it.eventStatus}") } })
        waitFor(3_000) { events.isNotEmpty() }
        channel.disconnect()
    }

    // A UDP ping answered without the tick field ends without an uncaught exception.
    @Test
    fun cs2UdpPingTakesAReplyWithoutTick() {
        val uncaught = CopyOnWriteArrayList<Throwable>()
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        // Any exception that escapes a thread, such as the ping reader's, lands in uncaught; the
        // original handler is put back in finally.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> uncaught.add(e) }
        try {
            DatagramSocket(8899, InetAddress.getByName(board.address)).use { socket ->
                CS2Channel(DIDModel(did, "INIT"), RuntimeEnvironment.getApplication()).startUDPPing(board.address)
                val ping = DatagramPacket(ByteArray(1024), 1024)
                socket.receive(ping)
                // The reply is the five bytes "pong" plus a NUL, with no tick field after it.
                socket.send(DatagramPacket("pong\u0000".toByteArray(), 5, ping.socketAddress))
                // The socket stays open for 300 ms so the SDK has time to read and parse the reply
                // before the assertion.
                Thread.sleep(300)
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler)
        }
        assertEquals(listOf<Throwable>(), uncaught)
    }

    private fun cs2Channel(states: MutableList<Int>) =
        CS2Channel(DIDModel(did, "INIT-STRING-OF-THE-SERVER:key"), RuntimeEnvironment.getApplication()).apply {
            // The listener is registered before connect(), so it sees every state from the first
            // connect onward.
            registerChannelListener(0, { state, _ -> states.add(state) }, null)
            connect()
        }

    /** A P2P server on its own port: answers the hello, then runs session on the connection. */
    private fun p2pServer(session: (DataInputStream, DataOutputStream) -> Unit) {
        // Port 0 takes any free port, and the backlog of 1 is enough for the single accept below.
        val server = ServerSocket(0, 1, InetAddress.getByName(board.address))
        System.setProperty("ppcs.server", "${board.address}:${server.localPort}")
        Thread {
            server.accept().use {
                val input = DataInputStream(it.getInputStream())
                input.readByte()
                input.readFully(ByteArray(input.readInt()))
                // A fixed six-byte answer to the hello, written before the test's session takes
                // over the connection.
                it.getOutputStream().write(byteArrayOf(-1, 0, 0, 0, 1, 0))
                session(input, DataOutputStream(it.getOutputStream()))
            }
            // The server closes once the session returns, so each p2pServer call takes exactly one
            // connection.
            server.close()
        }.start()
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
            // Each step waits for one more state before the next starts, so states[i] is the
            // answer to steps[i].
            waitFor { states.size == i + 1 }
        }
        assertEquals(listOf(false, true, true, false, false), states)
    }

    // A reply without all ports, or for another board's sn_code, is passed over.
    @Test
    fun discoveryIgnoresIncompleteOrForeignReplies() {
        val found = CopyOnWriteArrayList<ProtocolConfig?>()
        // found collects whatever the discovery thread hands to its callback.
        MediaSdpThread(code, 10) { found.add(it) }.start()
        val replies = listOf(
            """{"serviceName":"doorbell-tcp","cmd":1,"img":2,"sn_code":"$code"}""",
            """{"serviceName":"doorbell-tcp","cmd":3,"img":2,"aud":2,"sn_code":"SN-OTHER"}""",
            """{"serviceName":"doorbell-tcp","cmd":5,"img":6,"aud":7,"sn_code":"$code"}"""
        ).map { it.toByteArray() }
        DatagramSocket(0, InetAddress.getByName(board.address)).use { socket ->
            waitFor {
                // All three replies are resent on every pass until something is found, so a reply
                // sent before the thread listens is not lost.
                replies.forEach { socket.send(DatagramPacket(it, it.size, InetAddress.getLoopbackAddress(), 52110)) }
                Thread.sleep(50)
                found.isNotEmpty()
            }
        }
        // The accepted reply had cmd 5, img 6, aud 7, and ProtocolConfig takes them as 5, 7, 6, so
        // its order is cmd, aud, img. The port is copied from the result itself, so it is not
        // checked.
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
        // Each CommandTransferConst goes out as 26 bytes, so both commands are read in full before
        // any reply.
        DataInputStream(peer.getInputStream()).readFully(ByteArray(2 * 26))
        fun reply(opcode: Int, status: Int) = peer.getOutputStream().write(event(opcode, status))
        reply(15, 0)
        waitFor { events.size == 1 }
        // A 0xFF000001 opcode is passed to the notify receiver and does not complete the second
        // pending opcode-15 command.
        reply(0xFF000001.toInt(), 0)
        waitFor { notified.isNotEmpty() }
        reply(15, 2)
        waitFor { events.size == 2 }
        // "1:0" and "2:2" show the first reply went to the first command and status 2 to the
        // second.
        assertEquals(listOf("1:0", "2:2"), events)
        assertEquals(listOf(0xFF000001.toInt()), notified)
        channel.disconnect()
        peer.close()
        server.close()
    }

    // A reply read in the same chunk as a notification still completes its command.
    @Test
    fun commandChannelCompletesAReplyReadWithANotification() {
        val server = ServerSocket(0, 1, InetAddress.getByName(board.address))
        val channel = CmdTcpChannel(board.address, server.localPort) { _, _ -> }
        channel.connect()
        val peer = server.accept()
        channel.write(CommandTransferConst(15).apply { setOnEventComplete { events.add("${it.eventStatus}") } })
        DataInputStream(peer.getInputStream()).readFully(ByteArray(26))
        // The notification comes before the reply in one write, so the reader must handle both
        // frames from the same read.
        peer.getOutputStream().write(event(0xFF000001.toInt(), 0) + event(15, 0))
        waitFor { events.isNotEmpty() }
        channel.disconnect()
        peer.close()
        server.close()
    }

    // A command left unanswered at disconnect() does not time out the next connection 10 s on.
    @Test
    fun commandChannelDisconnectStopsTheTimersOfPendingCommands() {
        val server = ServerSocket(0, 1, InetAddress.getByName(board.address))
        val states = CopyOnWriteArrayList<Int>()
        val channel = CmdTcpChannel(board.address, server.localPort) { s, _ -> states.add(s) }
        channel.connect()
        server.accept().use {
            // This command gets no reply, so its timer is still pending when disconnect runs.
            channel.write(CommandTransferConst(15))
            DataInputStream(it.getInputStream()).readFully(ByteArray(26))
            channel.disconnect()
        }
        channel.connect()
        // Sleeps 10.5 s, past the 10 s named above, while the second connection stays open; the
        // last state must still be the 2 that this connection reported.
        server.accept().use { Thread.sleep(10_500); assertEquals(2, states.last()) }
        channel.disconnect()
        server.close()
    }

    /**
     * The remaining four body bytes stay zero; pack() adds the framing that the channels read.
     */
    private fun event(opcode: Int, status: Int) =
        TransmissionPacked(ByteArray(9).also { CommandTransferConst.encodeInt(opcode, it, 0); it[4] = status.toByte() }).pack()

    // waitEvt returns on the completing event, whether it comes during the wait or before it.
    @Test
    fun waitEvtWakesOnTheCompletingEvent() {
        val cmd = CommandTransferConst(15)
        val waiter = thread { cmd.waitEvt(3_000) }
        Thread.sleep(200)
        // The event is added 200 ms into a 3 s wait; finishing in under 1 s shows the waiter wakes
        // on the event and not at its timeout.
        assertTrue(millis { cmd.addEvt(EventTransferConst(null, EventHead(15, 0, 0, 0), null)); waiter.join() } < 1_000)
    }

    @Test
    fun waitEvtReturnsAfterAnEarlierCompletingEvent() {
        val cmd = CommandTransferConst(15)
        cmd.addEvt(EventTransferConst(null, EventHead(15, 0, 0, 0), null))
        // The event was added before the wait, so waitEvt must return at once instead of waiting
        // out its 3 s.
        assertTrue(millis { cmd.waitEvt(3_000) } < 1_000)
    }

    private fun millis(block: () -> Unit) = System.currentTimeMillis().let { block(); System.currentTimeMillis() - it }

    // After the board closed a media channel, connect() opens a new connection that carries data.
    @Test
    fun tcpChannelReconnectsAfterThePeerClosed() {
        // soTimeout makes accept fail after 5 s if the channel never reconnects, instead of
        // blocking the test.
        val server = ServerSocket(0, 1, InetAddress.getByName(board.address)).apply { soTimeout = 5_000 }
        val states = CopyOnWriteArrayList<Int>()
        val channel = TcpChannel(board.address, server.localPort, { s, _ -> states.add(s) }) {}
        channel.connect()
        // The accepted socket is closed at once, so the channel sees the peer close and reports 0.
        server.accept().close()
        waitFor { 0 in states }
        channel.connect()
        // The byte written on the new connection arrives on the second accepted socket, so the
        // channel now uses that connection.
        server.accept().use { channel.write(byteArrayOf(7)); assertEquals(7, it.getInputStream().read()) }
        channel.disconnect()
        server.close()
    }

    // disconnect() while the socket is still opening ends that connect; no connection comes later.
    @Test
    fun tcpChannelDisconnectEndsAConnectInProgress() {
        val server = ServerSocket(0, 1, InetAddress.getByName(board.address))
        val queued = List(2) { Socket(board.address, server.localPort) } // a full backlog holds back the next one
        val states = CopyOnWriteArrayList<Int>()
        val channel = TcpChannel(board.address, server.localPort, { s, _ -> states.add(s) }) {}
        channel.connect()
        channel.disconnect()
        // Accepting the two queued sockets frees the backlog, so a connect still pending would now
        // succeed.
        repeat(2) { server.accept() }
        waitFor { states.size == 5 }
        // Exactly these five states in this order; a connection made after disconnect() would show
        // up here as extra states.
        assertEquals(listOf(1, 1, 3, 0, 0), states)
        channel.disconnect()
        queued.forEach { it.close() }
        server.close()
    }

    // A UDP channel connects again after disconnect() and receives again.
    @Test
    fun udpChannelReconnectsAfterDisconnect() {
        // A port that was free when its socket closed, reused for the channel to listen on.
        val port = DatagramSocket().use { it.localPort }
        val received = CopyOnWriteArrayList<Int>()
        val channel = UdpChannel(board.address, port, null) { received.add(it.payload.size) }
        channel.connect()
        channel.disconnect()
        channel.connect()
        // A one-byte payload, so received holds 1 once the datagram is delivered.
        val packet = TransmissionPacked(byteArrayOf(1)).pack()
        DatagramSocket().use { it.send(DatagramPacket(packet, packet.size, InetAddress.getLoopbackAddress(), port)) }
        waitFor { received.isNotEmpty() }
        channel.disconnect()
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
        // Waits only for the first event; the assertion then requires it to be the connect to this
        // board's address.
        waitFor { events.isNotEmpty() }
        assertEquals("connected ${board.address}", events[0])
    }

    private fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!done()) {
            // The message includes events, so a timeout shows which callbacks did arrive.
            check(System.currentTimeMillis() < end) { "timed out; events $events" }
            Thread.sleep(20)
        }
    }
}
