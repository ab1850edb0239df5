package com.telrolin.iot.smartsdk.callback

/**
 * onLcdState true means screen on; failures arrive as Code values.
 */
interface OnLcdCallback {
    // lcd状态切换
    // on true 开屏 false 灭屏
    fun onLcdState(on: Boolean)

    // Code 错误码
    fun onError(code: Int)
}
