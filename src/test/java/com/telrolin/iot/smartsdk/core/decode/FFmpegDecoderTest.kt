/*
 * Decodes short H.264 and H.265 samples with FFmpegDecoder and checks the bitmaps it returns. Each
 * sample file is cut into access units at slice boundaries. Each unit is wrapped as a one-packet
 * image payload and assembled by ImageFrame. The decoder is given its format, the 64x48 size and
 * the encoding protocol type through setOptions, then created, fed every frame in order and
 * destroyed. A decode made before createDecoder must give null.
 */
package com.telrolin.iot.smartsdk.core.decode

import android.graphics.Bitmap
import android.graphics.Color
import com.telrolin.iot.smartsdk.core.video.CameraFramePacket
import com.telrolin.iot.smartsdk.core.video.ImageFrame
import com.telrolin.iot.smartsdk.options.BkSmartCameraVideoOptions
import com.telrolin.iot.smartsdk.options.CameraFormat
import com.telrolin.iot.smartsdk.options.ImageEncodingProtocolType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.concurrent.locks.ReentrantLock

/**
 * The native bk_iot_lib through FFmpegDecoder as CameraManager drives it. The samples are 64x48,
 * five frames of ffmpeg's testsrc2, whose bottom-left bar is red.
 */
@RunWith(RobolectricTestRunner::class)
class FFmpegDecoderTest {

    /**
     * Each test gets its own decoder and lock; the size set here matches the 64x48 samples.
     */
    private fun decoder(format: CameraFormat, type: ImageEncodingProtocolType) = FFmpegDecoder(ReentrantLock()).apply {
        setOptions(BkSmartCameraVideoOptions.Builder().setFrameFormat(format).setWidth(64).setHeight(48)
            .setImageEncodingProtocolType(type).build())
    }

    /** The sample's access units; each frame has one slice NAL unit, which ends its access unit. */
    private fun accessUnits(name: String, isSlice: (Int) -> Boolean): List<ByteArray> {
        val s = File("stubs/device/$name").readBytes()
        // Offsets of every three-byte start code 00 00 01; a four-byte start code is found by its
        // last three bytes.
        val nals = (0 until s.size - 3).filter { s[it].toInt() == 0 && s[it + 1].toInt() == 0 && s[it + 2].toInt() == 1 }
        // A cut falls at the start code that follows each slice NAL unit, one byte earlier when
        // that start code has a leading zero, so the zero goes with the next unit; for example, a
        // slice at offset 20 followed by a start code at 300 with s[299] == 0 gives a cut at 299.
        val cuts = nals.zipWithNext().filter { isSlice(s[it.first + 3].toInt()) }
            .map { if (s[it.second - 1].toInt() == 0) it.second - 1 else it.second }
        // The bounds 0, the cuts and the file size give the units; the last slice has no start
        // code after it, so its unit runs to the end of the file, and five frames give five units.
        return (listOf(0) + cuts + s.size).zipWithNext { a, b -> s.copyOfRange(a, b) }
    }

    /** An image-channel payload holding the whole access unit, joined by ImageFrame as the SDK does. */
    private fun frame(id: Int, accessUnit: ByteArray) = ImageFrame().apply {
        // Header: the id's low byte, a zero high byte, packet index 1 and last flag 1, so this
        // single packet completes the frame.
        assertEquals(ImageFrame.COMPLETE, decode(CameraFramePacket(byteArrayOf(id.toByte(), 0, 1, 1) + accessUnit, null)))
    }

    private fun assertDecodes(decoder: FFmpegDecoder, accessUnits: List<ByteArray>) {
        decoder.createDecoder()
        // Frames are decoded in stream order, so later frames can refer back to earlier ones.
        val bitmaps = accessUnits.mapIndexed { i, au -> decoder.decode(frame(i, au)) }
        decoder.destroyDecoder()
        // A frame that failed to decode shows here as "nullxnull null", so the message points at
        // the failing frame.
        assertEquals(List(5) { "64x48 ARGB_8888" }, bitmaps.map { "${it?.width}x${it?.height} ${it?.config}" })
        // Pixel (2, 46) is two columns in and one row above the bottom of the 64x48 image, inside
        // the bar; the bounds are loose to allow for coding error: opaque, red above 200, green
        // plus blue under 80.
        val red = bitmaps[0]!!.getPixel(2, 46)
        assertEquals(listOf(255, true, true), listOf(Color.alpha(red), Color.red(red) > 200, Color.green(red) + Color.blue(red) < 80))
    }

    @Test
    fun h264SampleDecodesToBitmaps() {
        // For H.264 the NAL type is the low five bits of the header byte, and types 1 to 5 are
        // slices.
        assertDecodes(decoder(CameraFormat.H264, ImageEncodingProtocolType.TELROLIN), accessUnits("sample.h264") { it and 0x1f in 1..5 })
    }

    @Test
    fun h265SampleDecodesToBitmaps() {
        // For H.265 the type is bits 1 to 6 of the first header byte, and types below 32 are coded
        // slice segments.
        assertDecodes(decoder(CameraFormat.H265, ImageEncodingProtocolType.OTHER), accessUnits("sample.h265") { (it shr 1) and 0x3f < 32 })
    }

    @Test
    fun frameBeforeCreateDecoderGivesNull() {
        val decoder = decoder(CameraFormat.H264, ImageEncodingProtocolType.TELROLIN)
        // No createDecoder call comes first, so decode must give null instead of a bitmap.
        assertNull(decoder.decode(frame(0, accessUnits("sample.h264") { it and 0x1f in 1..5 }[0])))
    }
}
