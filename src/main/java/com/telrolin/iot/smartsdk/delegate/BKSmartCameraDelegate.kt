/*
 * Gives one entry point for the camera features, connection, video preview, audio and intercom,
 * and LCD control, and hands each to its own manager. Construction creates the connection manager
 * and registers the passed context with ContextHolder. The video, sound and LCD managers are
 * created only by their set...Options methods, and every other call for those features is silently
 * ignored until then. Repeated option calls reuse the same manager.
 */
package com.telrolin.iot.smartsdk.delegate

import android.content.Context
import com.telrolin.iot.smartsdk.core.manager.CameraManager
import com.telrolin.iot.smartsdk.core.manager.ConnectManager
import com.telrolin.iot.smartsdk.core.manager.LcdManager
import com.telrolin.iot.smartsdk.core.manager.SoundManager
import com.telrolin.iot.smartsdk.core.utils.ContextHolder
import com.telrolin.iot.smartsdk.options.BkSmartCameraAudioOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraConnectOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraLcdOptions
import com.telrolin.iot.smartsdk.options.BkSmartCameraVideoOptions

class BKSmartCameraDelegate(context: Context) {
    private var connectManager: ConnectManager

    private var cameraManager: CameraManager? = null

    private var soundManager: SoundManager? = null

    private var lcdManager: LcdManager? = null

    init {
        connectManager = ConnectManager()
        // This runs in the constructor, so the context is registered before any manager exists.
        ContextHolder.setApplication(context)
    }

    /**
     * 设置连接参数
     */
    fun setConnectOptions(bkSmartCameraConnectOptions: BkSmartCameraConnectOptions) {
        connectManager.setOptions(bkSmartCameraConnectOptions)
    }

    /**
     * 链接
     */
    fun connect(code: String? = null) {
        // code defaults to null, so calling connect() with no argument passes null to the
        // connection manager.
        connectManager.connect(code)
    }

    /**
     * The IP comes back through callback, possibly null, and is not returned.
     */
    fun getIp(code: String?, callback: (String?) -> Unit) {
        connectManager.getIp(code, callback)
    }

    /**
     * 断开连接
     */
    fun disconnect() {
        connectManager.disconnect()
    }

    /**
     * 设置视频参数
     */
    fun setVideoOptions(bkSmartCameraVideoOptions: BkSmartCameraVideoOptions) {
        if(cameraManager== null){
            cameraManager = CameraManager()
        }
        cameraManager?.setOptions(bkSmartCameraVideoOptions)
    }

    /**
     * 开启视频预览
     */
    fun openVideoPreview() {
        // Does nothing if setVideoOptions was never called, so calling openVideoPreview() straight
        // after connect() leaves the preview closed.
        cameraManager?.openCamera()
    }

    /**
     * 设置降噪开关
     */
    fun enableNoiseReduction(enable: Boolean) {
        cameraManager?.enableNoiseReduction(enable)
    }

    /**
     * 关闭视频预览
     */
    fun closeVideoPreview() {
        cameraManager?.closeCamera()
    }

    /**
     * 设置音频参数
     */
    fun setAudioOptions(bkSmartCameraAudioOptions: BkSmartCameraAudioOptions) {
        if(soundManager == null){
            soundManager = SoundManager()
        }
        soundManager?.setOptions(bkSmartCameraAudioOptions)
    }

    /**
     * 开启/接音频设备
     */
    fun openAudio() {
        // Needs setAudioOptions first; without it, this call and the intercom calls are ignored.
        soundManager?.playOppositeVoice()
    }

    /**
     * 关闭音频设备
     */
    fun closeAudio() {
        soundManager?.stopPlayOppositeVoice()
    }

    /**
     * 开启对讲
     */
    fun openIntercom() {
        soundManager?.openIntercom()
    }

    /**
     * 关闭对讲
     */
    fun closeIntercom() {
        soundManager?.closeIntercom()
    }

    /**
     * 设置Lcd参数
     * */
    fun setLcdOptions(options: BkSmartCameraLcdOptions) {
        if(lcdManager == null){
            lcdManager = LcdManager()
        }
        lcdManager?.setOptions(options)
    }

    /**
     * 更新Lcd状态
     */
    fun fetchLcdState() {
        lcdManager?.fetchLcdState()
    }

    /**
     * 开启lcd
     */
    fun openLcd() {
        lcdManager?.openLcd()
    }

    /**
     * 关闭lcd
     */
    fun closeLcd() {
        lcdManager?.closeLcd()
    }
}
