/*
 * The README example: an app in a few lines that runs every job of the SDK, through its public
 * surface only, against the device stand-ins in stubs/device (camera board, BLE peripheral), under
 * Robolectric, which is Android here. It prints each callback it gets, one line each, named by its
 * job (audio data callbacks, 50 a second, are counted and printed as one line per job). Its inputs
 * are system properties (README, "Example"). It ends by itself and fails if a job gave no result.
 */
package com.telrolin.iot.smartsdk.example

import android.Manifest
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.location.LocationManager
import android.media.AudioRecord
import android.os.Looper
import com.telrolin.iot.smartsdk.callback.OnAudioCallback
import com.telrolin.iot.smartsdk.callback.OnAudioDataCallback
import com.telrolin.iot.smartsdk.callback.OnBleActivateCallback
import com.telrolin.iot.smartsdk.callback.OnBleScanCallback
import com.telrolin.iot.smartsdk.callback.OnConnectCallback
import com.telrolin.iot.smartsdk.callback.OnLcdCallback
import com.telrolin.iot.smartsdk.callback.OnVideoCallback
import com.telrolin.iot.smartsdk.core.data.IotDumpFile
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.log.LogLevel
import com.telrolin.iot.smartsdk.core.log.Logger
import com.telrolin.iot.smartsdk.delegate.BKSmart
import com.telrolin.iot.smartsdk.delegate.BKSmartBleDelegate
import com.telrolin.iot.smartsdk.delegate.BKSmartCameraDelegate
import com.telrolin.iot.smartsdk.device.BlePeripheralStandIn
import com.telrolin.iot.smartsdk.device.BoardStandIn
import com.telrolin.iot.smartsdk.options.BkSmartBleActivateOptions
import com.telrolin.iot.smartsdk.options.BkSmartBleScanOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraAudioOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraConnectOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraLcdOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraVideoOptions
import com.telrolin.iot.smartsdk.options.CameraFormat
import com.telrolin.iot.smartsdk.options.CameraResult
import com.telrolin.iot.smartsdk.options.Cs2Key
import com.telrolin.iot.smartsdk.options.ImageEncodingProtocolType
import com.telrolin.iot.smartsdk.options.Transmission
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class SdkExample {
    /**
     * The Robolectric application: the context for the BoardStandIn, the peripheral, both
     * delegates and the system services shadowed in host().
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read once at construction from example.transport and upper-cased, so "cs2" selects CS2.
     * Unset or blank gives TCP, and a name that is no Transmission constant makes valueOf throw
     * before run() starts.
     */
    private val transport = Transmission.valueOf(prop("transport")?.uppercase() ?: "TCP")
    /**
     * The same rule from example.video, default H264. The choice decides the sample file, the
     * encoding protocol type and the dump format below.
     */
    private val video = CameraFormat.valueOf(prop("video")?.uppercase() ?: "H264")
    /**
     * The serial shared by the BoardStandIn, getIp and connect; the camera delegate finds the
     * board only because all three use the same value.
     */
    private val code = "SN-EXAMPLE-1"
    /**
     * Its did always goes to the BoardStandIn, but activation receives the key only on CS2.
     */
    private val cs2Key = Cs2Key("example-license", "EXAMPLE-000001-ABCDE", "EXAMPLE-INIT-STRING", "example-key")

    @Test
    fun run() {
        // Must run first, so Bluetooth, location, permissions and the mic source are in place
        // before any delegate call.
        host()
        // logging: every SDK message that reaches the Logger, only at the chosen level and above
        val level = LogLevel.valueOf(prop("logLevel")?.uppercase() ?: "WARN")
        // Every level that reaches the Logger, checked once at the end against the chosen minimum.
        val logged = CopyOnWriteArrayList<LogLevel>()
        // The Logger both prints and records, so the final check covers exactly what was printed
        // under "log".
        BKSmartLog.setLogger(object : Logger {
            override fun log(logLevel: LogLevel, tag: String, msg: String) { logged.add(logLevel); say("log", "$logLevel $tag: $msg") }
        })
        BKSmartLog.enable(true)
        // Messages below level never reach the Logger; with the default WARN, DEBUG and INFO are
        // filtered out.
        BKSmartLog.minLogLevel(level)

        // BLE scan
        val peripheral = BlePeripheralStandIn("F0:05:00:00:00:01", ip = System.getProperty("board.address", "127.0.0.2"))
        // The address comes from the system property board.address, not an example. one, and
        // defaults to 127.0.0.2. The peripheral is powered on before the scan starts.
        peripheral.powerOn(app)
        val ble = BKSmartBleDelegate()
        val found = CopyOnWriteArrayList<BluetoothDevice>()
        ble.setScanOptions(BkSmartBleScanOptions.Builder().setOnBleScanCallback(object : OnBleScanCallback {
            override fun onScanResult(device: BluetoothDevice, rssi: Int) { found.add(device); say("scan", "onScanResult ${device.address} '${device.name}' rssi $rssi") }
            override fun onError(code: Int) = say("scan", "onError $code")
        }).build())
        // The scan runs until stopScan; the wait ends at the first onScanResult, within the
        // default 10 s.
        ble.startScan(app)
        await("scan") { found.isNotEmpty() }
        ble.stopScan(app)

        // BLE activation, after a harmless mistake: an empty SSID, which the builder refuses
        val refused = runCatching { BkSmartBleActivateOptions.Builder().setBluetoothDevice(found[0]).setSsid("").build() }
        // Prints whether build() threw; the run goes on either way, since the outcome is only
        // reported.
        say("mistake", "activation options with an empty SSID: " + (refused.exceptionOrNull()?.let { "refused, $it" } ?: "accepted"))
        val activated = CopyOnWriteArrayList<Int>()
        // Uses the first device seen; later scan results are ignored.
        ble.setActivateOptions(BkSmartBleActivateOptions.Builder().setBluetoothDevice(found[0])
            .setSsid(prop("ssid") ?: "home").setPwd(prop("password") ?: "secret").setTransmission(transport)
            .setCs2Key(cs2Key.takeIf { transport == Transmission.CS2 }).setOnBleActivateCallback(object : OnBleActivateCallback {
                override fun onResult(code: Int) { activated.add(code); say("activate", "onResult $code") }
                override fun onProgressMsg(msg: String) = say("activate", "onProgressMsg $msg")
            }).build())
        ble.activate(app)
        // Any result code ends the wait, success or not. The code is printed, not checked, so a
        // failed activation shows up in later steps instead.
        await("activate", 30_000) { activated.isNotEmpty() }
        // Shows what the BlePeripheralStandIn received during activation; the DID part appears
        // only when one was set.
        say("activate", "the board was given SSID '${peripheral.ssid}', password '${peripheral.password}'" + (peripheral.did?.let { ", DID $it" } ?: ""))

        // The board, now on the network (for CS2, the P2P replacement's server is the board stand-in).
        val board = BoardStandIn(code, cs2Key.did)
        // Without example.videoFile the name is stubs/device/sample. plus an extension: jpg for
        // MJPEG, otherwise the lowercased format name, so H264 gives sample.h264. A relative path
        // resolves against the working directory.
        board.setVideoInput(File(prop("videoFile") ?: "stubs/device/sample." + mapOf(CameraFormat.MJPEG to "jpg")
            .getOrDefault(video, video.name.lowercase())))
        // Without example.boardAudio, the board's audio input is a one-second 440 Hz tone.
        board.setAudioInput(prop("boardAudio")?.let { File(it).readBytes() } ?: tone(440))
        // valueOf by name ties the two enums: a Transmission constant with no same-named Transport
        // throws here.
        board.start(BoardStandIn.Transport.valueOf(transport.name))
        // Set before the camera delegate is built and connects, so the CS2 path can reach the
        // BoardStandIn's server.
        if (transport == Transmission.CS2) System.setProperty("ppcs.server", board.ppcsServer)
        val camera = BKSmartCameraDelegate(app)
        // The finally stops the board even when an await throws.
        try {
            // getIp: LAN discovery (a CS2 board announces nothing there, so "" after 15 s)
            val ips = CopyOnWriteArrayList<String?>()
            // The callback gets null or an empty string when no board answered; either still
            // counts as a result for the wait.
            camera.getIp(code) { ips.add(it); say("getIp", "'$it'" + if (it.isNullOrEmpty()) " (no board answered)" else "") }
            // 20 s covers the empty answer that only arrives once discovery gives up.
            await("getIp", 20_000) { ips.isNotEmpty() }

            // connect
            val links = CopyOnWriteArrayList<Boolean>()
            // Unlike activation, the connect options get the key on every transport.
            camera.setConnectOptions(BkSmartCameraConnectOptions.Builder().setTransmissionProtocol(transport)
                .setCs2Key(cs2Key).setScanTimeout(10).setConnectCallback(object : OnConnectCallback {
                    override fun onConnected(ip: String) { links.add(true); say("connect", "onConnected $ip") }
                    override fun onDisconnected() { links.add(false); say("disconnect", "onDisconnected") }
                }).build())
            camera.connect(code)
            // links records each connect and disconnect. true in links ends this wait at the first
            // onConnected, and the same list later serves the disconnect wait.
            await("connect", 15_000) { true in links }

            // video preview: a few frames, then a few with noise reduction on
            val frames = CopyOnWriteArrayList<CameraResult>()
            val unpacked = CopyOnWriteArrayList<ByteArray>()
            val preview = CopyOnWriteArrayList<Boolean>()
            // H265 uses ImageEncodingProtocolType.OTHER; every other format uses TELROLIN.
            camera.setVideoOptions(BkSmartCameraVideoOptions.Builder().setFrameFormat(video)
                .setImageEncodingProtocolType(if (video == CameraFormat.H265) ImageEncodingProtocolType.OTHER else ImageEncodingProtocolType.TELROLIN)
                .setCameraCallback(object : OnVideoCallback {
                    override fun onVideoPreviewState(videoPreviewOn: Boolean) { preview.add(videoPreviewOn); say("video", "onVideoPreviewState $videoPreviewOn") }
                    // unpacked keeps the raw frame bytes for the dump step.
                    override fun onReceiveFrameUnpackedData(frameData: ByteArray, cameraFormat: CameraFormat) { unpacked.add(frameData); say("video", "onReceiveFrameUnpackedData $cameraFormat ${frameData.size} bytes") }
                    override fun onReceiveFrameUnpackedBadData(frameData: ByteArray, cameraFormat: CameraFormat) = say("video", "onReceiveFrameUnpackedBadData $cameraFormat ${frameData.size} bytes")
                    override fun onReceiveFrame(cameraResult: CameraResult) { frames.add(cameraResult)
                        with(cameraResult) { say("video", "onReceiveFrame ${bitmap.width}x${bitmap.height} sequence $sequence noiseReduction $enableNoiseReduction") } }
                    override fun onError(code: Int) = say("video", "onError $code")
                }).build())
            camera.openVideoPreview()
            // Three frames of any kind arrive before noise reduction is switched on.
            await("video") { frames.size >= 3 }
            camera.enableNoiseReduction(true)
            // Counts only frames flagged with noise reduction, so the frames from before the
            // switch do not satisfy it.
            await("video") { frames.count { it.enableNoiseReduction } >= 3 }
            camera.closeVideoPreview()
            // Compares the whole list: exactly one on and then one off. A repeated state keeps the
            // wait going until it times out.
            await("video") { preview == listOf(true, false) }

            // audio (openAudio), then intercom (openIntercom), closed both
            val audio = CopyOnWriteArrayList<String>()
            val data = ConcurrentHashMap<String, IntArray>()
            // Each name gets an IntArray of calls and bytes on first use; locking the array keeps
            // the two counts in step.
            fun count(name: String, bytes: Int) = data.getOrPut(name) { IntArray(2) }.let { synchronized(it) { it[0]++; it[1] += bytes } }
            // A name never called prints as 0 calls, 0 bytes. The data callbacks are counted
            // rather than printed because they fire many times a second.
            fun counted(job: String, vararg names: String) = say(job, names.joinToString("; ") { "$it: ${data[it]?.get(0) ?: 0} calls, ${data[it]?.get(1) ?: 0} bytes" })
            camera.setAudioOptions(BkSmartCameraAudioOptions.Builder().setOnAudioCallback(object : OnAudioCallback {
                override fun onState(playerOn: Boolean, recorderOn: Boolean) { audio.add("$playerOn/$recorderOn"); say("audio", "onState player $playerOn recorder $recorderOn") }
                override fun onChannelState(operating: Boolean) = say("audio", "onChannelState operating $operating")
                override fun onError(code: Int) = say("audio", "onError $code")
            }).setAudioDataCallback(object : OnAudioDataCallback {
                override fun onAudioUpOriginalStream(pcmData: ByteArray) = count("onAudioUpOriginalStream", pcmData.size)
                override fun onAudioUpEncodedStream(encodedData: ByteArray, format: Int) = count("onAudioUpEncodedStream", encodedData.size)
                override fun onAudioDownUnpackedStream(unpackedData: ByteArray, format: Int) = count("onAudioDownUnpackedStream", unpackedData.size)
                override fun onAudioDownDecodedStream(pcmData: ByteArray) = count("onAudioDownDecodedStream", pcmData.size)
            }).build())
            camera.openAudio()
            // 16000 decoded bytes is the size of one tone() buffer, one second of 16-bit mono at 8
            // kHz.
            await("audio") { (data["onAudioDownDecodedStream"]?.get(1) ?: 0) >= 16000 }
            counted("audio", "onAudioDownUnpackedStream", "onAudioDownDecodedStream")
            camera.openIntercom()
            // Uplink proof comes from the board's side: the mic PCM it received.
            await("intercom") { board.micPcm.size >= 16000 }
            counted("intercom", "onAudioUpOriginalStream", "onAudioUpEncodedStream")
            say("intercom", "the board received ${board.micPcm.size} bytes of mic PCM")
            camera.closeIntercom()
            // After closeIntercom the player stays on and only the recorder goes off.
            await("intercom") { audio.last() == "true/false" }
            camera.closeAudio()
            // closeAudio then turns the player off too.
            await("audio") { audio.last() == "false/false" }

            // LCD: state, open, close
            val lcd = CopyOnWriteArrayList<Boolean>()
            camera.setLcdOptions(BkSmartCameraLcdOptions.Builder().setLcdCallback(object : OnLcdCallback {
                override fun onLcdState(on: Boolean) { lcd.add(on); say("lcd", "onLcdState $on") }
                override fun onError(code: Int) = say("lcd", "onError $code")
            }).build())
            // Runs fetchLcdState, openLcd and closeLcd in turn. Step i waits until lcd holds i + 1
            // states, so each step starts only after the previous one's onLcdState. The states are
            // printed, not checked.
            listOf(camera::fetchLcdState, camera::openLcd, camera::closeLcd).forEachIndexed { i, step -> step(); await("lcd") { lcd.size > i } }

            // stream dump: the frames the preview unpacked, written through IotDumpFile
            val dump = IotDumpFile(IotDumpFile.BIZ_VIDEO_ALL, mapOf(CameraFormat.MJPEG to IotDumpFile.FMT_MJPEG,
                CameraFormat.H264 to IotDumpFile.FMT_H264).getOrDefault(video, IotDumpFile.FMT_BIN))
            // Opened before writing and closed only after the file has reached its full length.
            dump.open()
            // toList takes a snapshot, so frames arriving later are neither written nor counted;
            // bytes is the total written.
            val bytes = unpacked.toList().onEach(dump::writeAppend).sumOf { it.size }.toLong()
            // The directory is ROOT_DIR under the app's external files, plus today's date as
            // yyyyMMdd in the default time zone.
            val day = File(app.getExternalFilesDir(null), IotDumpFile.ROOT_DIR + "/" + SimpleDateFormat("yyyyMMdd").format(Date()))
            // Waits for exactly one file whose length equals bytes. A second file or a shorter one
            // keeps the wait going until its 10 s run out.
            await("dump") { day.listFiles()?.singleOrNull()?.length() == bytes }
            dump.close()
            // The !! holds because the wait above ends only after listFiles returned a list.
            day.listFiles()!!.forEach { say("dump", "${it.path} ${it.length()} bytes") }

            // disconnect, SDK exit
            camera.disconnect()
            // Waits for the onDisconnected that disconnect() brings.
            await("disconnect") { false in links }
        } finally {
            board.stop()
        }
        // Outside the try and after board.stop(), so it runs only when every step succeeded.
        BKSmart.deInit()
        say("deInit", "returned")
        // toSortedSet lists each level once, in declaration order.
        say("log", "${logged.size} messages reached the Logger, at ${logged.toSortedSet()} (chosen: $level and above)")
        // Fails when nothing reached the Logger or when any message is below the chosen level;
        // this is what proves the level filter.
        check(logged.isNotEmpty() && logged.all { it >= level }) { "log: no message, or one below $level" }
    }

    // The host's part: Bluetooth on, a location provider on, the permissions granted, the mic heard.
    private fun host() {
        // The !! assumes the shadowed BluetoothManager has an adapter.
        shadowOf(app.getSystemService(BluetoothManager::class.java)!!.adapter).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        // Without example.micAudio, the mic hears a 660 Hz tone, distinct from the board's 440 Hz.
        val mic = prop("micAudio")?.let { File(it).readBytes() } ?: tone(660)
        // Every AudioRecord created gets a fresh source that starts at the beginning of mic.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord? ->
            object : ShadowAudioRecord.AudioRecordSource {
                var off = 0
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    // Indexes modulo mic.size, so a read of any size wraps around the loop.
                    for (i in 0 until size) data[offset + i] = mic[(off + i) % mic.size]
                    // off carries the position into the next read, also modulo mic.size.
                    off = (off + size) % mic.size
                    // 8 kHz 16-bit mono is 16 bytes a millisecond, so a 320-byte read sleeps 20
                    // ms.
                    Thread.sleep(size / 16L) // in real time at 8 kHz
                    return size
                }
            }
        }
    }

    // Waits up to ms for a job's result, running the main looper as an app's host does; none fails the run.
    private fun await(job: String, ms: Long = 10_000, done: () -> Boolean) {
        // done() is tested before the clock, so a result that is already there returns at once.
        val end = System.currentTimeMillis() + ms
        while (!done()) {
            // check throws IllegalStateException naming the job, which ends the run.
            check(System.currentTimeMillis() < end) { "$job: no result within $ms ms" }
            // Runs the tasks waiting on the main looper, as an app's looper would, then sleeps 10
            // ms before the next poll.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Pads the job name to ten characters, left-aligned, so the texts line up in one column.
     */
    private fun say(job: String, text: String) = println(String.format("%-10s %s", job, text))

    /**
     * Reads example.<name>; an empty or blank value counts as unset and gives null.
     */
    private fun prop(name: String) = System.getProperty("example.$name")?.takeIf { it.isNotBlank() }

    // One second of a sine at hz: 16-bit little-endian mono PCM at 8 kHz.
    private fun tone(hz: Int) = ByteArray(16000).also {
        // 8000 samples of two bytes each fill the 16000-byte array exactly.
        for (i in 0 until 8000) {
            val v = (12000 * sin(2 * PI * hz * i / 8000)).toInt()
            // Low byte first, then high byte: a peak of 12000, which is 0x2EE0, is stored as 0xE0
            // then 0x2E.
            it[2 * i] = v.toByte(); it[2 * i + 1] = (v shr 8).toByte()
        }
    }
}
