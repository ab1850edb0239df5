/*
 * Checks A-law (G711Code) and mu-law (G711UCode) against fixed codes for 0, the largest and
 * smallest 16-bit samples and -1, in both directions. Decoding is lossy, so the decoded samples
 * differ from the inputs.
 */
package com.telrolin.iot.smartsdk.core.realtime

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class G711Test {

    /**
     * Samples become 16-bit little-endian PCM, low byte first; only the low 16 bits of each value
     * are kept.
     */
    private fun pcm(vararg samples: Int) = ByteArray(samples.size * 2).also {
        samples.forEachIndexed { i, s -> it[2 * i] = s.toByte(); it[2 * i + 1] = (s shr 8).toByte() }
    }

    private fun bytes(vararg codes: Int) = ByteArray(codes.size) { codes[it].toByte() }

    @Test
    fun aLawKnownCodes() {
        assertArrayEquals(bytes(0xD5, 0xAA, 0x2A, 0x55), G711Code.encode(pcm(0, 32767, -32768, -1)))
        // The codes decode to fixed levels, not to the inputs: 0 comes back as 8, -1 as -8 and the
        // extremes as plus or minus 32256.
        assertArrayEquals(pcm(8, 32256, -32256, -8), G711Code.decode(bytes(0xD5, 0xAA, 0x2A, 0x55)))
    }

    @Test
    fun muLawKnownCodes() {
        assertArrayEquals(bytes(0xFF, 0x80, 0x00, 0x7F), G711UCode.encode(pcm(0, 32767, -32768, -1)))
        // In mu-law both 0 and -1 come back as 0, and the extremes as plus or minus 32124.
        assertArrayEquals(pcm(0, 32124, -32124, 0), G711UCode.decode(bytes(0xFF, 0x80, 0x00, 0x7F)))
    }
}
