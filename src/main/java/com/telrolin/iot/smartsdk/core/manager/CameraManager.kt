/*
 * Runs one camera stream over the shared protocol channel. Opening creates the decoder and
 * registers for state and frame callbacks, but the turn-on command is sent only when the channel
 * reports state 2. Incoming chunks are put together by an ImageFrame, and each complete frame goes
 * raw to the camera callback. The frame is then decoded with BitmapFactory for MJPEG, or with the
 * FFmpeg decoder on a dedicated handler thread for other formats. Decoded bitmaps pass through the
 * FilterManager, whose results reach the callback on a single-threaded IO coroutine scope. Without
 * stored options the turn-on command is never sent and closeCamera returns false.
 */
package com.telrolin.iot.smartsdk.core.manager

import android.graphics.BitmapFactory
import android.os.Handler
import android.os.HandlerThread
import com.telrolin.iot.smartsdk.Code
import com.telrolin.iot.smartsdk.core.callback.OnStateChanged
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver
import com.telrolin.iot.smartsdk.core.data.BasicHead
import com.telrolin.iot.smartsdk.core.data.EventHead
import com.telrolin.iot.smartsdk.core.decode.FFmpegDecoder
import com.telrolin.iot.smartsdk.core.gpuimage.manager.FilterManager
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.core.utils.RecordVideoTime
import com.telrolin.iot.smartsdk.core.video.CameraFramePacket
import com.telrolin.iot.smartsdk.core.video.ImageFrame
import com.telrolin.iot.smartsdk.options.BkSmartCameraVideoOptions
import com.telrolin.iot.smartsdk.options.CameraFormat
import com.telrolin.iot.smartsdk.options.CameraResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.util.concurrent.locks.ReentrantLock

internal class CameraManager {

    /**
     * Frame currently being assembled from chunks; it is replaced by a fresh instance after every
     * complete or broken frame, so partial data never carries over into the next frame.
     */
    private var imageFrame: ImageFrame = ImageFrame()
    private val decodeLock = ReentrantLock()
    /**
     * The lock is only handed to the decoder; this class never takes it itself.
     */
    private val decoder = FFmpegDecoder(decodeLock)
    private var bkSmartCameraVideoOptions: BkSmartCameraVideoOptions? = null
    private var enableNoiseReduction: Boolean = false
    /**
     * limitedParallelism(1) keeps filtered-frame callbacks from running concurrently with each
     * other; once clear() cancels this scope, later launches do not run.
     */
    private var scope = CoroutineScope(Dispatchers.IO.limitedParallelism(1))
    private val filterManager = FilterManager(object : FilterManager.OnFilterReceiver {
        override fun onBitmapReceive(bitmapPacked: FilterManager.BitmapPacked) {
            printDetail("onBitmapReceive  bitmapPacked $bitmapPacked ")
            RecordVideoTime.recordFilterEndTime(bitmapPacked.sequence)
            // Moves delivery off the filter's callback thread onto the single-threaded scope.
            scope.launch {
                onReceiveFrame(bitmapPacked)
            }
        }
    })

    /**
     * Started at construction, but decode work can only be posted after openCamera creates the
     * handler; until then handler is null and H264/H265 frames are dropped.
     */
    private val handlerThread = HandlerThread("CameraManager_Decoder").apply {
        start()
    }
    private var handler: Handler? = null

    private val onStateChanged = OnStateChanged { newState, reason ->
        printD("newState $newState  reason $reason")
        when (newState) {
            // Only state 2 triggers the real turn-on command; every other state is ignored.
            2 -> {
                realOpenCamera()
            }

            else -> {}
        }
    }

    /**
     * Each unpacked transmission is fed chunk by chunk into frame assembly.
     */
    private val onTransmissionReceiver = OnTransmissionReceiver { unpacked ->
        payloadData(unpacked.payload, unpacked.basicHead)
    }


    fun setOptions(bkSmartCameraVideoOptions: BkSmartCameraVideoOptions) {
        printD("setOptions $bkSmartCameraVideoOptions")
        this.bkSmartCameraVideoOptions = bkSmartCameraVideoOptions
        // The decoder keeps its own copy of the options, so it must be updated here too.
        decoder.setOptions(bkSmartCameraVideoOptions)
    }

    /**
     * Returns false without side effects when no channel is set; the handler and decoder are
     * prepared before registering, so frames that arrive right after registration find both ready.
     */
    fun openCamera(): Boolean {
        printD("openCamera camera options $bkSmartCameraVideoOptions")
        if (!checkChannel()) {
            return false
        }
        handler = Handler(handlerThread.looper)
        openMediaCode()
        Channel.channel?.registerCameraChannel(onStateChanged, onTransmissionReceiver)
        return true
    }

