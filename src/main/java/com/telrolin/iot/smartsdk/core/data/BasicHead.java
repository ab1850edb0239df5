/*
 * Builds a 16-byte little-endian packet header from public fields and checksums the payload with a
 * table-driven CRC-8. The constructor writes magic, flags, timestamp and sequence into the head
 * buffer once. pack then fills in the length and CRC bytes for a given payload and returns the
 * buffer. Each buildX method copies one field into its fixed byte slot, so a field changed after
 * construction reaches the buffer only when its build method is called again.
 */
package com.telrolin.iot.smartsdk.core.data;

public class BasicHead {
     /// Magic Code : 0xF0D5u
    public int magic = 0xF0D5;

    /// Flags
    public int flags = 0b1;

    /// Timestamp
    public int timestamp = 0;

    /// Sequence
    public int sequence = 0;

    /// Length
    public int length = 0;

    /// CreateTime
    public long createTime = 0;

    /// Crc
    public byte crc = 0;

    /// Reserved
    public byte[] reserved = {0, 0, 0};

    /**
     * Layout: bytes 0-1 magic, 2-3 flags, 4-7 timestamp, 8-9 sequence, 10-11 length, 12 CRC; no
     * method here writes bytes 13 to 15, so they stay zero.
     */
    protected byte[] head = new byte[16];

    /**
     * Starting value of the CRC register that pack passes to hndCrc8.
     */
    public static final byte CRC8_INIT_VALUE = (byte) 0xFF;

    public static final byte[] crc8Table = {
            0x00, (byte) 0xF7, (byte) 0xB9, 0x4E,
            0x25, (byte) 0xD2, (byte) 0x9C, 0x6B,
            0x4A, (byte) 0xBD, (byte) 0xF3, 0x04,
            0x6F, (byte) 0x98, (byte) 0xD6, 0x21,
            (byte) 0x94, 0x63, 0x2D, (byte) 0xDA,
            (byte) 0xB1, 0x46, 0x08, (byte) 0xFF,
            (byte) 0xDE, 0x29, 0x67, (byte) 0x90,
            (byte) 0xFB, 0x0C, 0x42, (byte) 0xB5,
            0x7F, (byte) 0x88, (byte) 0xC6, 0x31,
            0x5A, (byte) 0xAD, (byte) 0xE3, 0x14,
            0x35, (byte) 0xC2, (byte) 0x8C, 0x7B,
            0x10, (byte) 0xE7, (byte) 0xA9, 0x5E,
            (byte) 0xEB, 0x1C, 0x52, (byte) 0xA5,
            (byte) 0xCE, 0x39, 0x77, (byte) 0x80,
            (byte) 0xA1, 0x56, 0x18, (byte) 0xEF,
            (byte) 0x84, 0x73, 0x3D, (byte) 0xCA,
            (byte) 0xFE, 0x09, 0x47, (byte) 0xB0,
            (byte) 0xDB, 0x2C, 0x62, (byte) 0x95,
            (byte) 0xB4, 0x43, 0x0D, (byte) 0xFA,
            (byte) 0x91, 0x66, 0x28, (byte) 0xDF,
            (byte) 0x6A, (byte) 0x9D, (byte) 0xD3, 0x24,
            0x4F, (byte) 0xB8, (byte) 0xF6, 0x01,
            0x20, (byte) 0xD7, (byte) 0x99, 0x6E,
            0x05, (byte) 0xF2, (byte) 0xBC, 0x4B,
            (byte) 0x81, 0x76, 0x38, (byte) 0xCF,
            (byte) 0xA4, 0x53, 0x1D, (byte) 0xEA,
            (byte) 0xCB, 0x3C, 0x72, (byte) 0x85,
            (byte) 0xEE, 0x19, 0x57, (byte) 0xA0,
            0x15, (byte) 0xE2, (byte) 0xAC, 0x5B,
            0x30, (byte) 0xC7, (byte) 0x89, 0x7E,
            0x5F, (byte) 0xA8, (byte) 0xE6, 0x11,
            0x7A, (byte) 0x8D, (byte) 0xC3, 0x34,
            (byte) 0xAB, 0x5C, 0x12, (byte) 0xE5,
            (byte) 0x8E, 0x79, 0x37, (byte) 0xC0,
            (byte) 0xE1, 0x16, 0x58, (byte) 0xAF,
            (byte) 0xC4, 0x33, 0x7D, (byte) 0x8A,
            0x3F, (byte) 0xC8, (byte) 0x86, 0x71,
            0x1A, (byte) 0xED, (byte) 0xA3, 0x54,
            0x75, (byte) 0x82, (byte) 0xCC, 0x3B,
            0x50, (byte) 0xA7, (byte) 0xE9, 0x1E,
            (byte) 0xD4, 0x23, 0x6D, (byte) 0x9A,
            (byte) 0xF1, 0x06, 0x48, (byte) 0xBF,
            (byte) 0x9E, 0x69, 0x27, (byte) 0xD0,
            (byte) 0xBB, 0x4C, 0x02, (byte) 0xF5,
            0x40, (byte) 0xB7, (byte) 0xF9, 0x0E,
            0x65, (byte) 0x92, (byte) 0xDC, 0x2B,
            0x0A, (byte) 0xFD, (byte) 0xB3, 0x44,
            0x2F, (byte) 0xD8, (byte) 0x96, 0x61,
            0x55, (byte) 0xA2, (byte) 0xEC, 0x1B,
            0x70, (byte) 0x87, (byte) 0xC9, 0x3E,
            0x1F, (byte) 0xE8, (byte) 0xA6, 0x51,
            0x3A, (byte) 0xCD, (byte) 0x83, 0x74,
            (byte) 0xC1, 0x36, 0x78, (byte) 0x8F,
            (byte) 0xE4, 0x13, 0x5D, (byte) 0xAA,
            (byte) 0x8B, 0x7C, 0x32, (byte) 0xC5,
            (byte) 0xAE, 0x59, 0x17, (byte) 0xE0,
             0x2A, (byte) 0xDD, (byte) 0x93, 0x64,
             0x0F, (byte) 0xF8, (byte) 0xB6, 0x41,
             0x60, (byte) 0x97, (byte) 0xD9, 0x2E,
             0x45, (byte) 0xB2, (byte) 0xFC, 0x0B,
             (byte) 0xBE, 0x49, 0x07, (byte) 0xF0,
             (byte) 0x9B, 0x6C, 0x22, (byte) 0xD5,
             (byte) 0xF4, 0x03, 0x4D, (byte) 0xBA,
             (byte) 0xD1, 0x26, 0x68, (byte) 0x9F,
    };



