/*
 * Checks how BKSmartLog filters messages before they reach the installed Logger. Nothing passes
 * while logging is disabled, a minimum level drops the levels below it, and a specified level lets
 * only that level through. The logger records each call as its level, tag and message.
 */
package com.telrolin.iot.smartsdk.core.log

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class BKSmartLogTest {

    private val lines = mutableListOf<String>()
    private val logger = object : Logger {
        override fun log(logLevel: LogLevel, tag: String, msg: String) {
            lines.add("$logLevel $tag $msg")
        }
    }

    @After
    fun reset() {
        // BKSmartLog's settings are global, so after each test they go back to disabled, detail
        // off, VERBOSE and the default logger.
        BKSmartLog.enable(false)
        BKSmartLog.enableDetail(false)
        BKSmartLog.minLogLevel(LogLevel.VERBOSE)
        BKSmartLog.setLogger(DefaultLogger())
    }

    @Test
    fun onlyTheChosenLevelsReachTheLogger() {
        BKSmartLog.setLogger(logger)
        BKSmartLog.d("T", "before enable")
        BKSmartLog.e("T", "before enable")
        assertEquals(emptyList<String>(), lines)

        BKSmartLog.enable(true)
        BKSmartLog.enableDetail(true)
        // With WARN as the minimum, debug and detail are dropped even though detail is enabled;
        // only the error passes.
        BKSmartLog.minLogLevel(LogLevel.WARN)
        BKSmartLog.d("T", "debug")
        BKSmartLog.detail("T", "detail")
        BKSmartLog.e("T", "error")
        assertEquals(listOf("ERROR T error"), lines)

        // Once DEBUG is the specified level, detail is logged at DEBUG while warn, though above
        // the minimum, is dropped: the specified level wins over the minimum.
        BKSmartLog.specifiedLogLevel(LogLevel.DEBUG)
        BKSmartLog.detail("T", "detail")
        BKSmartLog.w("T", "warn")
        assertEquals(listOf("ERROR T error", "DEBUG T detail"), lines)
    }
}
