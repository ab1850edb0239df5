/*
 * Carries the service name, address and ports for a protocol connection, and checks that all of
 * them are present.
 */
package com.telrolin.iot.smartsdk.core.connect

data class ProtocolConfig(
    val serviceName: String?,
    var ip: String?,
    var port: Int?,
    val cmdPort: Int?,
    val audioPort: Int?,
    val imgPort: Int?
) {
    /**
     * Rejects only null, field by field; a port of 0 or a negative port still counts as legal.
     */
    fun isLegal(): Boolean {
        if (serviceName == null){
            return false
        }
        if (ip == null){
            return false
        }
        if (port == null){
            return false
        }
        if (cmdPort == null){
            return false
        }
        if (audioPort == null){
            return false
        }
        if (imgPort == null){
            return false
        }
        return true
    }
}
