/*
 * Checks TransmissionUnpacked.unpack, which cuts received bytes into the packets built by
 * TransmissionPacked.pack, and EventTransferConst.unpackEvt, which reads events from those
 * packets' payloads. unpack adds each whole packet to a list and returns the bytes of an
 * incomplete one; the caller passes these back as the cache along with the next chunk. The tests
 * cover a packet split over two calls, junk before a packet, two packets in one chunk, a corrupt
 * packet followed by a good one, and events spread over two packets.
 */
package com.telrolin.iot.smartsdk.core.pack

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class TransmissionUnpackedTest {

    private fun packet(payload: ByteArray) = TransmissionPacked(payload).pack()

    /**
     * Wraps one unpack call; the second value is the leftover to pass in as the cache next time.
     */
    private fun unpack(cache: ByteArray, data: ByteArray): Pair<List<TransmissionUnpacked>, ByteArray> {
        val list = ArrayList<TransmissionUnpacked>()
        val remain = TransmissionUnpacked.unpack(list, cache, data)
        return list to remain
    }

    @Test
    fun packetSplitOverCallsIsJoined() {
        val bytes = packet("hello board".toByteArray())
        // The first 20 bytes are not a whole packet, so nothing is produced and they come back as
        // the leftover.
        val (first, remain) = unpack(ByteArray(0), bytes.copyOfRange(0, 20))
        assertTrue(first.isEmpty())
        // The leftover plus the rest of the bytes complete the packet, and nothing remains after
        // it.
        val (second, rest) = unpack(remain, bytes.copyOfRange(20, bytes.size))
        assertEquals(1, second.size)
        assertEquals("hello board", String(second[0].payload))
        assertEquals(0, rest.size)
        assertTrue(second[0].basicHead.createTime > 0)
    }

    @Test
    fun bytesBeforeMagicAreSkippedAndTwoPacketsInOneChunkAreBothRead() {
        val a = packet(byteArrayOf(1, 2, 3))
        val b = packet(byteArrayOf(4, 5))
        // Three stray bytes come before the first packet and must be skipped; the second packet
        // follows the first directly in the same chunk.
        val (list, rest) = unpack(ByteArray(0), byteArrayOf(9, 9, 0xD5.toByte()) + a + b)
        assertEquals(2, list.size)
        assertArrayEquals(byteArrayOf(1, 2, 3), list[0].payload)
        assertArrayEquals(byteArrayOf(4, 5), list[1].payload)
        // Each pack() call takes the next sequence number, so the two packets differ by one.
        assertEquals(list[0].sequence + 1, list[1].sequence)
        assertEquals(0, rest.size)
    }

    @Test
    fun packetWithBadCrcIsDropped() {
        // clone leaves the packet from pack() untouched; overwriting the copy's final byte makes
        // it fail its check, and the good packet after it must still be found.
        val bad = packet(byteArrayOf(1, 2, 3)).clone()
        bad[bad.size - 1] = 7
        val good = packet(byteArrayOf(4))
        val (list, _) = unpack(ByteArray(0), bad + good)
        assertEquals(1, list.size)
        assertArrayEquals(byteArrayOf(4), list[0].payload)
    }

    @Test
    fun eventsAreReadFromPacketPayloads() {
        // opcode 3, status 0, flags 1 (continue), length 2, payload
        val head = ByteArray(9).also {
            TransmissionConstructor.encodeInt(3, it, 0)
            TransmissionConstructor.encodeShort(1, it, 5)
            TransmissionConstructor.encodeShort(2, it, 7)
        }
        // Status 2 at byte 4, with flags and length left zero: a final event with no payload,
        // which unpackEvt reports as complete with a null payload rather than an empty array.
        val last = ByteArray(9).also {
            TransmissionConstructor.encodeInt(3, it, 0)
            it[4] = 2
        }
        val events = ArrayList<EventTransferConst>()
        // Both packets arrive in one chunk with an empty cache, so one call gives both events and
        // leaves nothing over.
        val remain = EventTransferConst.unpackEvt(events, ByteArray(0), packet(head + "{}".toByteArray()) + packet(last))
        assertEquals(0, remain.size)
        assertEquals(2, events.size)
        assertEquals(3, events[0].opcode)
        assertFalse(events[0].isComplete)
        assertEquals("{}", String(events[0].payload))
        assertTrue(events[1].isComplete)
        assertEquals(2, events[1].status)
        assertNull(events[1].payload)
    }
}
