/*
 * Converts between 16-bit little-endian PCM and G.711 A-law, one code byte per sample. The public
 * encode and decode run the shared byte loops with the A-law sample functions. G711UCode reuses
 * the same loops and segment() with its µ-law functions.
 */
package com.telrolin.iot.smartsdk.core.realtime;

import java.util.function.Function;
import java.util.function.IntFunction;

/**
 * G.711 A-law: 16-bit little-endian PCM to one byte a sample, and back.
 */
public class G711Code {

    /**
     * Upper bounds of the eight segments; segment() returns the index of the first bound a value
     * does not exceed, or 8 when it exceeds them all.
     */
    private static final int[] SEG_END = {0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF};

    static int segment(int value) {
        int seg = 0;
        while (seg < SEG_END.length && value > SEG_END[seg]) {
            seg++;
        }
        return seg;
    }

    static byte linearToAlaw(int pcm) {
        int mask;
        // Non-negative samples are XORed with 0xD5 and negative ones with 0x55. For negatives,
        // -pcm - 1 maps -32768 to 32767, so the magnitude always fits.
        if (pcm >= 0) {
            mask = 0xD5;
        } else {
            mask = 0x55;
            pcm = -pcm - 1;
        }
        // Example: pcm 1000 becomes 125. segment(1000) is 2, since 1000 is above 0x1FF but not
        // above 0x3FF. The mantissa is (125 >> 2) & 0x0F = 15, aval is 0x2F, and the code is 0x2F
        // ^ 0xD5 = 0xFA.
        pcm >>= 3;
        int seg = segment(pcm << 3);
        int aval;
        // The maximum code is given only for a value beyond the last segment bound.
        if (seg >= 8) {
            aval = 0x7F;
        } else {
            aval = seg << 4;
            aval |= (seg < 2) ? (pcm >> 1) & 0x0F : (pcm >> seg) & 0x0F;
        }
        return (byte) (aval ^ mask);
    }

    static short alawToLinear(byte code) {
        // Decoding 0xFA: a is 0xAF and mantissa 15 gives t = 240. Segment 2 adds 0x108 to make
        // 504, then shifts once to 1008. Bit 7 is set, so the sample is positive and 1000 comes
        // back as 1008.
        int a = (code ^ 0x55) & 0xFF;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        switch (seg) {
            case 0:
                t += 8;
                break;
            case 1:
                t += 0x108;
                break;
            default:
                t += 0x108;
                t <<= seg - 1;
        }
        return (short) ((a & 0x80) != 0 ? t : -t);
    }

    public static byte[] encode(byte[] pcm) {
        return encode(pcm, G711Code::linearToAlaw);
    }

    public static byte[] decode(byte[] alaw) {
        return decode(alaw, G711Code::alawToLinear);
    }

    /**
     * Codes each 16-bit little-endian sample of pcm into one byte.
     */
    static byte[] encode(byte[] pcm, IntFunction<Byte> law) {
        // An odd trailing byte is ignored.
        byte[] out = new byte[pcm.length / 2];
        for (int i = 0; i < out.length; i++) {
            // The low byte is masked and the high byte keeps its sign through the shift, so the
            // short is the signed sample.
            out[i] = law.apply((short) ((pcm[2 * i] & 0xFF) | (pcm[2 * i + 1] << 8)));
        }
        return out;
    }

    /**
     * Expands each code byte into one 16-bit little-endian sample.
     */
    static byte[] decode(byte[] codes, Function<Byte, Short> law) {
        byte[] out = new byte[codes.length * 2];
        for (int i = 0; i < codes.length; i++) {
            short s = law.apply(codes[i]);
            // Low byte first, then high byte.
            out[2 * i] = (byte) s;
            out[2 * i + 1] = (byte) (s >> 8);
        }
        return out;
    }
}
