/*
 * Parses event packets out of received bytes and represents each one. unpackEvt passes the cache
 * and the new data to the base unpack, which fills a list of packets and returns the bytes still
 * left over. Each packet payload of at least nine bytes is read as an event head followed by a
 * body. Bit 0 of the head flags marks that more events follow, and isComplete reports this. Copies
 * of the raw input are kept only for dump logging.
 */
package com.telrolin.iot.smartsdk.core.pack;

import com.telrolin.iot.smartsdk.core.data.BasicHead;
import com.telrolin.iot.smartsdk.core.data.EventHead;
import com.telrolin.iot.smartsdk.core.log.BKSmartLog;

import java.util.ArrayList;
import java.util.List;

public class EventTransferConst extends TransmissionUnpacked {

    private static final String TAG = "EventTransferConst";

    /**
     * The heartbeat code is 0xFF000000 + 1, which is 0xFF000001.
     */
    public static final int EVT_NOTIFY_FLAGS = 0xFF000000;
    public static final int EVT_NOTIFY_HEARTBEAT = EVT_NOTIFY_FLAGS + 1;

    /**
     * Nine bytes: a 4-byte opcode, a 1-byte status, 2-byte flags and a 2-byte length.
     */
    public static final int EVT_PAK_SIZE = 9;
    public static final int EVT_FLAGS_CONTINUE = 0x1;

    protected byte[] payload = null;
    protected EventHead eventHead;

    private byte[] primaryCache = null;
    private byte[] primaryData = null;

    public EventTransferConst(BasicHead basicHead, EventHead eventHead, byte[] payload) {
        this.basicHead = basicHead;
        this.eventHead = eventHead;
        this.payload = payload;
    }

    public static byte[] unpackEvt(List<EventTransferConst> eventList, byte[] cache, byte[] data) {
        printDetail("unpack");
        List<TransmissionUnpacked> list = new ArrayList<>();
        byte[] remain = unpack(list, cache, data);

        for (int i = 0; i < list.size(); i++) {
            TransmissionUnpacked evtPackage = list.get(i);
            byte[] evtData = evtPackage.getPayload();
            // Shorter payloads cannot hold a head, so they are skipped and produce no event.
            if (evtData.length < EVT_PAK_SIZE) {
                printDetail("Evt size no enough: " + evtData.length);
                continue;
            }

            BasicHead basicHead = evtPackage.getBasicHead();
            // Offsets 0–3 hold the opcode (little-endian), offset 4 the unsigned status, 5–6 the
            // flags and 7–8 the length.
            int opcode = bytes2int(evtData, 0);
            int status = bytes2char(evtData, 4);
            int eventFlags = bytes2short(evtData, 5);
            int length = bytes2short(evtData, 7);

            EventHead eventHead = new EventHead(opcode, status, eventFlags, length);
            printDetail(String.format("opcode: %x, status: %d, length: %d", opcode, status, length));

            byte[] payload = null;
            if (length != 0) {
                // The body is every byte after the nine-byte head, not a slice of the declared
                // length. For example, a 15-byte payload with length 4 gives a 6-byte body.
                payload = reorder(evtData, EVT_PAK_SIZE, evtData.length - EVT_PAK_SIZE);
            }

            // Each event gets its own copy of the whole data argument, not only its own packet.
            EventTransferConst event = new EventTransferConst(basicHead, eventHead, payload);
            // init the primary data
            event.setPrimaryData(data);
            eventList.add(event);
        }

        return remain;
    }

    public int getOpcode() {
        return eventHead.opcode;
    }

    public int getLength() {
        return eventHead.length;
    }

    public int getStatus() {
        return eventHead.status;
    }

    @Override
    public byte[] getPayload() {
        return payload;
    }

    /**
     * Complete when bit 0 of the flags is clear. Flags 0x0001 or 0x0003 mean more events follow,
     * while 0x0000 or 0x0002 mean complete.
     */
    public boolean isComplete() {
        return ((eventHead.eventFlags & EVT_FLAGS_CONTINUE) == 0);
    }

    /**
     * Stores a private copy. Null or empty input becomes a zero-length array, so dump never meets
     * null after this call.
     */
    public void setPrimaryData(byte[] primaryData) {
        if ((primaryData != null) && (0 != primaryData.length)) {
            this.primaryData = new byte[primaryData.length];
            System.arraycopy(primaryData, 0, this.primaryData, 0, primaryData.length);
        } else {
            this.primaryData = new byte[0];
        }
    }

    public void setPrimaryCache(byte[] primaryCache) {
        if ((primaryCache != null) && (0 != primaryCache.length)) {
            this.primaryCache = new byte[primaryCache.length];
            System.arraycopy(primaryCache, 0, this.primaryCache, 0, primaryCache.length);
        } else {
            this.primaryCache = new byte[0];
        }
    }

    /**
     * Logs at most the first 20 bytes of each stored array.
     */
    public void dump() {
        if ((primaryData != null) && (0 != primaryData.length)) {
            printDetail("primaryData:");
            TransmissionProfile.dump(TAG, primaryData, 20);
        } else {
            printDetail("primaryData zero");
        }

        if ((primaryCache != null) && (0 != primaryCache.length)) {
            printDetail("primaryCache:");
            TransmissionProfile.dump(TAG, primaryCache, 20);
        } else {
            printDetail("primaryCache zero");
        }
    }

    private static void printDetail(String info) {
        BKSmartLog.INSTANCE.detail(TAG, info);
    }

}
