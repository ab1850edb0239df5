/*
 * Runs an unfiltered low-latency BLE scan and passes to the caller only results whose manufacturer
 * data carries the Telrolin company id. All reporting goes through the callback in the options
 * from setOptions, so it should be called before startScan; without options no timeout is armed
 * and nothing is reported. startScan arms a BleScanTimeoutTask on a shared Timer. The first
 * matching result cancels that task. If no match arrives, the task calls stopScan and reports
 * BLE_SCAN_TIME_OUT. stopScan cancels the task and stops the scan through the same ScanCallback
 * instance.
 */
package com.telrolin.iot.smartsdk.core.ble

import android.annotation.SuppressLint
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context

import com.telrolin.iot.smartsdk.Code
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.utils.Checker
import com.telrolin.iot.smartsdk.options.BkSmartBleScanOptions

import java.util.Timer

@SuppressLint("MissingPermission")
class BleScan {
    /**
     * Kept so the timeout task can call stopScan with the last context passed to start or stop.
     */
    internal var context: Context? = null
    internal var options: BkSmartBleScanOptions? = null
    /**
     * Null when the adapter or its LE scanner is missing, and then both scan calls are skipped.
     */
    private var scanner: BluetoothLeScanner? = null

    companion object {
        // 公司代码 Telrolin 1520
        private const val TELROLIN_COMPANY_ID = 1520
    }

    // 设置扫描数据
    fun setOptions(options: BkSmartBleScanOptions) {
        printD("setOptions $options")
        this.options = options
    }

    // 开启蓝牙扫描
    fun startScan(context: Context?) {
        printD("startScan")

        if (context == null) {
            printD("startScan context is null")
            throw RuntimeException("context is null")
        }

        this.context = context
        if (Checker.isBleAvailable(context)) {
            val bluetoothManager =
                context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            // If the service cannot be obtained, no scan or timer starts and no callback fires.
            if (bluetoothManager != null) {
                //  定义扫描模式
                val scanSettings = ScanSettings.Builder()
                    .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                    .build()

                // 获取扫描器，不设置 ScanFilter
                scanner = bluetoothManager.adapter?.bluetoothLeScanner
                // Even if the scanner is null and no scan runs, the timer below still starts, so
                // the caller later gets BLE_SCAN_TIME_OUT.
                scanner?.startScan(null, scanSettings, scanCallback)

                // 启动扫描超时定时器
                startTimeoutTimer()
            }
        } else {
            options?.onBleScanCallback?.onError(Code.BLE_NOT_AVAILABLE)
        }

    }

    // 关闭蓝牙扫描
    fun stopScan(context: Context?) {
        printD("stopScan")
        if (context == null) {
            printD("context is null")
            throw RuntimeException("context is null")
        }
        this.context = context
        // 结束定时器
        runCatching { timeoutTask.cancel() }

        if (Checker.isBleAvailable(context)) {
            // Must pass the same callback object as startScan so the platform stops that scan.
            scanner?.stopScan(scanCallback)
        } else {
            options?.onBleScanCallback?.onError(Code.BLE_NOT_AVAILABLE)
        }
    }

    private val scanCallback = object : ScanCallback() {
        // 扫描到结果
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            convertResult(result)
        }

        // 批量扫描结果
        override fun onBatchScanResults(results: MutableList<ScanResult>?) {
            // Only logged, so matching devices reach the caller only through onScanResult.
            super.onBatchScanResults(results)
            printD("onBatchScanResults")
        }

        // 扫描错误码
        override fun onScanFailed(errorCode: Int) {
            super.onScanFailed(errorCode)
            // The caller is not told here; if the timer was armed, it still reports
            // BLE_SCAN_TIME_OUT later.
            printD("onScanFailed errorCode => $errorCode")
        }
    }

    // 扫描超时定时器，首次在 scanTimeout 后执行，之后每 20 秒执行一次
    private fun startTimeoutTimer() {
        // Keeps scheduling failures from reaching the caller.
        runCatching {
            printD("startTimeoutTimer")
            val options = this.options ?: return
            val scanTimeout = options.scanTimeout
            // A TimerTask is scheduled only once, so each scan gets a new one.
            timeoutTask.cancel()
            timeoutTask = BleScanTimeoutTask(this)
            // Delay and period are in milliseconds; a negative scanTimeout makes schedule throw,
            // which runCatching swallows, so no timeout is armed.
            timer.schedule(timeoutTask, scanTimeout, 20 * 1000L)
        }
    }

    // 蓝牙扫描超时定时器，结束扫描
    private var timeoutTask = BleScanTimeoutTask(this)

    // One timer thread for all of this scanner's timeouts
    private val timer by lazy { Timer() }

    // 筛选 Telrolin 设备的扫描结果并回调
    private fun convertResult(result: ScanResult?) {
        result ?: return
        val device = result.device
        val record = result.scanRecord

        // 只回调厂商 id 为 Telrolin 的设备
        val manufacturerData = record?.manufacturerSpecificData
        if (manufacturerData != null) {
            val size = manufacturerData.size()
            // SparseArray keys are unique, so one result calls back at most once. The same device
            // can still be reported again by later results.
            for (i in 0..<size) {
                val companyId: Int = manufacturerData.keyAt(i)

                if (companyId == TELROLIN_COMPANY_ID) {
                    // 取消定时器
                    runCatching { timeoutTask.cancel() }
                    // The timer is already cancelled here, so later matches are reported without a
                    // timeout running.
                    options?.onBleScanCallback?.onScanResult(device, result.rssi)
                }
            }
        }
    }

    private fun printD(msg: String) {
        BKSmartLog.d("BleScan", msg)
    }
}