    /**
     * Each of the first length bytes of data moves the register to the table entry indexed by the
     * old register XOR that byte. The & 0xFF is needed because both operands are signed bytes that
     * sign-extend to int: (byte)0xFF ^ 0x00 gives -1, and only the mask turns it into index 255. A
     * length of 0 returns crc unchanged, and a length beyond data.length throws
     * ArrayIndexOutOfBoundsException.
     */
    public static byte hndCrc8(byte[] data, int length, byte crc) {
        int i = 0;
        while (i < length) {
            crc = crc8Table[(crc ^ data[i++]) & 0xFF];
        }
        return crc;
    }

    /**
     * The low byte goes first, so 0xF0D5 is stored as 0xD5 then 0xF0.
     */
    public void buildMagicCode() {
        head[0] = (byte) (magic & 0xFF);
        head[1] = (byte) ((magic >> 8) & 0xFF);
    }

    public void buildFlags() {
        head[2] = (byte) (flags & 0xFF);
        head[3] = (byte) ((flags >> 8) & 0xFF);
    }

    public void buildTimestamp() {
        head[4] = (byte) (timestamp & 0xFF);
        head[5] = (byte) ((timestamp >> 8) & 0xFF);
        head[6] = (byte) ((timestamp >> 16) & 0xFF);
        head[7] = (byte) ((timestamp >> 24) & 0xFF);
    }

    /**
     * Only the low 16 bits of sequence are kept, so 65537 is stored as 1.
     */
    public void buildSequence() {
        head[8] = (byte) (sequence & 0xFF);
        head[9] = (byte) ((sequence >> 8) & 0xFF);
    }

    public void buildLength() {
        head[10] = (byte) (length & 0xFF);
        head[11] = (byte) ((length >> 8) & 0xFF);
    }

    public void buildCrc(byte crc) {
        head[12] = crc;
    }

    /**
     * buildMagicCode runs before any assignment yet still sees 0xF0D5, because field initializers
     * run before the constructor body.
     */
    public BasicHead(int flags, int timestamp, int sequence) {
        buildMagicCode();

        this.flags = flags;
        this.timestamp = timestamp;
        this.sequence = sequence;

        buildFlags();
        buildTimestamp();
        buildSequence();
    }

    public int headLength() {
        return head.length;
    }

    /**
     * The CRC byte is reset to 0 first so that a checksum from an earlier call does not survive
     * when the payload is empty or bit 0 of flags is clear. The length slot holds only 16 bits, so
     * a 70000-byte payload is recorded as 4464 while this.length keeps 70000. The returned array
     * is the object's own buffer, so the next pack overwrites what a caller still holds.
     */
    public byte[] pack(byte[] data) {
        buildCrc((byte)0);

        if (data == null || data.length == 0) {
            this.length = 0;
        } else {
            this.length = data.length;

            if ((this.flags & 0b1) == 0b1) {
                byte crc = BasicHead.hndCrc8(data, data.length, CRC8_INIT_VALUE);
                buildCrc(crc);
            }
        }
        buildLength();

        return this.head;
    }
}
