/*
 * Tests listening and intercom through BKSmartCameraDelegate against a BoardStandIn over TCP,
 * under Robolectric. Before each test, connect() feeds the board and the shadowed mic the same
 * one-second 440 Hz sine and waits for onConnected; disconnect() stops both afterwards. The
 * callbacks built by options() record player and recorder states, channel operating flags and
 * decoded downlink PCM into shared fields. The tests poll those fields with waitFor.
 * assertMatchesSine checks that audio leaving the G.711 or PCM path is a stretch of the input sine
 * at some phase.
 */
package com.telrolin.iot.smartsdk

import android.Manifest
import android.media.AudioRecord
import android.media.AudioTrack
import com.telrolin.iot.smartsdk.callback.OnAudioCallback
import com.telrolin.iot.smartsdk.callback.OnAudioDataCallback
import com.telrolin.iot.smartsdk.callback.OnConnectCallback
import com.telrolin.iot.smartsdk.delegate.BKSmartCameraDelegate
import com.telrolin.iot.smartsdk.device.BoardStandIn
import com.telrolin.iot.smartsdk.options.AudioFormat
import com.telrolin.iot.smartsdk.options.BkSmartCameraAudioOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraConnectOptions
import com.telrolin.iot.smartsdk.options.Transmission
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import java.io.ByteArrayOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class AudioTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * A serial unique to this test instance, so connect reaches this instance's board.
     */
    private val code = "audio-${System.nanoTime()}"
    private val board = BoardStandIn(code, "")
    private val delegate = BKSmartCameraDelegate(context)

    // One second of a 440 Hz sine, 16-bit little-endian PCM at 8 kHz: the board's and the mic's input.
    private val sine = ByteArray(16000).also {
        for (i in 0 until 8000) {
            val v = (12000 * sin(2 * PI * 440 * i / 8000)).toInt()
            it[2 * i] = v.toByte(); it[2 * i + 1] = (v shr 8).toByte()
        }
    }
    /**
     * Each onState as a (player, recorder) pair; tests read only the last one.
     */
    private val states = CopyOnWriteArrayList<Pair<Boolean, Boolean>>()
    /**
     * Every onChannelState, in order; closed() compares the whole list.
     */
    private val operating = CopyOnWriteArrayList<Boolean>()
    /**
     * Written from the data callback and read by the tests, always under its own lock.
     */
    private val decoded = ByteArrayOutputStream()

    @Before
    fun connect() {
        board.setAudioInput(sine)
        board.start(BoardStandIn.Transport.TCP)
        // The host's part: the user grants the mic, and the mic hears the sine in real time.
        shadowOf(context).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every AudioRecord created gets a fresh source that starts at the beginning of the sine
        // and loops it.
        ShadowAudioRecord.setSourceProvider { _: AudioRecord? ->
            object : ShadowAudioRecord.AudioRecordSource {
                var off = 0
                override fun readInByteArray(data: ByteArray, offset: Int, size: Int, blocking: Boolean): Int {
                    for (i in 0 until size) data[offset + i] = sine[(off + i) % sine.size]
                    off = (off + size) % sine.size
                    // At 16 bytes a millisecond, a 320-byte read sleeps 20 ms.
                    Thread.sleep(size / 16L)
                    return size
                }
            }
        }
        val connected = AtomicBoolean()
        delegate.setConnectOptions(BkSmartCameraConnectOptions.Builder().setTransmissionProtocol(Transmission.TCP)
            .setScanTimeout(10).setConnectCallback(object : OnConnectCallback {
                override fun onConnected(ip: String) = connected.set(true)
                override fun onDisconnected() {}
            }).build())
        delegate.connect(code)
        // Polls only; it does not run the main looper.
        waitFor { connected.get() }
    }

    @After
    fun disconnect() {
        delegate.disconnect()
        board.stop()
    }

    private fun options(player: AudioFormat, recorder: AudioFormat) = BkSmartCameraAudioOptions.Builder()
        .setPlayerFormat(player).setRecorderFormat(recorder)
        .setOnAudioCallback(object : OnAudioCallback {
            override fun onState(playerOn: Boolean, recorderOn: Boolean) { states.add(playerOn to recorderOn) }
            override fun onChannelState(operating: Boolean) { this@AudioTest.operating.add(operating) }
            override fun onError(code: Int) {}
        })
        .setAudioDataCallback(object : OnAudioDataCallback {
            override fun onAudioUpOriginalStream(pcmData: ByteArray) {}
            override fun onAudioUpEncodedStream(encodedData: ByteArray, format: Int) {}
            override fun onAudioDownUnpackedStream(unpackedData: ByteArray, format: Int) {}
            override fun onAudioDownDecodedStream(pcmData: ByteArray) { synchronized(decoded) { decoded.write(pcmData) } }
        }).build()

    @Test
    fun listen() {
        val played = ByteArrayOutputStream()
        val audioTrack = AtomicReference<AudioTrack>()
        // Captures the AudioTrack that is written to and every chunk of PCM it plays.
        val track = ShadowAudioTrack.OnAudioDataWrittenListener { t, data, _ -> audioTrack.set(t); synchronized(played) { played.write(data) } }
        ShadowAudioTrack.addAudioDataListener(track)
        delegate.setAudioOptions(options(AudioFormat.G711A, AudioFormat.G711A))
        delegate.openAudio()
        // 8000 bytes is 4000 samples, half a second of the sine.
        waitFor { synchronized(played) { played.size() } >= 8000 }
        ShadowAudioTrack.removeAudioDataListener(track)
        // Both the decoded callback data and what reached the AudioTrack must match the sine.
        assertMatchesSine(synchronized(decoded) { decoded.toByteArray() })
        assertMatchesSine(synchronized(played) { played.toByteArray() })
        // Listening leaves the player on and the recorder off.
        assertEquals(true to false, states.last())

        closed { delegate.closeAudio() }
        // With no more frames coming, the player still ends and releases its track.
        waitFor { audioTrack.get().state == AudioTrack.STATE_UNINITIALIZED }
    }

    @Test
    fun listenAgainAfterTheAudioLinkDrops() {
        // Plain PCM both ways, so no codec is involved in the reconnect test.
        delegate.setAudioOptions(options(AudioFormat.PCM, AudioFormat.PCM))
        delegate.openAudio()
        waitFor { synchronized(decoded) { decoded.size() } > 0 }
        board.dropAudio()
        // Waits until the dropped link has turned both directions off before reopening.
        waitFor { states.last() == false to false }
        // Cleared so the next wait sees only audio from the second openAudio.
        synchronized(decoded) { decoded.reset() }
        delegate.openAudio()
        waitFor { synchronized(decoded) { decoded.size() } > 0 }
    }

    @Test
    fun intercom() {
        // A-law for the player and µ-law for the recorder, so both codecs run in one test.
        delegate.setAudioOptions(options(AudioFormat.G711A, AudioFormat.G711U))
        delegate.openIntercom()
        // Uplink proof comes from the board's side: the mic PCM it decoded.
        waitFor { board.micPcm.size >= 8000 }
        assertMatchesSine(board.micPcm)
        assertEquals(true to true, states.last())

        delegate.closeIntercom()
        // closeIntercom turns only the recorder off; the player stays on.
        waitFor { states.last() == true to false }
        closed { delegate.closeAudio() }
    }

    // The channel opened and closed once (command 10, then 11 answered), ending with both directions off.
    private fun closed(close: () -> Unit) {
        close()
        // Compares the whole list, so any extra channel state change keeps the wait going until
        // the timeout fails the test.
        waitFor { operating == listOf(true, false, true, false) }
        assertEquals(false to false, states.last())
    }

    // The PCM is a stretch of the looped sine, every sample within G.711's quantisation error.
    private fun assertMatchesSine(pcm: ByteArray) {
        // The low byte is masked and the high byte keeps its sign, giving the signed 16-bit
        // sample.
        fun sample(b: ByteArray, i: Int) = (b[2 * i].toInt() and 0xFF) or (b[2 * i + 1].toInt() shl 8)
        val n = pcm.size / 2
        // Tries every phase of the looped sine and takes the first at which all samples lie within
        // 16 + |x| / 16. That tolerance is 16 at x = 0 and 766 at the peak x = 12000.
        val start = (0 until 8000).firstOrNull { o ->
            (0 until n).all { i -> val x = sample(sine, (o + i) % 8000); abs(sample(pcm, i) - x) <= 16 + abs(x) / 16 }
        }
        // With no samples, phase 0 matches trivially; the callers wait for data first.
        assertTrue("${n} samples, none at any phase of the input", start != null)
    }

    private fun waitFor(condition: () -> Boolean) {
        // Ten seconds in all, polled every 20 ms; the assertion fails with "timed out".
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }
}
