/*
 * When the owning BleScan's timer fires, stops that scan and reports BLE_SCAN_TIME_OUT to its
 * callback.
 */
package com.telrolin.iot.smartsdk.core.ble

import com.telrolin.iot.smartsdk.Code

import java.util.TimerTask

class BleScanTimeoutTask(private val scan: BleScan) : TimerTask() {
    override fun run() {
        // 结束定时器
        runCatching { cancel() }
        // 结束蓝牙扫描
        scan.context?.apply { scan.stopScan(this) }
        scan.options?.onBleScanCallback?.onError(Code.BLE_SCAN_TIME_OUT)
    }
}
