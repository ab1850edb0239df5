package com.telrolin.iot.smartsdk.callback

/**
 * onError receives one of the values defined in Code.
 */
interface OnAudioCallback {
    // 双向音频状态回调 player、recorder
    // playerOn 是否正在播放音频数据
    // recorderOn 是否正在录制音频数据
    fun onState(playerOn: Boolean, recorderOn: Boolean)

    // p2p 是否正在双向音频状况
    fun onChannelState(operating: Boolean)

    // Code 错误码
    fun onError(code: Int)
}
