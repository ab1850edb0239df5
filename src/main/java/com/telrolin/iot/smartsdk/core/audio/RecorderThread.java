/*
 * Captures microphone audio on its own thread and passes it on. run() checks the record
 * permission, opens an AudioRecord from the MicDevice settings and turns on the platform noise
 * suppressor, echo canceller and gain control for that session. It then loops reading buffers.
 * Each read is reported raw, encoded by the device codec number, reported encoded and handed to
 * the OnDataReceiver. close(), called from another thread, clears the loop flag and stops and
 * releases the recorder. Without the permission, run() returns without recording or notifying
 * anyone.
 */
package com.telrolin.iot.smartsdk.core.audio;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;

import androidx.core.app.ActivityCompat;

import com.telrolin.iot.smartsdk.callback.OnAudioDataCallback;
import com.telrolin.iot.smartsdk.core.callback.OnDataReceiver;
import com.telrolin.iot.smartsdk.core.log.BKSmartLog;
import com.telrolin.iot.smartsdk.core.realtime.G711Code;
import com.telrolin.iot.smartsdk.core.realtime.G711UCode;
import com.telrolin.iot.smartsdk.core.utils.ContextHolder;

import java.util.Arrays;

@SuppressLint("MissingPermission")
public class RecorderThread extends Thread {
    private static final String TAG = "RecorderThread";

    private AudioRecord audioRecord = null;

    /**
     * Starts true so the loop runs as soon as run() begins; only close() clears it.
     */
    private boolean running = true;

    private MicDevice device = null;

    private OnDataReceiver onDataReceiver = null;

    private final OnAudioDataCallback onAudioDataCallback;


    public RecorderThread(MicDevice device, OnDataReceiver onDataReceiver, OnAudioDataCallback onAudioDataCallback) {
        this.device = device;
        this.onDataReceiver = onDataReceiver;
        this.onAudioDataCallback = onAudioDataCallback;
    }


    @Override
    public void run() {
        printD("RecorderThread start");
        try {
            // The same size serves as the recorder's internal buffer and as each read length.
            int recordBufferSize = device.getReadBufferSize();
            // ContextHolder.context must be set before the thread starts.
            if (ActivityCompat.checkSelfPermission(ContextHolder.context, Manifest.permission.RECORD_AUDIO)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, device.getSampleRate(),
                    device.getChannelConfig(), device.getRecordFormat(), recordBufferSize);
            if (audioRecord == null) {
                return;
            }

            // Effects are attached to this recorder's session before recording starts. They run in
            // the order noise suppressor, echo canceller, gain control, and each is skipped when
            // the device lacks it.
            NoiseSuppressorEnable();
            AcousticEchoCancelerEnable();
            automaticGainControlEnable();
            audioRecord.startRecording();
            // Allocated once and reused: a full read passes this very array on, so a callback that
            // keeps it must copy it before the next read overwrites it.
            byte[] buffer = new byte[recordBufferSize];
            while (running) {
                int ret = audioRecord.read(buffer, 0, recordBufferSize);
                // Errors are skipped; a short read forwards only the bytes it read.
                if (ret > 0) {
                    // With a 640-byte buffer, a 320-byte read produces a new 320-byte copy, while
                    // a full 640-byte read passes buffer itself.
                    byte[] data = ret < recordBufferSize ? Arrays.copyOf(buffer, ret) : buffer;
                    printD("theAudio record data timeStamp: " + System.currentTimeMillis()
                            + " Thread.name " + Thread.currentThread().getName());
                    // Per buffer, raw PCM goes to the callback first, then the encoded bytes go to
                    // the callback and then to the receiver.
                    postOriginalData(data);
                    // For a codec other than 1 or 3, encoded is the very same array as data.
                    byte[] encoded = encoder(data);
                    postEncodedData(encoded);
                    if (null != onDataReceiver) {
                        onDataReceiver.onReceive(encoded);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postEncodedData(byte[] data) {
        if (onAudioDataCallback != null) {
            onAudioDataCallback.onAudioUpEncodedStream(data, device.getCodecFormat());
        }
    }

    private void postOriginalData(byte[] buffer) {
        if (onAudioDataCallback != null) {
            onAudioDataCallback.onAudioUpOriginalStream(buffer);
        }
    }

    /**
     * Codec 1 uses G711Code and 3 uses G711UCode; any other value returns the input as is. The
     * codec is read again for each buffer.
     */
    private byte[] encoder(byte[] stream) {
        switch (device.getCodecFormat()) {
            case 1: {
                stream = G711Code.encode(stream);
                break;
            }
            case 3: {
                stream = G711UCode.encode(stream);
                break;
            }
        }
        return stream;
    }


    /**
     * Enables gain control on the recorder session when the device offers it. A listener that logs
     * control changes is added only if the effect reports enabled after setEnabled(true).
     */
    private void automaticGainControlEnable() {
        if (!AutomaticGainControl.isAvailable()) {
            printD("AutomaticGainControl is not available");
            return;
        }
        AutomaticGainControl agc = AutomaticGainControl.create(audioRecord.getAudioSessionId());
        if (agc == null) {
            printD("create AutomaticGainControl fail");
            return;
        }
        agc.setEnabled(true);
        if (agc.getEnabled()) {
            printD("AutomaticGainControl already enabled");
            agc.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                @Override
                public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                    printD("audio ANS " + controlGranted);
                }
            });
        }
    }

    /**
     * Leaves an already enabled suppressor as it is and only adds a logging listener; otherwise it
     * enables it. Nothing is logged when the effect is unavailable.
     */
    private void NoiseSuppressorEnable() {
        if (!NoiseSuppressor.isAvailable()) {
            return;
        }
        NoiseSuppressor ns = NoiseSuppressor.create(audioRecord.getAudioSessionId());
        if (ns == null) {
            printD("create NoiseSuppressor fail");
            return;
        } else {
            if (ns.getEnabled()) {
                printD("NoiseSuppressor already enabled");
                ns.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                    @Override
                    public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                        printD("audio ANS " + controlGranted);
                    }
                });
                return;
            } else {
                printD("NoiseSuppressor enable");
                ns.setEnabled(true);
            }
        }
    }


    /**
     * Follows the noise-suppressor pattern: enables the canceller if it is off, otherwise adds a
     * listener that logs control changes.
     */
    public void AcousticEchoCancelerEnable() {
        if (!AcousticEchoCanceler.isAvailable()) {
            return;
        }
        AcousticEchoCanceler aec = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
        if (aec == null) {
            printD("AcousticEchoCanceler was null");
            return;
        }
        if (aec.getEnabled()) {
            printD("audio AcousticEchoCanceler already enabled");
            aec.setControlStatusListener(new AudioEffect.OnControlStatusChangeListener() {
                @Override
                public void onControlStatusChange(AudioEffect effect, boolean controlGranted) {
                    printD("audio AEC " + controlGranted);
                }
            });
            return;
        } else {
            printD("AcousticEchoCanceler enable");
            aec.setEnabled(true);
        }
    }

    /**
     * Runs on the caller's thread. The flag ends the loop after the current read, and the recorder
     * is stopped and released here. The field is nulled so a second close() skips the release.
     */
    public void close() {
        printD("close");
        this.running = false;
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void printD(String msg) {
        BKSmartLog.INSTANCE.d(TAG, msg);
    }

}
