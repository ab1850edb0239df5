/*
 * Collects per-frame debug values (sequence, fps, network label, send and receive delays) through
 * setters and formats them as two lines of text in toString; the int overloads store their numbers
 * as strings.
 */
package com.telrolin.iot.smartsdk.core.data;

public class FrameDebugInfo {
    String sequence     = "0";
    String fps          = "0";
    String network      = "";
    int txDelay         = 0;
    long rxDelay        = 0;

    public void setSequence(String frameSequence) {
        this.sequence = frameSequence;
    }

    public void setSequence(int frameSequence) {
        this.sequence = frameSequence + "";
    }

    public void setFps(String fps) {
        this.fps = fps;
    }

    public void setFps(int fps) {
        this.fps = fps + "";
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setTxDelay(int txDelay) {
        this.txDelay = txDelay;
    }

    public void setRxDelay(long rxDelay) {
        this.rxDelay = rxDelay;
    }

    @Override
    public String toString() {
        String ret = "";

        // rxDelay is narrowed to int before the subtraction, and a negative result is shown as 0:
        // rxDelay 120 with txDelay 150 gives -30, printed as delay: 0.
        int delay = (int)rxDelay - txDelay;
        delay = delay < 0 ? 0 : delay;

        ret += network;
        ret += ", sequence: " + sequence;
        ret += ", fps: " + fps;
        ret += ", txDelay: " + txDelay + "\n";
        ret += "rxDelay: " + rxDelay + ", delay: " + delay;
        return ret;
    }
}
