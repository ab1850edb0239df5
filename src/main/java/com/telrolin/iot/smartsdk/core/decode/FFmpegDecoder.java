/*
 * Decodes encoded image frames into Bitmaps through a native decoder that is reached by a long
 * handle. Call setOptions before createDecoder, because createDecoder builds the decoder from the
 * options' frame format. decode then passes each frame's data and sequence to native code, and
 * destroyDecoder frees the decoder. All three steps run under a lock that the caller supplies.
 * Long.MIN_VALUE in the handle means no decoder exists. After each create, a first-frame check may
 * stand before decoding.
 */
package com.telrolin.iot.smartsdk.core.decode;

import android.graphics.Bitmap;

import com.telrolin.iot.smartsdk.core.log.BKSmartLog;
import com.telrolin.iot.smartsdk.core.video.ImageFrame;
import com.telrolin.iot.smartsdk.options.BkSmartCameraVideoOptions;
import com.telrolin.iot.smartsdk.options.ImageEncodingProtocolType;

import java.util.concurrent.locks.ReentrantLock;

public class FFmpegDecoder {

    static {
        // The native create, decode and destroy methods come from this library, which loads when
        // the class is first used.
        System.loadLibrary("bk_iot_lib");
    }

    private static final String TAG = FFmpegDecoder.class.getSimpleName();

    private BkSmartCameraVideoOptions options;

    /**
     * Long.MIN_VALUE marks "no decoder": it is set again on destroy and tested by every entry
     * point.
     */
    private long decoderHandle = Long.MIN_VALUE;

    /**
     * Because the lock comes from the constructor, these calls are serialized with any other code
     * that holds the same lock instance.
     */
    private final ReentrantLock lock;

    //是否等待检测第一阵图像帧
    private boolean first = true;

    public FFmpegDecoder(ReentrantLock lock) {
        this.lock = lock;
    }

    public void setOptions(BkSmartCameraVideoOptions options) {
        this.options = options;
    }

    /**
     * Does nothing without options or when a handle already exists, so a repeated call keeps the
     * current decoder. Each early return releases the lock by hand before leaving.
     */
    public void createDecoder() {
        try {

            lock.lock();

            if (this.options == null) {
                printD("options为空，无法创建");
                lock.unlock();
                return;
            }

            if (decoderHandle != Long.MIN_VALUE) {
                printD("已经存在解码器，不再创建");
                lock.unlock();
                return;
            }

            // Re-arms the first-frame check, so every newly created decoder checks its first frame
            // again.
            this.first = true;

            decoderHandle = this.create(options.getFrameFormat());
            printD("createDecoder: " + decoderHandle);

            lock.unlock();
        } catch (Exception e) {
            printE(e.getMessage());
        }
    }

    public void destroyDecoder() {
        try {

            lock.lock();

            printD("destroyDecoder invoke native destroy Thread id " + Thread.currentThread().getId());

            if (decoderHandle == Long.MIN_VALUE) {
                printD("destroyDecoder 无解码器,返回");
                lock.unlock();
                return;
            }

            // The handle is reset right after the native destroy, so a second destroyDecoder call
            // finds no decoder and returns.
            destroy(decoderHandle);
            decoderHandle = Long.MIN_VALUE;
            printD("destroyDecoder holdCount " + lock.getHoldCount());

            lock.unlock();
        } catch (Exception e) {
            // The lock is released if it is still locked, and a failure there is only logged.
            try {
                if (lock.isLocked()) {
                    lock.unlock();
                }
            } catch (Exception lockException) {
                printE(lockException.getMessage());
            }
            printE(e.getMessage());
        }
    }

    /**
     * Returns null when there is no decoder, when a first Telrolin-protocol frame fails the check, or
     * when an exception is caught.
     */
    public Bitmap decode(ImageFrame imageFrame) {
        try {
            lock.lock();

            if (decoderHandle == Long.MIN_VALUE) {
                printD("decode 无解码器，返回");
                lock.unlock();
                return null;
            }

            //验证第一阵IFrame 的合法性
            if (first && isTelrolinImageEncodingProtocolType()) {
                // A rejected frame leaves first set, so the following frames are checked in turn
                // until one passes.
                if (!isLegalIFrame(imageFrame)) {
                    lock.unlock();
                    return null;
                }
                first = false;
            }

            // The native decode receives the handle, the raw frame bytes, the frame sequence and
            // whether detailed logging is on.
            Bitmap decodeResult = decode(decoderHandle, imageFrame.getFrameData(), imageFrame.getSequence(), BKSmartLog.INSTANCE.getEnableDetail());
            lock.unlock();

            return decodeResult;
        } catch (Exception e) {
            try {
                if (lock.isLocked()) {
                    lock.unlock();
                }
            } catch (Exception lockException) {
                e.printStackTrace();
            }
            printE(e.getMessage());
            return null;
        }
    }

    /**
     * Null options count as a match, so the first-frame check also runs before setOptions is
     * called.
     */
    private boolean isTelrolinImageEncodingProtocolType() {
        //默认为beken
        return options == null || options.getImageEncodingProtocolType() == ImageEncodingProtocolType.TELROLIN;
    }

    /**
     * 是否为合法IFrame
     */
    private boolean isLegalIFrame(ImageFrame imageFrame) {

        printD("isLegalIFrame invoke");

        if (imageFrame == null) {
            printD("isLegalIFrame imageFrame is null ret false");
            return false;
        }

        byte[] frameData = imageFrame.getFrameData();
        // Index 4 must exist. A frame of 4 bytes or fewer, or with null data, fails.
        if (frameData == null || frameData.length < 5) {
            printD("isLegalIFrame false frameData length " + (frameData == null ? 0 : frameData.length));
            return false;
        }

        // Only byte index 4 is tested. For example, bytes 00 00 00 01 67 pass, and 00 00 00 01 41
        // fail.
        boolean ret = (frameData[4] == (byte) 0x67);
        printD("isLegalIFrame length " + frameData.length + " frameData[4] => " + frameData[4] + " ret => " + ret);

        return ret;
    }

    private void printD(String msg) {
        BKSmartLog.INSTANCE.e(TAG, msg);
    }

    private void printE(String msg) {
        BKSmartLog.INSTANCE.e(TAG, msg);
    }

    //相机解码日志打印
    private static void printDFromNative(String msg) {
        BKSmartLog.INSTANCE.d("Decoder_FromNative", msg);
    }

    private static void printDetailFromNative(String msg) {
        BKSmartLog.INSTANCE.detail("Decoder_FromNative", msg);
    }

    private native long create(int type);

    private native Bitmap decode(long handle, byte[] data, int seq, boolean detailLog);

    private native void destroy(long handle);

}
