/*
 * Rebuilds one image frame from CameraFramePacket objects fed in order, appending each accepted
 * packet's data. decode reports whether the frame is complete, partial or broken. Nothing here
 * resets sequence or lastCount, so one instance serves one frame; after COMPLETE, a packet of a
 * new frame id returns BROKEN.
 */
package com.telrolin.iot.smartsdk.core.video;

import java.io.ByteArrayOutputStream;

/**
 * Joins the packets of one image frame.
 */
public class ImageFrame {

    public static final int COMPLETE = 0;
    public static final int BROKEN = 1;
    public static final int PARTIAL = 2;

    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();
    /**
     * -1 until the first packet is accepted, then that packet's frame id.
     */
    private int sequence = -1;
    /**
     * Index of the last accepted packet; 0 means none yet, so the first packet must carry index 1.
     */
    private int lastCount = 0;

    /**
     * Returns COMPLETE when the last packet completes the frame with no gap, BROKEN when an index
     * is skipped or another frame id arrives first, and PARTIAL while packets are missing.
     */
    public int decode(CameraFramePacket packet) {
        // A packet with another frame id is refused only once some packet has been accepted.
        if (lastCount > 0 && packet.getId() != sequence) {
            return BROKEN;
        }
        // Example: after index 1, index 3 returns BROKEN and index 2 is accepted. A BROKEN packet
        // changes no state.
        if (packet.getCount() != lastCount + 1) {
            return BROKEN;
        }
        sequence = packet.getId();
        lastCount = packet.getCount();
        frame.write(packet.getData(), 0, packet.getData().length);
        return packet.isLast() ? COMPLETE : PARTIAL;
    }

    public int getSequence() {
        return sequence;
    }

    public byte[] getFrameData() {
        // null when no bytes were written, which includes accepted packets that had empty data.
        return frame.size() == 0 ? null : frame.toByteArray();
    }
}
