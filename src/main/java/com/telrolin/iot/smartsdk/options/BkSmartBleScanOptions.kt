/*
 * Carries BLE scan settings built through its Builder: a scan timeout defaulting to 5000 and an
 * optional scan callback. Both are copied into read-only properties at construction, with no
 * validation.
 */
package com.telrolin.iot.smartsdk.options

import com.telrolin.iot.smartsdk.callback.OnBleScanCallback

class BkSmartBleScanOptions(builder: Builder) {

    val scanTimeout: Long

    val onBleScanCallback: OnBleScanCallback?

    init {
        scanTimeout = builder.scanTimeout
        onBleScanCallback = builder.onBleScanCallback
    }

    class Builder {
        var scanTimeout: Long = 5000
            private set
        var onBleScanCallback: OnBleScanCallback? = null
            private set

        /**
         * A non-positive timeout is ignored, so setScanTimeout(0) leaves 5000 or the last positive
         * value.
         */
        fun setScanTimeout(timeout: Long) = apply {
            if (timeout > 0) {
                this.scanTimeout = timeout
            }
        }

        fun setOnBleScanCallback(callback: OnBleScanCallback) = apply {
            this.onBleScanCallback = callback
        }

        fun build(): BkSmartBleScanOptions {
            return BkSmartBleScanOptions(this)
        }
    }

    override fun toString(): String {
        return "BkSmartBleScanOptions(scanTimeout=$scanTimeout, onBleScanCallback=$onBleScanCallback)"
    }
}
