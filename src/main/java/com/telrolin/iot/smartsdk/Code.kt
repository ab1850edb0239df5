package com.telrolin.iot.smartsdk

/**
 * Codes are grouped by hundreds: 1xx Bluetooth, 2xx p2p, 3xx video, 4xx audio, 5xx LCD. SUCCESS
 * (0) is the only success value.
 */
object Code {
    // 执行结果返回码。成功： 0，失败： error_code
    const val SUCCESS = 0

    // 蓝牙不可用
    const val BLE_NOT_AVAILABLE = 100

    // 开启蓝牙了，但是没有找到Beken设备
    const val BLE_DEVICE_NOT_FOUND = 101

    // 蓝牙连接设备失败
    const val BLE_DEVICE_CONNECT_FAILED = 102

    // 蓝牙断开设备
    const val BLE_DEVICE_DISCONNECTED = 103

    // 蓝牙激活设备失败
    const val BLE_ACTIVATE_FAILED = 104

    // 蓝牙激活设备超时
    const val BLE_ACTIVATE_TIME_OUT = 105

    // 蓝牙扫描超时
    const val BLE_SCAN_TIME_OUT = 106


    // p2p 码的有效性
    const val P2P_LICENSE_INVALID = 200

    // p2p 连接设备失败
    const val P2P_CONNECT_FAILED = 201

    // p2p 断开设备
    const val P2P_DISCONNECTED = 202

    // p2p 连接设备成功
    const val P2P_CONNECT_SUCCESS = 203


    // 打开视频失败
    const val OPEN_VIDEO_FAILED = 300

    // 关闭视频失败
    const val CLOSE_VIDEO_FAILED = 301

    // 打开音频失败
    const val OPEN_AUDIO_FAILED = 400

    // 关闭音频失败
    const val CLOSE_AUDIO_FAILED = 401

    // 打开LCD失败
    const val OPEN_LCD_FAILED = 500

    // 关闭LCD失败
    const val CLOSE_LCD_FAILED = 501


}
