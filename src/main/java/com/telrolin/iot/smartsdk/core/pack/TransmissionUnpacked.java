/*
 * Splits a received byte stream into packets, each a BasicHead and its payload. unpack takes the
 * bytes left over from the previous call as cache, plus newly read data. It scans for the two-byte
 * magic and reads the flags, sequence fields, length and crc from the head. It checks the crc when
 * the flags ask for it and wraps each good packet. The tail it returns must be passed back as
 * cache on the next call, which is how a packet split across two reads is joined.
 */
package com.telrolin.iot.smartsdk.core.pack;

import com.telrolin.iot.smartsdk.core.data.BasicHead;

import java.util.List;

/**
 * One packet read off a channel: the 16-byte BasicHead and its payload.
 */
public class TransmissionUnpacked extends TransmissionConstructor {

    private static final int HEAD_SIZE = TransmissionProfile.HEAD_SIZE_TOTAL;

    public TransmissionUnpacked() {
    }

    /**
     * Only unpack builds filled instances.
     */
    private TransmissionUnpacked(BasicHead basicHead, byte[] payload) {
        this.basicHead = basicHead;
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public BasicHead getBasicHead() {
        return basicHead;
    }

    public int getSequence() {
        return basicHead.sequence;
    }

    /**
     * Cuts cache + data into packets and appends them to list. Bytes before the magic are skipped,
     * a packet whose crc does not match is dropped, and an incomplete packet at the end is returned
     * to be passed back as cache with the next data.
     */
    public static byte[] unpack(List<TransmissionUnpacked> list, byte[] cache, byte[] data) {
        // cache goes before data, so a packet cut off by the previous read continues here.
        byte[] buffer = byteArrayMerge(cache, data);
        if (buffer == null) {
            // When byteArrayMerge gives null, the cache is handed back unchanged, or an empty
            // array in place of a null cache.
            return cache == null ? new byte[0] : cache;
        }
        // One timestamp serves every packet cut from this call.
        long receiveTime = System.currentTimeMillis();
        int offset = 0;
        while (offset < buffer.length) {
            // A 0xD5 in the very last byte passes this test with no second byte to check; the
            // head-size test below then keeps it for the next call.
            if ((buffer[offset] & 0xFF) != 0xD5 || (offset + 1 < buffer.length && (buffer[offset + 1] & 0xFF) != 0xF0)) {
                offset++;
                continue;
            }
            // A head that has not fully arrived stops the scan, and the bytes from its magic on go
            // back as cache.
            if (buffer.length - offset < HEAD_SIZE) {
                break;
            }
            int flags = bytes2short(buffer, offset + 2);
            int length = bytes2short(buffer, offset + 10);
            // Example: with a 16-byte head and length 8, a packet needs 24 bytes; if only 20
            // remain from offset, the scan waits for more data.
            if (buffer.length - offset - HEAD_SIZE < length) {
                break;
            }
            byte[] payload = reorder(buffer, offset + HEAD_SIZE, length);
            byte crc = buffer[offset + 12];
            BasicHead head = new BasicHead(flags, bytes2int(buffer, offset + 4), bytes2short(buffer, offset + 8));
            // offset moves past the packet before the crc test, so a dropped packet is skipped
            // whole and the scan resumes right after it.
            offset += HEAD_SIZE + length;
            // The crc is tested only when the flags carry FLAGS_CRC and there is payload.
            if ((flags & TransmissionProfile.FLAGS_CRC) != 0 && length > 0
                    && BasicHead.hndCrc8(payload, length, BasicHead.CRC8_INIT_VALUE) != crc) {
                continue;
            }
            head.length = length;
            head.crc = crc;
            head.createTime = receiveTime;
            list.add(new TransmissionUnpacked(head, payload));
        }
        // Bytes skipped while hunting for the magic are not returned; only what follows the last
        // complete packet is.
        return reorder(buffer, offset, buffer.length - offset);
    }
}
