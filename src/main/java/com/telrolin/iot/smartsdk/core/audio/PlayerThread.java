/*
 * Plays a downlink audio stream. Callers push encoded frames through write() into a bounded queue.
 * The thread's run() switches output to the loudspeaker and opens a streaming AudioTrack, retrying
 * if that fails. It then takes each frame, reports it undecoded, decodes it by the SpeakerDevice
 * codec number, reports the decoded bytes and writes them to the track. close() clears the loop
 * flag and interrupts the thread, which leaves the blocking take() and releases the track.
 */
package com.telrolin.iot.smartsdk.core.audio;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

import com.telrolin.iot.smartsdk.callback.OnAudioDataCallback;
import com.telrolin.iot.smartsdk.core.log.BKSmartLog;
import com.telrolin.iot.smartsdk.core.realtime.G711Code;
import com.telrolin.iot.smartsdk.core.realtime.G711UCode;
import com.telrolin.iot.smartsdk.core.utils.ContextHolder;

import java.util.concurrent.ArrayBlockingQueue;

public class PlayerThread extends Thread {
    private static final String TAG = "PlayerThread";
    private final SpeakerDevice device;
    private AudioTrack audioTrack;
    private boolean running = false;
    /**
     * Holds at most 5000 frames; write() drops a frame rather than block when the queue is full,
     * and offering null throws NullPointerException.
     */
    private final ArrayBlockingQueue<byte[]> writeQueue = new ArrayBlockingQueue<>(5000);

    private final OnAudioDataCallback onAudioDataCallback;

    public PlayerThread(SpeakerDevice device, OnAudioDataCallback onAudioDataCallback) {
        this.device = device;
        this.onAudioDataCallback = onAudioDataCallback;
    }


    @Override
    public void run() {
        printD("PlayerThread start");
        int readBufferSize;
        running = true;

        enableSpeaker(true);
        // This minimum is passed below as the AudioTrack buffer size.
        readBufferSize = device.getReadBufferSize();
        // A failure while count is 1 through 10 sleeps 200 ms and tries again, so there are at
        // most 11 attempts and about 2 s of waiting before run() gives up without playing.
        int count = 1;
        // retry creating the track up to 10 times
        while (true) {
            try {
                audioTrack = new AudioTrack(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .build(), new AudioFormat.Builder()
                        .setSampleRate(device.getSampleRate())
                        .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(device.getChannelConfig())
                        .build(), readBufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
                audioTrack.play();
            } catch (Exception e) {
                printD(e.getMessage());
                if (audioTrack != null) {
                    audioTrack.release();
                }
                try {
                    if (count <= 10) {
                        count++;
                        Thread.sleep(200);
                    } else {
                        break;
                    }
                } catch (InterruptedException e1) {
                    // An interrupt during the wait (close()) ends the retries.
                    printD(e1.getMessage());
                    // Restores the interrupt flag that the interrupted sleep cleared.
                    interrupt();
                    break;
                }

                continue;
            }
            // Returns only when the loop ends or a take or write throws; the track is then
            // released and run() exits.
            playInner();
            audioTrack.release();
            break;
        }
    }

    private void playInner() {
        try {
            while (running) {
                // take() blocks until a frame arrives; close() interrupts it.
                byte[] buffer = writeQueue.take();
                // Only an empty array can get here, since the queue never holds null.
                if (null == buffer || buffer.length == 0) {
                    printD("null data");
                    continue;
                }
                // The undecoded frame is reported first. decoder() may return a new array, and
                // that array is both reported and played.
                postEncodedData(buffer);
                buffer = decoder(buffer);
                postDecodedData(buffer);
                printDetail("playInner: " + buffer.length);
                audioTrack.write(buffer, 0, buffer.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void postDecodedData(byte[] buffer) {
        if (onAudioDataCallback != null) {
            onAudioDataCallback.onAudioDownDecodedStream(buffer);
        }
    }

    private void postEncodedData(byte[] buffer) {
        if (onAudioDataCallback != null) {
            onAudioDataCallback.onAudioDownUnpackedStream(buffer, device.getCodecFormat());
        }
    }

    /**
     * Codec 1 goes through G711Code and 3 through G711UCode; any other value returns the input
     * array unchanged. The codec is read on every call, so changing it on the SpeakerDevice
     * affects the next frame.
     */
    public byte[] decoder(byte[] stream) {
        switch (device.getCodecFormat()) {
            case 1: {
                stream = G711Code.decode(stream);
                break;
            }
            case 3: {
                stream = G711UCode.decode(stream);
                break;
            }
        }
        return stream;
    }


    /**
     * Callable from any thread: offer() returns at once, so a full queue loses this frame and only
     * logs an error.
     */
    public void write(byte[] out) {
        if (!writeQueue.offer(out)) {
            printE("Queue buffer full");
        }
    }

    /**
     * Enabling turns the loudspeaker on, enters communication mode and sets the voice-call stream
     * to its maximum volume. Disabling turns the speakerphone off and returns to the normal mode on
     * API 11 and up.
     */
    public void enableSpeaker(boolean enabled) {
        // ContextHolder.context must be set before this runs.
        AudioManager audioManager = (AudioManager) ContextHolder.context.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager == null) {
            printE("GET audio manager failed");
            return;
        }

        audioManager.setSpeakerphoneOn(enabled);
        if (enabled) {
            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            int volume = audioManager.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
            audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, volume, 0);
        } else {
            // Below API 11 the else branch puts the mode into MODE_IN_CALL instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                audioManager.setMode(AudioManager.MODE_NORMAL);
            } else {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }
        }
    }

    /**
     * Clears the loop flag and speaker routing and wakes the thread, which then releases the
     * AudioTrack.
     */
    public void close() {
        try {
            printD("close");
            // Clearing the flag before interrupting keeps the loop from taking another frame once
            // it wakes. The interrupt also cuts short a retry sleep in run(). The speaker routing
            // is undone on the caller's thread.
            this.running = false;
            interrupt();
            enableSpeaker(false);

        } catch (Exception e) {
            printE(e.getMessage());
        }
    }

    private void printE(String msg) {
        BKSmartLog.INSTANCE.e(TAG, msg);
    }

    private void printDetail(String msg) {
        BKSmartLog.INSTANCE.detail(TAG, msg);
    }


    private void printD(String msg) {
        BKSmartLog.INSTANCE.d(TAG, msg);
    }
}
