/*
 * Output sink for every message that BKSmartLog lets through.
 */
package com.telrolin.iot.smartsdk.core.log

interface Logger {
    fun log(logLevel: LogLevel, tag: String, msg: String)
}
