/*
 * Builds a camera transport from connect options and tells the client through the options callback
 * once the camera and display are both ready. For CS2 the service is built at once from the key;
 * for TCP or UDP a discovery thread first looks for the device using the code and scan timeout,
 * and the LAN service is built from the legal config it returns. connectInner clears the ready
 * flags and connects on a new thread. The shared listener sets the flags, and updateInfo publishes
 * the service to Channel and reports the connection once both are set. setOptions must come before
 * connect, and disconnect stops the service and clears Channel.
 */
package com.telrolin.iot.smartsdk.core.manager

import com.telrolin.iot.smartsdk.core.connect.ChannelListener
import com.telrolin.iot.smartsdk.core.connect.Cs2Service
import com.telrolin.iot.smartsdk.core.connect.LanTcpService
import com.telrolin.iot.smartsdk.core.connect.LanUdpService
import com.telrolin.iot.smartsdk.core.connect.MediaSdpThread
import com.telrolin.iot.smartsdk.core.connect.Protocol
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.DIDModel
import com.telrolin.iot.smartsdk.options.BkSmartCameraConnectOptions
import com.telrolin.iot.smartsdk.options.Transmission

internal class ConnectManager {

    private var options: BkSmartCameraConnectOptions? = null

    private var service: Protocol? = null

    /**
     * Both flags are set by listener callbacks and cleared in connectInner; onConnected reaches
     * the client only when both are true.
     */
    private var cameraReady = false
    private var displayReady = false

    private val listener = object : ChannelListener {
        override fun onConnected() {
            printD("onConnected")
        }

        override fun onDisconnected() {
            printD("onDisconnected")
            // Of the channel events only disconnection goes straight to the client; the connected
            // report waits for both ready signals in updateInfo.
            options?.connectCallback?.onDisconnected()
        }

        override fun onTimeout() {
            printD("onTimeout")
        }


        override fun onCameraReady() {
            cameraReady = true
            updateInfo()
        }

        override fun onDisplayReady() {
            displayReady = true
            updateInfo()
        }
    }

    fun setOptions(options: BkSmartCameraConnectOptions) {
        printD("setOptions $options")
        this.options = options
    }

    fun connect(code: String?): Boolean {
        printD("connect $options")
        // Without options there is no protocol to choose and no callback, so connect fails at
        // once.
        options ?: return false


        options?.let { options ->
            if (options.transmissionProtocol == Transmission.CS2) {
                options.cs2Key?.let {
                    // The init string and key are joined with a colon, so initString "A" and key
                    // "B" give the model "A:B".
                    val model = DIDModel(it.did, "${it.initString}:${it.key}")
                    service = Cs2Service(listener, model)
                    connectInner()
                }

                // Returning here keeps the LAN discovery below from running for CS2.
                return true
            }

            // LAN transports first discover the device, then connect to the found address
            MediaSdpThread(code, options.scanTimeout) {
                printD(it.toString())
                val config = it?.let {
                    printD("discover $it")
                    // A discovered config that fails isLegal is dropped, so no service is built
                    // and this attempt ends with no callback.
                    it.takeIf { it.isLegal() }
                }

                config ?: return@MediaSdpThread


                if (options.transmissionProtocol == Transmission.TCP) {
                    service = LanTcpService(config, listener)
                } else if (options.transmissionProtocol == Transmission.UDP) {
                    service = LanUdpService(config, listener)
                }

                // Runs on the discovery thread, and only after a device was found.
                connectInner()
            }.start()
        }

        // True only means an attempt was started; the result arrives through the callback.
        return true
    }

    fun getIp(code: String?, callback: (String) -> Unit) {
        MediaSdpThread(code, 15) {
            // An empty string tells the caller that discovery found nothing.
            callback(it?.ip ?: "")
        }.start()
    }

    private fun connectInner() {
        // A new connection waits for its own ready signals.
        cameraReady = false
        displayReady = false
        // The connect call runs on its own thread so the caller, which may be the discovery
        // thread, is not blocked.
        Thread {
            service?.connect()
        }.start()
    }

    private fun updateInfo() {
        printD("cameraReady $cameraReady  displayReady $displayReady")

        if (cameraReady && displayReady) {
            service?.let {
                // Channel is published before onConnected, so client code that reacts to
                // onConnected can already send commands through it.
                Channel.setChannel(it)
            }

            options?.connectCallback?.onConnected(service?.ip ?: "")
        }
    }

    fun disconnect() {
        service?.disconnect()
        // Clearing Channel makes LcdManager's checkChannel fail until the next connection is
        // ready.
        Channel.removeChannel()
    }

    private fun printD(msg: String) {
        BKSmartLog.d("ConnectManager", msg)
    }
}
