package com.telrolin.iot.smartsdk.callback

/**
 * onResult receives Code.SUCCESS or a Code error; onProgressMsg carries progress text.
 */
interface OnBleActivateCallback {
    // 蓝牙激活设备结果回调
    // code 错误码，0 成功
    fun onResult(code: Int)

    // 消息回调
    fun onProgressMsg(msg: String)
}
