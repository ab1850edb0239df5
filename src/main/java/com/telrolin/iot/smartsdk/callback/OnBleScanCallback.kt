package com.telrolin.iot.smartsdk.callback

import android.bluetooth.BluetoothDevice

/**
 * BleScan reports only Telrolin-tagged devices; onError gets BLE_NOT_AVAILABLE or BLE_SCAN_TIME_OUT.
 */
interface OnBleScanCallback {
    // 设备扫描结果通知
    fun onScanResult(device: BluetoothDevice, rssi: Int)

    // 扫描错误
    fun onError(code: Int)
}
