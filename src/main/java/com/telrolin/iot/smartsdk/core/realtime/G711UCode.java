/*
 * Converts between 16-bit little-endian PCM and G.711 µ-law, reusing G711Code's byte loops and its
 * segment table.
 */
package com.telrolin.iot.smartsdk.core.realtime;

/**
 * G.711 µ-law: 16-bit little-endian PCM to one byte a sample, and back.
 */
public class G711UCode {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    static byte linearToUlaw(int pcm) {
        int mask;
        if (pcm < 0) {
            pcm = -pcm;
            mask = 0x7F;
        } else {
            mask = 0xFF;
        }
        // After clipping and adding BIAS, the largest value is 32767, so the segment never exceeds
        // 7.
        if (pcm > CLIP) {
            pcm = CLIP;
        }
        pcm += BIAS;
        int seg = G711Code.segment(pcm);
        // Example: 1000 plus BIAS is 1132, which is segment 3. The mantissa is (1132 >> 6) & 0x0F
        // = 1, uval is 0x31, and the code is 0xCE.
        int uval = (seg << 4) | ((pcm >> (seg + 3)) & 0x0F);
        return (byte) (uval ^ mask);
    }

    static short ulawToLinear(byte code) {
        // Decoding 0xCE: u is 0x31 and t = 8 + 132 = 140, shifted by 3 to 1120. Bit 7 is clear, so
        // the sample is 1120 - BIAS = 988.
        int u = ~code & 0xFF;
        int t = ((u & 0x0F) << 3) + BIAS;
        t <<= (u & 0x70) >> 4;
        return (short) ((u & 0x80) != 0 ? BIAS - t : t - BIAS);
    }

    public static byte[] encode(byte[] pcm) {
        return G711Code.encode(pcm, G711UCode::linearToUlaw);
    }

    public static byte[] decode(byte[] ulaw) {
        return G711Code.decode(ulaw, G711UCode::ulawToLinear);
    }
}
