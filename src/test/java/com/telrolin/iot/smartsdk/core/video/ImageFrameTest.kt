/*
 * Checks how ImageFrame joins image packets into one frame. Each packet starts with a 16-bit
 * little-endian frame id, a packet index counted from 1 and a last flag. decode returns 2 while
 * the frame is still open, 0 when the last packet completes it, and 1 when a packet breaks the
 * order.
 */
package com.telrolin.iot.smartsdk.core.video

import com.telrolin.iot.smartsdk.core.data.BasicHead
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class ImageFrameTest {

    private fun packet(id: Int, index: Int, last: Boolean, vararg bytes: Byte) =
        CameraFramePacket(byteArrayOf(id.toByte(), (id shr 8).toByte(), index.toByte(), if (last) 1 else 0) + bytes, BasicHead(1, 0, 0))

    @Test
    fun packetsInOrderCompleteTheFrame() {
        val frame = ImageFrame()
        assertEquals(2, frame.decode(packet(300, 1, false, 1, 2)))
        assertEquals(0, frame.decode(packet(300, 2, true, 3)))
        // 300 needs both id bytes, 44 and 1, so getting 300 back shows that the high byte is read.
        assertEquals(300, frame.sequence)
        assertArrayEquals(byteArrayOf(1, 2, 3), frame.frameData)
    }

    @Test
    fun skippedIndexOrNewIdBeforeTheLastPacketBreaksTheFrame() {
        val skipped = ImageFrame()
        skipped.decode(packet(1, 1, false, 1))
        // The index jumps from 1 to 3, so the frame is broken even though the last flag is set.
        assertEquals(1, skipped.decode(packet(1, 3, true, 3)))

        val overtaken = ImageFrame()
        overtaken.decode(packet(1, 1, false, 1))
        // A new id arrives before frame 1 has had its last packet.
        assertEquals(1, overtaken.decode(packet(2, 2, true, 2)))

        // A new frame whose first packet has index 2 is broken as well: a frame must begin at
        // index 1.
        assertEquals(1, ImageFrame().decode(packet(5, 2, true, 2)))
    }
}
