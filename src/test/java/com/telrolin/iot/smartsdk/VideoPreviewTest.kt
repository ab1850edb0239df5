/*
 * Tests that a connected BKSmartCameraDelegate previews video from a board fed a sample file,
 * first as H264 and then as MJPEG with noise reduction on. Every video callback goes into one
 * LinkedBlockingQueue in arrival order. frame() and state() each read past the kind of event they
 * don't want, so stray frames or states don't upset the checks. next() yields "timeout" after 10
 * s, so an assertion fails with that value instead of blocking.
 */
package com.telrolin.iot.smartsdk

import com.telrolin.iot.smartsdk.callback.OnConnectCallback
import com.telrolin.iot.smartsdk.callback.OnVideoCallback
import com.telrolin.iot.smartsdk.delegate.BKSmartCameraDelegate
import com.telrolin.iot.smartsdk.device.BoardStandIn
import com.telrolin.iot.smartsdk.options.BkSmartCameraConnectOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraVideoOptions
import com.telrolin.iot.smartsdk.options.CameraFormat
import com.telrolin.iot.smartsdk.options.CameraResult
import com.telrolin.iot.smartsdk.options.Transmission
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoPreviewTest {

    /**
     * Booleans are preview state changes, CameraResults are frames, and strings are errors or the
     * "timeout" marker.
     */
    private val events = LinkedBlockingQueue<Any>()
    private val callback = object : OnVideoCallback {
        override fun onVideoPreviewState(videoPreviewOn: Boolean) { events.add(videoPreviewOn) }
        override fun onReceiveFrameUnpackedData(frameData: ByteArray, cameraFormat: CameraFormat) {}
        override fun onReceiveFrameUnpackedBadData(frameData: ByteArray, cameraFormat: CameraFormat) {}
        override fun onReceiveFrame(cameraResult: CameraResult) { events.add(cameraResult) }
        override fun onError(code: Int) { events.add("error $code") }
    }

    private fun next(): Any = events.poll(10, TimeUnit.SECONDS) ?: "timeout"

    /**
     * Skips Boolean states only; an error string or "timeout" ends the search and fails with an
     * AssertionError naming it.
     */
    private fun frame(): CameraResult = generateSequence { next() }.first { it !is Boolean }.let {
        it as? CameraResult ?: throw AssertionError("a frame expected, got $it")
    }

    /** The next event that is not a frame: frames still on their way may come after a close. */
    private fun state(): Any = generateSequence { next() }.first { it !is CameraResult }

    private fun open(delegate: BKSmartCameraDelegate, format: CameraFormat) {
        // The requested 64×48 size is what the frame assertions check on every bitmap.
        delegate.setVideoOptions(BkSmartCameraVideoOptions.Builder().setFrameFormat(format).setWidth(64).setHeight(48)
            .setCameraCallback(callback).build())
        delegate.openVideoPreview()
        // Frames are skipped, so open only returns once the preview reports true.
        assertEquals(true, state())
    }

    private fun close(delegate: BKSmartCameraDelegate) {
        delegate.closeVideoPreview()
        assertEquals(false, state())
    }

    @Test
    fun previewOverTcp() {
        val board = BoardStandIn("video-test", "VIDEO-000001")
        // The input is set before start, so the board has its H264 source from the first frame.
        board.setVideoInput(File("stubs/device/sample.h264"))
        board.start(BoardStandIn.Transport.TCP)
        val connected = LinkedBlockingQueue<String>()
        val delegate = BKSmartCameraDelegate(RuntimeEnvironment.getApplication())
        delegate.setConnectOptions(BkSmartCameraConnectOptions.Builder().setTransmissionProtocol(Transmission.TCP)
            .setScanTimeout(10).setConnectCallback(object : OnConnectCallback {
                override fun onConnected(ip: String) { connected.add(ip) }
                override fun onDisconnected() {}
            }).build())
        try {
            delegate.connect("video-test")
            // poll returns null after 10 s, which fails the comparison with board.address.
            assertEquals(board.address, connected.poll(10, TimeUnit.SECONDS))

            open(delegate, CameraFormat.H264)
            val frames = listOf(frame(), frame())
            assertEquals(listOf("64x48", "64x48"), frames.map { "${it.bitmap.width}x${it.bitmap.height}" })
            // Frame sequence numbers must increase from one frame to the next.
            assertTrue(frames[1].sequence > frames[0].sequence)
            close(delegate)

            // MJPEG through BitmapFactory, with noise reduction on.
            board.setVideoInput(File("stubs/device/sample.jpg"))
            // Enabled before the preview opens; the frame check at 684 shows the setting carried
            // into each CameraResult.
            delegate.enableNoiseReduction(true)
            open(delegate, CameraFormat.MJPEG)
            assertEquals("64x48 true", frame().let { "${it.bitmap.width}x${it.bitmap.height} ${it.enableNoiseReduction}" })
            close(delegate)
        } finally {
            // Runs even when an assertion fails, so the delegate and board are always shut down.
            delegate.disconnect()
            board.stop()
        }
    }
}
