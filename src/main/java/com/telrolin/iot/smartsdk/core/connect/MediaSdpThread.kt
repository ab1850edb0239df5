/*
 * Listens on UDP port 52110 for a JSON announcement and turns the first acceptable one into a
 * ProtocolConfig for discoveryListener. run() arms a timer and then loops on receive. result()
 * validates each packet and, when a serial code is given, matches sn_code against it. A reply and
 * the timer both finish through close(), and only the call that finds discovery still running
 * invokes the listener, with a config or with null.
 */
package com.telrolin.iot.smartsdk.core.connect

import android.text.TextUtils
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.util.Timer
import java.util.TimerTask
import org.json.JSONObject

class MediaSdpThread(
    private val code: String?,
    private val timeout: Int,
    private val discoveryListener: (ProtocolConfig?) -> Unit
): Thread() {

    companion object {
        private const val TAG = "MediaSdpThread"
        private const val SDP_PORT = 52110
    }

    private var isRunning = false
    private var datagramSocket: DatagramSocket? = null
    private val timer = Timer()

    /**
     * Cancels itself on its first run, so the periodic schedule fires at most once.
     */
    private val timeoutTask =  object : TimerTask() {
        override fun run() {
            printD("media discover time out")
            this.cancel()
            // Whichever of the timeout and a reply closes first reports; the other returns.
            if (!close()) return
            discoveryListener(null)
        }
    }

    override fun run() {

        try {

            runCatching {
                // Converts seconds to milliseconds, e.g. 5 gives 5000. A timeout of 0 or less
                // makes schedule throw, which runCatching swallows, so discovery then has no time
                // limit.
                timer.schedule(timeoutTask, timeout * 1000L, timeout * 1000L)
            }
            isRunning = true
            datagramSocket = DatagramSocket(null)
            datagramSocket?.apply {
                // Reuse must be set before bind to take effect.
                setReuseAddress(true)
                bind(InetSocketAddress(SDP_PORT))
            }

            // A datagram longer than 2048 bytes is cut to the buffer size.
            val buffer = ByteArray(2048)
            val datagramPacket = DatagramPacket(buffer, buffer.size) // Packet to receive data into

            // Looping
            while(isRunning){
                printD("run: wait for data")

                // Blocks until a packet arrives. close() ends the wait by closing the socket, and
                // the resulting exception falls into the catch below and ends the thread.
                datagramSocket?.receive(datagramPacket)
                val receiveStr = String(buffer, 0, datagramPacket.length)
                printD("run receiveStr $receiveStr")

                var ip = datagramPacket.address.toString().replace("/", "")
                printD("IP:$ip")
                val port = datagramPacket.port
                printD("Port:$port")
                result(receiveStr, ip, port)
            }
        }catch (e: Throwable) {}
    }

    private fun result(data: String, ip: String?, port: Int?) {
        if (!isRunning) return
        if (ip == null) return
        if (port == null || port <= 0) return
        // Any unparsable packet, or a missing, blank or non-numeric field, drops the packet and
        // the loop keeps listening.
        val json = runCatching { JSONObject(data) }.getOrNull() ?: return
        val serviceName = json.optString("serviceName").takeIf { name -> name.isNotBlank() } ?: return
        val cmdPort = json.optString("cmd").takeIf { cmd -> cmd.isNotBlank() }?.toIntOrNull() ?: return
        val imgPort = json.optString("img").takeIf { img -> img.isNotBlank() }?.toIntOrNull() ?: return
        val audioPort = json.optString("aud").takeIf { aud -> aud.isNotBlank() }?.toIntOrNull() ?: return
        // With a code set, packets whose sn_code is missing or different are ignored; with a null
        // or empty code, any valid announcement is accepted.
        if (!TextUtils.isEmpty(code)) {
            val snCode = json.optString("sn_code").takeIf { sn -> sn.isNotBlank() } ?: return
            if (code != snCode) return
        }
        // The sender's address and source port become ip and port, and the arguments pass the
        // audio port before the image port.
        val config = ProtocolConfig(serviceName, ip, port, cmdPort, audioPort, imgPort)
        runCatching { timeoutTask.cancel() }
        if (!close()) return
        discoveryListener(config)
    }

    /** Returns whether this call stopped a running discovery. */
    @Synchronized
    fun close(): Boolean {
        printD("close()")
        // Synchronized so the timer thread and the receive thread cannot both see true here; the
        // later caller gets false and skips the listener.
        val wasRunning = isRunning
        isRunning = false
        datagramSocket?.close()
        timer.cancel()
        return wasRunning
    }

    @Suppress("SameParameterValue")
    private fun printD(msg: String) {
        BKSmartLog.d(TAG, msg)
    }
}
