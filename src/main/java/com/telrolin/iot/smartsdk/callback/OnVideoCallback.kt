/*
 * Listener for video preview: preview on or off, unpacked frames split into good and bad data with
 * their CameraFormat, finished CameraResult frames, and Code error values.
 */
package com.telrolin.iot.smartsdk.callback

import com.telrolin.iot.smartsdk.options.CameraFormat
import com.telrolin.iot.smartsdk.options.CameraResult

interface OnVideoCallback {
    // 视频预览状态
    fun onVideoPreviewState(videoPreviewOn: Boolean)

    // 解包后的帧图像数据
    fun onReceiveFrameUnpackedData(frameData: ByteArray, cameraFormat: CameraFormat)

    // 解包后的异常帧图像数据
    fun onReceiveFrameUnpackedBadData(frameData: ByteArray, cameraFormat: CameraFormat)


    // 返回帧图像数据
    fun onReceiveFrame(cameraResult: CameraResult)

    // Code 错误码
    fun onError(code: Int)
}