    /**
     * Returns true once the turn-off command is queued; the actual outcome arrives later through
     * the preview callbacks.
     */
    fun closeCamera(): Boolean {
        if (!checkChannel()) {
            return false
        }

        printD("closeCamera $bkSmartCameraVideoOptions")
        val cameraId = this.bkSmartCameraVideoOptions?.cameraId ?: return false

        // Drops queued decode tasks before the decoder is destroyed.
        handler?.removeCallbacksAndMessages(null)

        closeMediaCode()

        val cmd = CommandTransferConst(CommandTransferConst.OP_SET_CAMERA_TURN_OFF, cameraId, null)
        cmd.setOnEventComplete {
            printD("close ")
            // STATUS_ALREADY counts as a successful close; any other non-OK status reports
            // CLOSE_VIDEO_FAILED.
            if (it.eventStatus != EventHead.STATUS_OK) {
                if (it.eventStatus == EventHead.STATUS_ALREADY) {
                    printE("close fail already")
                    onCloseVideoPreviewSuccess()
                } else {
                    printE("close failed,error:${it.eventStatus}")
                    onCloseVideoPreviewFail()
                }
            } else {
                printE("close success")
                onCloseVideoPreviewSuccess()
            }

            // Deregisters whatever the command status was, so no further frames are delivered.
            Channel.channel?.deregisterCameraChannel()
        }
        Channel.channel?.cmdChannelSend(cmd)

        return true
    }

    fun enableNoiseReduction(enable: Boolean) {
        printD("enableNoiseReduction")
        this.enableNoiseReduction = enable
    }

    /**
     * Neither the scope nor the handler thread is recreated anywhere in this class.
     */
    fun clear() {
        printD("cancel")
        scope.cancel()
        handlerThread.quitSafely()
    }

    private fun openMediaCode() {
        printD("openMediaCode")
        decoder.createDecoder()
    }

    private fun closeMediaCode() {
        printD("closeMediaCode")
        decoder.destroyDecoder()
    }

    private fun realOpenCamera() {
        printD("realOpenCamera")
        // With no options, nothing is sent and no callback fires.
        val cmd = buildParam() ?: return
        printD(" realOpenCamera cmd $cmd")
        cmd.setOnEventComplete {
            printD("realOpenCamera cmd  response ")
            if (it.eventStatus != EventHead.STATUS_OK) {
                // An already-open camera is reported as a successful open.
                if (it.eventStatus == EventHead.STATUS_ALREADY) {
                    printE("open failed, already")
                    onOpenVideoPreviewSuccess()
                } else {
                    printE("open failed, error: ${it.eventStatus}")
                    onOpenVideoPreviewFail()
                }
            } else {
                printD("open success")
                onOpenVideoPreviewSuccess()
            }
        }
        Channel.channel?.cmdChannelSend(cmd)
    }

    private fun checkChannel(): Boolean {
        return Channel.channel != null
    }

    /**
     * Packs eight option values as shorts into a 16-byte payload at offsets 0, 2, … 14; for
     * example, width sits in bytes 0–1 and secondHeight in bytes 14–15. cameraId travels in the
     * command itself rather than in the payload. Any exception yields null.
     */
    private fun buildParam(): CommandTransferConst? {
        try {
            val cameraOptions = bkSmartCameraVideoOptions ?: return null
            val payload = ByteArray(16)
            val width = cameraOptions.width
            val height = cameraOptions.height
            val format = cameraOptions.frameFormat
            val protocolVersion = cameraOptions.protocolVersion
            val cameraId = cameraOptions.cameraId
            val rotate = cameraOptions.rotate
            val stream = cameraOptions.stream
            val secondWidth = cameraOptions.secondWidth
            val secondHeight = cameraOptions.secondHeight

            CommandTransferConst.encodeShort(width, payload, 0)
            CommandTransferConst.encodeShort(height, payload, 2)
            CommandTransferConst.encodeShort(format, payload, 4)
            CommandTransferConst.encodeShort(protocolVersion, payload, 6)
            CommandTransferConst.encodeShort(rotate, payload, 8)
            CommandTransferConst.encodeShort(stream, payload, 10)
            CommandTransferConst.encodeShort(secondWidth, payload, 12)
            CommandTransferConst.encodeShort(secondHeight, payload, 14)

            printD("camera open config ${payload.contentToString()}")

            return CommandTransferConst(
                CommandTransferConst.OP_SET_CAMERA_TURN_ON,
                cameraId,
                payload
            )
        } catch (e: Throwable) {
            return null
        }
    }

    /**
     * Feeds one chunk into the current frame. Results other than COMPLETE or BROKEN mean the frame
     * is still incomplete, so the chunk simply stays accumulated.
     */
    private fun payloadData(data: ByteArray, head: BasicHead) {
        val cameraFramePacket = CameraFramePacket(data, head)
        val ret = imageFrame.decode(cameraFramePacket)
        RecordVideoTime.recordSendTime(cameraFramePacket, head)
        RecordVideoTime.recordReceiveTime(cameraFramePacket, head)
        printDetail("camera frame packet receiver time => ${System.currentTimeMillis()}  sequence ${imageFrame.sequence}")
        try {
            // copyOf pads with zeros when the data is shorter than three bytes.
            val bytes = data.copyOf(3)
            printDetail("the top three byte => ${bytes.contentToString()}")
        } catch (e: Throwable) {
        }
        when (ret) {
            ImageFrame.COMPLETE -> {
                printDetail(" receive complete image sequence ${imageFrame.sequence}")
                RecordVideoTime.recordCompleteReceiveTime(imageFrame)
                imageFrame.frameData?.apply {
                    // The raw frame bytes are delivered before any decoding starts.
                    onReceiveFrameUnpackedData(imageFrame.frameData!!)
                }
                // The finished frame object is handed off first and then replaced, so an
                // asynchronous decode keeps its own frame.
                postImageFrame(imageFrame)
                imageFrame = ImageFrame()
            }

            ImageFrame.BROKEN -> {
                printDetail(" receive broken image")
                imageFrame.frameData?.apply {
                    // The partial data of a broken frame is reported and then discarded.
                    onReceiveFrameUnpackedBadData(imageFrame.frameData!!)
                }
                imageFrame = ImageFrame()
            }
        }
    }

