/*
 * Shuts down the SDK by deinitializing the P2P layer. Any exception is caught and logged, not
 * passed on, so deInit never throws.
 */
package com.telrolin.iot.smartsdk.delegate

import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.p2p.P2PSDK

object BKSmart {
    /**
     * 退出sdk
     * 反初始化
     */
    fun deInit() {
        kotlin.runCatching {
            P2PSDK.getInstance().deInitializeP2P()
        }.onFailure {
            BKSmartLog.d("BKSmart", "deInit fail ${it.message}")
        }.onSuccess {
            BKSmartLog.d("BKSmart", "deInit success")
        }
    }

}
