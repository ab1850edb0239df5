/*
 * Holds four optional credential strings; isLegal is true only when none is null, empty or
 * whitespace-only.
 */
package com.telrolin.iot.smartsdk.options

data class Cs2Key(val apiLicense: String?, val did: String?, val initString: String?, val key: String?) {
    val isLegal: Boolean
        get() = !apiLicense.isNullOrBlank() &&
                !did.isNullOrBlank() &&
                !initString.isNullOrBlank() &&
                !key.isNullOrBlank()
}