    private fun postImageFrame(imageFrame: ImageFrame) {
        val cameraFormat = getCameraFormat()
        if (cameraFormat == CameraFormat.MJPEG) {
            decodeMJpeg(imageFrame)
        } else {
            decode(imageFrame)
        }
    }

    /**
     * A null or unrecognised frameFormat falls back to H264.
     */
    private fun getCameraFormat(): CameraFormat {
        return when (bkSmartCameraVideoOptions?.frameFormat) {
            CameraFormat.MJPEG.format -> {
                CameraFormat.MJPEG
            }

            CameraFormat.H264.format -> {
                CameraFormat.H264
            }

            CameraFormat.H265.format -> {
                CameraFormat.H265
            }

            else -> {
                CameraFormat.H264
            }
        }
    }

    private fun decode(imageFrame: ImageFrame) {
        handler?.post {
            // Runs on the decoder thread; a null bitmap drops the frame with no callback.
            val bitmap = decoder.decode(imageFrame) ?: return@post
            RecordVideoTime.recordDecodeEndTime(imageFrame, if (bkSmartCameraVideoOptions?.frameFormat == CameraFormat.H264.format) "h264" else "h265")
            // The noise-reduction flag is read at decode time, so a change applies to the next
            // frame decoded.
            filterManager.original(bitmap, enableNoiseReduction, 0.0f, imageFrame.sequence)
        }
    }

    /**
     * Unlike H264/H265, MJPEG is decoded synchronously on the thread that delivered the chunk.
     */
    private fun decodeMJpeg(imageFrame: ImageFrame) {
        val frameData = imageFrame.frameData ?: return
        val bitmap = BitmapFactory.decodeByteArray(frameData, 0, frameData.size)
        if (bitmap != null) {
            RecordVideoTime.recordDecodeEndTime(imageFrame, "mjpeg")
            filterManager.original(bitmap, enableNoiseReduction, 0.0f, imageFrame.sequence)
        } else {
            printE("decode mjpeg failed")
            // An MJPEG frame that cannot be decoded is reported as bad data, even though it was
            // already delivered as good unpacked data.
            onReceiveFrameUnpackedBadData(frameData)
        }
    }

    private fun onOpenVideoPreviewSuccess() {
        bkSmartCameraVideoOptions?.cameraCallback?.onVideoPreviewState(true)
    }

    private fun onOpenVideoPreviewFail() {
        bkSmartCameraVideoOptions?.cameraCallback?.onError(Code.OPEN_VIDEO_FAILED)
    }

    private fun onCloseVideoPreviewSuccess() {
        bkSmartCameraVideoOptions?.cameraCallback?.onVideoPreviewState(false)
    }

    private fun onCloseVideoPreviewFail() {
        bkSmartCameraVideoOptions?.cameraCallback?.onError(Code.CLOSE_VIDEO_FAILED)
    }

    private fun onReceiveFrameUnpackedData(frameData: ByteArray) {
        bkSmartCameraVideoOptions?.cameraCallback?.onReceiveFrameUnpackedData(
            frameData,
            getCameraFormat()
        )
    }

    private fun onReceiveFrameUnpackedBadData(frameData: ByteArray) {
        bkSmartCameraVideoOptions?.cameraCallback?.onReceiveFrameUnpackedBadData(
            frameData,
            getCameraFormat()
        )
    }

    internal fun onReceiveFrame(bitmapPacked: FilterManager.BitmapPacked) {
        // A filter result with no bitmap is dropped silently.
        val bitmap = bitmapPacked.result ?: return
        // The filter's addFilter flag is what reaches the caller as the noise-reduction state.
        val enableNoiseReduction = bitmapPacked.addFilter
        val sequence = bitmapPacked.sequence
        bkSmartCameraVideoOptions?.cameraCallback?.onReceiveFrame(
            CameraResult(
                bitmap,
                sequence,
                enableNoiseReduction
            )
        )
    }

    private fun printD(msg: String) {
        BKSmartLog.d("CameraManager", msg)
    }

    private fun printDetail(msg: String) {
        BKSmartLog.detail("CameraManager", msg)
    }

    private fun printE(msg: String) {
        BKSmartLog.e("CameraManager", msg)
    }
}
