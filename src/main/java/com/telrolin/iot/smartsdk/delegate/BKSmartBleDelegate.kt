/*
 * Gives one entry point for BLE scanning and device activation, creating each helper the first
 * time it is needed. Scanning can start without options because startScan creates a BleScan, but
 * activate and stopActivate do nothing until setActivateOptions has run.
 */
package com.telrolin.iot.smartsdk.delegate

import android.content.Context
import com.telrolin.iot.smartsdk.core.ble.BleDeviceActivator
import com.telrolin.iot.smartsdk.core.ble.BleScan
import com.telrolin.iot.smartsdk.options.BkSmartBleActivateOptions
import com.telrolin.iot.smartsdk.options.BkSmartBleScanOptions

class BKSmartBleDelegate {
    //扫描设备
    private var bleScan: BleScan? = null

    //绑定设备
    private var bleActivate: BleDeviceActivator? = null

    /**
     * 设置绑定设备参数
     */
    fun setActivateOptions(options: BkSmartBleActivateOptions) {
        if (bleActivate == null) {
            bleActivate = BleDeviceActivator()
        }
        // Calling this again reuses the same activator and only replaces its options.
        bleActivate?.setOptions(options)
    }

    /**
     * 设置设置扫描设备参数
     */
    fun setScanOptions(options: BkSmartBleScanOptions) {
        if (bleScan == null) {
            bleScan = BleScan()
        }
        bleScan?.setOptions(options)
    }

    /**
     * 开启扫描
     */
    fun startScan(context: Context) {
        if (bleScan == null) {
            bleScan = BleScan()
        }
        bleScan?.startScan(context)
    }

    /**
     * 停止扫描
     */
    fun stopScan(context: Context) {
        // Does nothing if scanning was never set up.
        bleScan?.stopScan(context)
    }

    /**
     * 连接设备
     */
    fun activate(context: Context) {
        bleActivate?.connect(context)
    }

    /**
     * 停止连接
     */
    fun stopActivate(context: Context) {
        bleActivate?.disConnect()
    }

}
