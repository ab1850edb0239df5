/*
 * Default Logger that maps each LogLevel to the matching android.util.Log priority call, passing
 * the tag and message through unchanged.
 */
package com.telrolin.iot.smartsdk.core.log

import android.util.Log

class DefaultLogger : Logger {
    override fun log(logLevel: LogLevel, tag: String, msg: String) {
        // Each branch picks one Log call, so the priority shown in logcat matches the level
        // BKSmartLog already approved.
        when (logLevel) {
            LogLevel.VERBOSE -> {
                printV(tag, msg)
            }
            LogLevel.DEBUG -> {
                printD(tag, msg)
            }
            LogLevel.INFO -> {
                printI(tag, msg)
            }
            LogLevel.WARN -> {
                printW(tag, msg)
            }
            LogLevel.ERROR -> {
                printE(tag, msg)
            }
        }
    }

    private fun printD(tag: String, msg: String) {
        Log.d(tag, msg)
    }

    private fun printV(tag: String, msg: String) {
        Log.v(tag, msg)
    }

    private fun printI(tag: String, msg: String) {
        Log.i(tag, msg)
    }

    private fun printW(tag: String, msg: String) {
        Log.w(tag, msg)
    }

    private fun printE(tag: String, msg: String) {
        Log.e(tag, msg)
    }

}
