/*
 * Builds a command packet from an opcode, a type and an optional payload, and collects the event
 * replies to it. Received events go through addEvt. The first complete one wakes a thread blocked
 * in waitEvt and fires the OnEventReceiver callback. Callers then read the outcome through
 * getEventStatus or getEvent. Both startTimeout variants run a Timer whose task calls the
 * OnTimeout callback once, if one is set, and then cancels the timer.
 */
package com.telrolin.iot.smartsdk.core.pack;

import com.telrolin.iot.smartsdk.core.callback.OnEventReceiver;
import com.telrolin.iot.smartsdk.core.callback.OnTimeout;
import com.telrolin.iot.smartsdk.core.data.EventHead;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class CommandTransferConst extends TransmissionPacked {

    private static final String TAG = "CommandTransferConst";

    public static final int OP_INVALID = -1;
    public static final int OP_SET_SERVICE_TYPE = 1;
    public static final int OP_SET_KEEP_ALIVE = 2;
    public static final int OP_GET_SUPPORTED_CAMERA_DEVICES = 3;
    public static final int OP_GET_SUPPORTED_LCD_DEVICES = 4;
    public static final int OP_GET_SUPPORTED_MIC_DEVICES = 5;
    public static final int OP_GET_SUPPORTED_SPEAKER_DEVICES = 6;
    public static final int OP_SET_CAMERA_TURN_ON = 7;
    public static final int OP_SET_CAMERA_TURN_OFF = 8;
    public static final int OP_GET_CAMERA_STATUS = 9;
    public static final int OP_SET_AUDIO_TURN_ON = 10;
    public static final int OP_SET_AUDIO_TURN_OFF = 11;
    public static final int OP_GET_AUDIO_STATUS = 12;
    public static final int OP_SET_DISPLAY_TURN_ON = 13;
    public static final int OP_SET_DISPLAY_TURN_OFF = 14;
    public static final int OP_GET_DISPLAY_STATUS = 15;
                public static final int OP_SET_ACOUSTICS = 16;
    public static final int OP_PING = 100;

    private final List<EventTransferConst> evtList = new ArrayList<>();
    private int opcode = OP_INVALID;

    private final Object lock = new Object();
    /**
     * isNotified records a notify that comes before waitEvt, so that a late waiter does not block
     * for the full timeout.
     */
    private boolean isWait = false;
    private boolean isNotified = false;

    private OnEventReceiver onEventReceiver = null;

    private Timer timeout = null;
    private TimeoutTask timeoutTask = null;
    private OnTimeout onTimeout = null;

    /**
     * The base constructor gets null, and the payload field is then replaced by the built command
     * body.
     */
    public CommandTransferConst(int opcode, int type, byte[] payload) {
        super(null);
        this.opcode = opcode;
        this.payload = build(opcode, type, payload);
    }

    public CommandTransferConst(int opcode) {
        super(null);
        this.opcode = opcode;
        this.payload = build(opcode, 0, null);
    }

    /**
     * The layout is a 4-byte opcode, a 4-byte type, a 2-byte payload length and then the payload,
     * all little-endian. For example, opcode 7 with no payload gives 10 bytes: 07 00 00 00 00 00
     * 00 00 00 00. A 3-byte payload adds the length 03 00 and the 3 bytes, for 13 bytes.
     */
    private byte[] build(int opcode, int type, byte[] payload) {
        byte[] opHead = byteArrayMerge(int2bytes(opcode), int2bytes(type));
        if (payload == null || payload.length == 0) {
            opHead = byteArrayMerge(opHead, short2bytes(0));
        } else {
            opHead = byteArrayMerge(opHead, short2bytes(payload.length));
            opHead = byteArrayMerge(opHead, payload);
        }
        return opHead;
    }

    @Override
    public byte[] pack() {
        return super.pack();
    }

    @Override
    public byte[] packExpand() {
        return super.packExpand();
    }

    public int getOpcode() {
        return opcode;
    }

    /**
     * Every event is kept, but only one whose continue flag is clear wakes the waiter and calls
     * the callback.
     */
    public void addEvt(EventTransferConst evtTransfer) {
        evtList.add(evtTransfer);
        if (evtTransfer.isComplete()) {
            notifyEvt();
            if (onEventReceiver != null) {
                onEventReceiver.onComplete(this);
            }
        }
    }

    public void setOnEventComplete(OnEventReceiver onEventReceiver) {
        this.onEventReceiver = onEventReceiver;
    }

    public List<EventTransferConst> getEvtList() {
        return evtList;
    }

    /**
     * Waits on the inner lock for at most timeout milliseconds; zero means no limit. Returns at
     * once when the completing event has already come. An interrupt clears isWait and is rethrown.
     */
    public void waitEvt(int timeout) throws InterruptedException {
        isWait = true;
        try {
            synchronized (lock) {
                if (!isNotified) {
                    lock.wait(timeout);
                }
            }
        } catch (InterruptedException e) {
            isWait = false;
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * isNotified stays set, so any later waitEvt returns at once. notify is sent only when a
     * waiter has announced itself.
     */
    public void notifyEvt() {
        synchronized (lock) {
            isNotified = true;
            if (isWait) {
                lock.notify();
            }
        }
    }

    /**
     * With no events the result is STATUS_NULL, and with more than one it is STATUS_UNKNOWN. Only
     * a single event yields a real status.
     */
    public int getEventStatus() {
        if (evtList.size() == 0) {
            return EventHead.STATUS_NULL;
        } else if (evtList.size() > 1) {
            return EventHead.STATUS_UNKNOWN;
        } else {
            return evtList.get(0).getStatus();
        }
    }

    /**
     * Returns the first complete event. If none is complete it returns the last event, and on an
     * empty list it returns null.
     */
    public EventTransferConst getEvent() {
        EventTransferConst ret = null;
        for (int i = 0; i < evtList.size(); i++) {
            ret = evtList.get(i);
            if (ret.isComplete()) {
                break;
            }
        }
        return ret;
    }

    /**
     * Runs at once and then every 15 seconds without setting a callback. The task acts only if
     * onTimeout was set earlier.
     */
    public void startTimeout() {
        timeout = new Timer();
        timeoutTask = new TimeoutTask();
        try {
            timeout.schedule(timeoutTask, 0, 15000);
        } catch (Exception e) {
        }
    }

    /**
     * A second call finds the timer null and does nothing. The method is synchronized because the
     * timer thread also calls it.
     */
    public synchronized void cancelTimeout() {
        if (timeout != null) {
            timeout.cancel();
            timeout = null;
        }
    }

    /**
     * The first run comes after 10 seconds. The task cancels the timer after calling back, so the
     * callback fires once.
     */
    public void startTimeout(OnTimeout onTimeout) {
        timeout = new Timer();
        timeoutTask = new TimeoutTask();
        this.onTimeout = onTimeout;
        try {
            timeout.schedule(timeoutTask, 10000, 10000);
        } catch (Exception e) {
        }
    }

    private class TimeoutTask extends TimerTask {
        @Override
        public void run() {
            if (onTimeout != null) {
                onTimeout.onTimeout();
                // Cancelling from inside the task stops any further periods. The timer field
                // becomes null, so a later startTimeout needs a new Timer.
                cancelTimeout();
            }
        }
    }
}
