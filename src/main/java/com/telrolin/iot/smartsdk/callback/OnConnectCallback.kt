/*
 * Listener told when the p2p link to a device connects or drops.
 */
package com.telrolin.iot.smartsdk.callback

interface OnConnectCallback {
    // 当前p2p连接成功 设备端的ip
    fun onConnected(ip: String)

    // 当前p2p断开连接
    fun onDisconnected()
}
