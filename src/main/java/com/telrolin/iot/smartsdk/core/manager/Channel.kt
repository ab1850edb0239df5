/*
 * Process-wide holder for the Protocol that camera code sends through; null when none is set.
 */
package com.telrolin.iot.smartsdk.core.manager

import com.telrolin.iot.smartsdk.core.connect.Protocol

internal object Channel {

    var channel: Protocol? = null
        private set
    fun setChannel(channel: Protocol) {
        this.channel = channel
    }

    fun removeChannel() {
        channel = null
    }
}
