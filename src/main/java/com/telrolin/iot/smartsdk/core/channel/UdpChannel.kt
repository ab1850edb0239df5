/*
 * Runs a UDP endpoint on a local port that sends queued packets to ip:port and hands incoming
 * datagrams to a receiver. connect() binds the socket and starts a writer thread, which drains the
 * queue that write() fills, and a reader thread, which blocks on receive(). Both threads use the
 * shared socket field. State codes reach onStateChanged around both calls. disconnect() closes the
 * socket first, then stops and joins both threads.
 */
package com.telrolin.iot.smartsdk.core.channel

import com.telrolin.iot.smartsdk.core.callback.OnStateChanged
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked
import com.telrolin.iot.smartsdk.core.pack.TransmissionUnpacked
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ArrayBlockingQueue

class UdpChannel(
    val ip: String?,
    val port: Int,
    val onStateChanged: OnStateChanged?,
    val onTransmissionReceiver: OnTransmissionReceiver?
) {

    companion object {
        private const val TAG = "UdpChannel"

        private const val ADDRESS_REUSE = true
        private const val FIFO_SIZE = 2048
    }

    private var datagramSocket: DatagramSocket? = null

    private var writeThread: WriteThread? = null
    private var readThread: ReadThread? = null

    /**
     * Capacity is 5000. The lazy queue is created once per channel and kept across reconnects.
     */
    private val writeQueue by lazy { ArrayBlockingQueue<TransmissionPacked>(5000) }

    fun connect() {
        // A repeated connect() while a socket exists does nothing, so threads are never started
        // twice.
        if (datagramSocket != null) {
            return
        }
        runCatching {
            printD("connect: port $port")
            // connecting
            stateChanged(1, 0)

            // An unbound socket is created so that reuseAddress is set before bind(), where it
            // takes effect.
            datagramSocket = DatagramSocket(null).apply {
                reuseAddress = ADDRESS_REUSE
                // Closed again when bind() fails, e.g. on a port in use.
                runCatching { bind(InetSocketAddress(this@UdpChannel.port)) }.onFailure { close(); throw it }
            }

            // Threads start only after bind succeeds. If bind throws, the field stays null, no
            // thread exists and onFailure reports 0.
            writeThread = WriteThread().apply { start() }

            readThread = ReadThread().apply { start() }
        }.onFailure {
            printD("connect error: ${it.message}")
            // disconnected
            stateChanged(0, 0)
        }.onSuccess {
            // connected
            stateChanged(2, 0)
        }
    }

    fun disconnect() {
        // disconnecting
        stateChanged(3, 0)
        // Closing first makes a blocked receive() or send() throw, so the join() calls below can
        // return.
        datagramSocket?.close()

        writeThread?.let {
            runCatching {
                it.close()
                it.interrupt()
                // If join() is interrupted, runCatching swallows it and the field stays non-null.
                it.join()
                writeThread = null
            }
        }

        printD("close write thread ---")
        printD("close read thread +++")
        readThread?.let {
            runCatching {
                it.close()
                it.interrupt()
                it.join()
                readThread = null
            }
        }
        // Cleared so that a later connect() opens a new socket.
        datagramSocket = null

        // disconnected
        stateChanged(0, 0)
    }

    fun write(packed: TransmissionPacked?) {
        if (packed == null) {
            return
        }
        printD("write")
        // offer() does not block. When 5000 packets are waiting, the new one is dropped and only
        // logged.
        if (!writeQueue.offer(packed)) {
            printD("Queue buffer full")
        }
    }

    private fun stateChanged(newState: Int, reason: Int) {
        printD("stateChanged: newState $newState  reason $reason")
        onStateChanged?.onStateChanged(newState, reason)
    }

    private fun printD(msg: String) {
        BKSmartLog.d(TAG, msg)
    }

    inner class WriteThread : Thread() {
        @Volatile
        private var running = true

        override fun run() {
            while (running) {
                runCatching {
                    // take() blocks until a packet arrives. interrupt() from disconnect ends the
                    // wait with an exception, and the loop then rechecks running.
                    val packed = writeQueue.take()
                    packed?.pack()?.let {
                        val packet = DatagramPacket(it, it.size, InetAddress.getByName(ip), port)
                        datagramSocket?.send(packet)
                    }
                }.onFailure {
                    printD("writeThread error: ${it.message}")
                }
            }

            running = false
            // Unsent packets are discarded when the thread ends, so a reconnect starts with an
            // empty queue.
            writeQueue.clear()
        }

        fun close() {
            running = false
        }
    }

    inner class ReadThread : Thread() {
        @Volatile
        private var running = true
        /**
         * Belongs to one reader thread, so each connect() starts with an empty cache.
         */
        private var cache: ByteArray = byteArrayOf()
        override fun run() {
            while (running) {
                runCatching {
                    // receive() truncates a datagram longer than 2048 bytes to this buffer.
                    val buffer = ByteArray(FIFO_SIZE)
                    val packet = DatagramPacket(buffer, buffer.size)

                    // read 是阻塞的，直到有数据可以读，因此不会形成空调用。
                    // 但如果其他线程调用了 close 就可以立即结束阻塞返回
                    datagramSocket?.receive(packet)

                    // packet.length is the received size, so a 20-byte datagram gives a 20-byte
                    // copy rather than the full 2048-byte buffer.
                    val newBuffer = ByteArray(packet.length)
                    System.arraycopy(buffer, 0, newBuffer, 0, packet.length)
                    onDataReceiver(newBuffer)

                }.onFailure {
                    printD("readThread error: ${it.message}")
                }
            }
        }

        private fun onDataReceiver(newBuffer: ByteArray) {
            // Without a receiver, the data is dropped and cache is left unchanged.
            onTransmissionReceiver?.let { receiver ->
                val list = arrayListOf<TransmissionUnpacked>()
                // unpack() gets the stored cache plus the new bytes and adds its results to list.
                // Its return value becomes the cache for the next datagram.
                cache = TransmissionUnpacked.unpack(list, cache, newBuffer)
                list.forEach { receiver.onComplete(it) }
            }
        }

        fun close() {
            running = false
        }
    }

}
