/*
 * Checks the checks in the connect and video option builders. A connect build is refused with no
 * CS2 key, with a key whose key field is blank, or with CS2 in Wi-Fi soft AP mode. A valid key on
 * its own gives CS2 transport, and soft AP with UDP needs no key. A video build refuses a zero
 * height but keeps a zero width.
 */
package com.telrolin.iot.smartsdk.options

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class OptionsTest {

    /**
     * Every field is filled, so each test can blank a single one with copy.
     */
    private val key = Cs2Key("license", "DID-000001", "init-string-0123456789", "key")

    @Test
    fun connectOptionsNeedALegalKeyForCs2AndRefuseCs2OnSoftAp() {
        // Nothing is set: CS2 is the transport when none is chosen, so the missing key refuses the
        // build.
        assertThrows(IllegalArgumentException::class.java) { BkSmartCameraConnectOptions.Builder().build() }
        assertThrows(IllegalArgumentException::class.java) {
            BkSmartCameraConnectOptions.Builder().setCs2Key(key.copy(key = " ")).build()
        }
        assertThrows(IllegalArgumentException::class.java) {
            BkSmartCameraConnectOptions.Builder().setWifiMode(WifiMode.SOFT_AP).setCs2Key(key).build()
        }
        assertEquals(Transmission.CS2, BkSmartCameraConnectOptions.Builder().setCs2Key(key).build().transmissionProtocol)
        assertEquals(Transmission.UDP, BkSmartCameraConnectOptions.Builder().setWifiMode(WifiMode.SOFT_AP)
            .setTransmissionProtocol(Transmission.UDP).build().transmissionProtocol)
    }

    @Test
    fun videoOptionsRefuseAZeroHeight() {
        assertThrows(IllegalArgumentException::class.java) { BkSmartCameraVideoOptions.Builder().setHeight(0).build() }
        assertEquals(0, BkSmartCameraVideoOptions.Builder().setWidth(0).build().width)
    }
}
