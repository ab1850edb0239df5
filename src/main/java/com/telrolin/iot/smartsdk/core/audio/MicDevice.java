/*
 * Holds the capture settings that RecorderThread reads: sample rate, mono input, 16-bit PCM and
 * the codec number that chooses how each recorded buffer is encoded.
 */
package com.telrolin.iot.smartsdk.core.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;

public class MicDevice {

    private int sampleRate = 8000;

    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;

    private int recordFormat = AudioFormat.ENCODING_PCM_16BIT;

    // 1 = G711A, 3 = G711U, anything else is raw PCM
    private int codecFormat = 1;

    /**
     * Only the rate changes here; every other field keeps its initializer value.
     */
    public MicDevice(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public MicDevice() {
        sampleRate = 8000;
        channelConfig = AudioFormat.CHANNEL_IN_MONO;
        recordFormat = AudioFormat.ENCODING_PCM_16BIT;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    public int getChannelConfig() {
        return channelConfig;
    }

    public int getRecordFormat() {
        return recordFormat;
    }


    /**
     * Asks AudioRecord for its minimum buffer in bytes for mono 16-bit input at this rate. An
     * unsupported rate yields a negative error code. RecorderThread uses the result both as the
     * recorder buffer and as the size of each read.
     */
    public int getReadBufferSize() {
        return AudioRecord.getMinBufferSize(getSampleRate(), AudioFormat.CHANNEL_IN_MONO, getRecordFormat());
    }

    public int getCodecFormat() {
        return codecFormat;
    }

    /**
     * RecorderThread reads this for every buffer, so a change takes effect on the next read.
     */
    public void setCodecFormat(int codecFormat) {
        this.codecFormat = codecFormat;
    }
}
