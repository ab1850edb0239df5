/*
 * Builds an outgoing packet by putting a basic head in front of the payload. pack and packExpand
 * build the head once, with the CRC flag, the low 32 bits of the current time and the next channel
 * sequence number. They then cache the bytes, and a later call to either method returns that
 * cache.
 */
package com.telrolin.iot.smartsdk.core.pack;

import com.telrolin.iot.smartsdk.core.data.BasicHead;
import com.telrolin.iot.smartsdk.core.log.BKSmartLog;

import java.util.Arrays;

/**
 * 数据包构建基础类
 */
public class TransmissionPacked extends TransmissionConstructor {

    private int sequence = 0;
    private byte[] packData = null;

    /**
     * 数据包构造
     */
    public TransmissionPacked(byte[] payload) {
        this.payload = payload;
    }

    public int getSequence() {
        return sequence;
    }

    /**
     * 数据包打包
     */
    public byte[] pack() {

        // Because of the cache, the sequence number is taken only once, and payload changes after
        // the first call are not seen.
        if (packData != null) {
            return packData;
        }

        // EventFlags 打包
        int flags = TransmissionProfile.FLAGS_CRC;
        //timestamp
        int timestamp = (int) System.currentTimeMillis();
        //sequence
        sequence = getChannelSequence();

        basicHead = new BasicHead(flags, timestamp, sequence);

        byte[] head = basicHead.pack(payload);

        packData = TransmissionConstructor.byteArrayMerge(head, payload);
        return packData;
    }

    public byte[] packExpand() {
        if (packData != null) {
            return packData;
        }

        // EventFlags 打包
        int flags = TransmissionProfile.FLAGS_CRC;
        //timestamp
        int timestamp = (int) System.currentTimeMillis();
        //sequence
        sequence = getChannelSequence();

        this.basicHead = new BasicHead(flags, timestamp, sequence);

        // pad the payload with zeros up to a 200-byte packet
        int payloadLength = 200 - basicHead.headLength();
        // A payload already at or above that size is kept whole and is not cut.
        if (this.payload.length < payloadLength) {
            byte[] newData = new byte[payloadLength];
            System.arraycopy(payload, 0, newData, 0, this.payload.length);
            Arrays.fill(newData, this.payload.length, newData.length, (byte) 0);

            // The padded array replaces the payload field itself, so the head is computed over the
            // padded bytes.
            this.payload = newData;
        }

        byte[] head = basicHead.pack(this.payload);

        packData = TransmissionConstructor.byteArrayMerge(head, payload);

        printD("pack: length " + packData.length);
        printD("pack: data " + Arrays.toString(packData));

        return packData;
    }

    private void printD(String info) {
        BKSmartLog.INSTANCE.d("TransmissionPacked", info);
    }

}
