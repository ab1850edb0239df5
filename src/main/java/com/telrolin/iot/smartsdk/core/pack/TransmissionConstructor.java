/*
 * Holds the byte helpers shared by the packet classes: little-endian encoding of ints and shorts,
 * decoding that returns -1 on short input, range copying and array joining. It also keeps one
 * static sequence counter for every packet, plus the head and payload fields that subclasses fill.
 */
package com.telrolin.iot.smartsdk.core.pack;

import com.telrolin.iot.smartsdk.core.data.BasicHead;

/**
 * 基础数据包构建类
 */

public abstract class TransmissionConstructor {

    public static final boolean BIG_ENDIAN = false;

    public static final int COMM_PACK = 1;
    public static final int COMM_UNPACK = 2;

    BasicHead basicHead;
    protected byte[] payload;

    /**
     * A single static counter shared by every packet, advanced through getChannelSequence.
     */
    public static int channelSequence = 0;

    /**
     * Writes four bytes, low byte first, so the caller must leave room from offset. For example,
     * 0x01020304 becomes 04 03 02 01.
     */
    public static void encodeInt(int value, byte[] data, int offset) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset++] = (byte) ((value >> 8) & 0xFF);
        data[offset++] = (byte) ((value >> 16) & 0xFF);
        data[offset] = (byte) ((value >> 24) & 0xFF);
    }

    public static void encodeShort(int value, byte[] data, int offset) {
        data[offset++] = (byte) (value & 0xFF);
        data[offset] = (byte) ((value >> 8) & 0xFF);
    }

    public static byte[] int2bytes(int value) {
        byte[] data = new byte[4];
        data[0] = (byte) (value & 0x0FF);
        data[1] = (byte) ((value >> 8) & 0x0FF);
        data[2] = (byte) ((value >> 16) & 0x0FF);
        data[3] = (byte) ((value >> 24) & 0xFF);
        return data;
    }

    public static byte[] short2bytes(int value) {
        byte[] data = new byte[2];
        data[0] = (byte) (value & 0x0FF);
        data[1] = (byte) ((value >> 8) & 0x0FF);
        return data;
    }

    /**
     * A -1 result comes both from input shorter than four bytes and from four 0xFF bytes.
     */
    public static int bytes2int(byte[] data) {
        if ((data == null) || (data.length < 4)) {
            return -1;
        }

        // little endian, each byte taken unsigned
        return data[3] << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8 | (data[0] & 0xFF);
    }

    public static int bytes2int(byte[] data, int offset) {
        if ((data == null) || ((data.length - offset) < 4)) {
            return -1;
        }

        return data[offset + 3] << 24 | (data[offset + 2] & 0xFF) << 16 | (data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF);
    }

    public static int bytes2short(byte[] data) {
        if ((data == null) || (data.length < 2)) {
            return -1;
        }

        return ((data[1] & 0xFF) << 8) | (data[0] & 0xFF);
    }

    /**
     * Returns 0 to 65535 for valid input. For example, bytes 34 12 at the offset give 0x1234.
     */
    public static int bytes2short(byte[] data, int offset) {
        if ((data == null) || ((data.length - offset) < 2)) {
            return -1;
        }

        return (data[offset + 1] & 0xFF) << 8 | (data[offset] & 0xFF);
    }

    /**
     * Returns 0 to 255. For example, byte 0xC8 gives 200 rather than -56.
     */
    public static int bytes2char(byte[] data, int offset) {
        if ((data == null) || ((data.length - offset) < 1)) {
            return -1;
        }

        return Byte.toUnsignedInt(data[offset]);
    }

    /**
     * Returns null for any range outside data, otherwise a copy of size bytes. For example, with a
     * length of 10, from 9 and size 1 works, but size 2 returns null.
     */
    public static byte[] reorder(byte[] data, int from, int size) {
        if (data == null || from < 0 || from > data.length || size < 0 || (from + size) > data.length) {
            return null;
        }
        byte[] payload = new byte[size];
        System.arraycopy(data, from, payload, 0, size);
        return payload;
    }

    /**
     * Hands out 0 through 65535 and then wraps. When the counter reaches 0x10000 it is reset to 0
     * before it is returned.
     */
    public static int getChannelSequence() {
        if (channelSequence > 0xFFFF) {
            channelSequence = 0;
        }
        return channelSequence++;
    }

    /**
     * A null second array gives null. A null first array gives a copy of the second.
     */
    public static byte[] byteArrayMerge(byte[] byte1, byte[] byte2) {
        if (byte2 == null) {
            return null;
        }
        byte[] result = null;
        if (byte1 == null) {
            result = new byte[byte2.length];
            System.arraycopy(byte2, 0, result, 0, byte2.length);
        } else {
            result = new byte[byte1.length + byte2.length];
            System.arraycopy(byte1, 0, result, 0, byte1.length);
            System.arraycopy(byte2, 0, result, byte1.length, byte2.length);
        }

        return result;
    }


    /**
     * Logs at most the first 20 bytes.
     */
    public void dump(String id, byte[] data) {
        TransmissionProfile.dump(id, data, 20);
    }
}
