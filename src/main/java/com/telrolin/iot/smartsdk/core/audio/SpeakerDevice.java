/*
 * Holds the playback settings that PlayerThread reads: sample rate, mono output, 16-bit PCM and
 * the codec number that chooses how each received frame is decoded.
 */
package com.telrolin.iot.smartsdk.core.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class SpeakerDevice {

    private int sampleRate = 8000;

    private int channelConfig = AudioFormat.CHANNEL_OUT_MONO;

    private int playerFormat = AudioFormat.ENCODING_PCM_16BIT;

    private boolean aec = true;

    private int dataPath = 0;
    // 1 = G711A, 3 = G711U, anything else is raw PCM
    private int codecFormat = 1;


    public SpeakerDevice() {
        sampleRate = 8000;
        channelConfig = AudioFormat.CHANNEL_OUT_MONO;
        playerFormat = AudioFormat.ENCODING_PCM_16BIT;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getPlayerFormat() {
        return playerFormat;
    }

    /**
     * Uses AudioRecord's minimum buffer for mono input at this rate and format. PlayerThread
     * passes the result as the AudioTrack buffer size. A negative value means the platform
     * rejected the settings.
     */
    public int getReadBufferSize() {
        return AudioRecord.getMinBufferSize(getSampleRate(), AudioFormat.CHANNEL_IN_MONO, getPlayerFormat());
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public void setAec(boolean aec) {
        this.aec = aec;
    }

    public boolean isAec() {
        return aec;
    }

    public int getDataPath() {
        return dataPath;
    }

    public void setDataPath(int dataPath) {
        this.dataPath = dataPath;
    }

    /**
     * PlayerThread reads this for every frame it decodes, so a change applies from the next frame
     * on.
     */
    public void setCodecFormat(int codecFormat) {
        this.codecFormat = codecFormat;
    }

    public int getCodecFormat() {
        return codecFormat;
    }
}
