/*
 * Decodes one image-channel payload at construction into frame id, packet index, last flag and
 * frame bytes. It keeps the BasicHead of the packet that carried it. ImageFrame.decode takes these
 * packets in order to rebuild a frame.
 */
package com.telrolin.iot.smartsdk.core.video;

import com.telrolin.iot.smartsdk.core.data.BasicHead;
import com.telrolin.iot.smartsdk.core.pack.TransmissionConstructor;

/**
 * One image channel payload: bytes 0-1 frame id, byte 2 index of the packet in the frame from 1,
 * byte 3 set to 1 on the frame's last packet, then the frame bytes.
 */
public class CameraFramePacket {

    public static final int HEAD_SIZE = 4;

    private final int id;
    private final int count;
    private final boolean last;
    private final byte[] data;
    private final BasicHead head;

    public CameraFramePacket(byte[] payload, BasicHead head) {
        this.head = head;
        // The header fields are read with TransmissionConstructor's helpers, so their byte order
        // follows those helpers.
        this.id = TransmissionConstructor.bytes2short(payload, 0);
        this.count = TransmissionConstructor.bytes2char(payload, 2);
        this.last = TransmissionConstructor.bytes2char(payload, 3) == 1;
        // Everything after the four header bytes is frame data.
        byte[] frame = TransmissionConstructor.reorder(payload, HEAD_SIZE, payload.length - HEAD_SIZE);
        // data is never null, even when reorder returns null.
        this.data = frame == null ? new byte[0] : frame;
    }

    public int getId() {
        return id;
    }

    public int getCount() {
        return count;
    }

    public boolean isLast() {
        return last;
    }

    public byte[] getData() {
        return data;
    }

    public BasicHead getHead() {
        return head;
    }
}
