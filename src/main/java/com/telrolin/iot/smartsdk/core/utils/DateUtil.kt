/*
 * Formats the current moment in the device's default time zone, either as a slash-separated date
 * and time or as an eight-digit day string. Each call builds a new formatter, so no formatter
 * state is shared.
 */
package com.telrolin.iot.smartsdk.core.utils

import android.annotation.SuppressLint
import java.text.SimpleDateFormat
import java.util.Date

object DateUtil {
    /**
     * 获取当前完整的时间字符串 yyyy/MM/dd HH:mm:ss
     */
    @SuppressLint("SimpleDateFormat")
    fun getFullyCurrentTime(): String {
        val date = Date()
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm:ss")
        return sdf.format(date)
    }

    /**
     * 获取当天时间
     */
    fun getDay():String {
        val date = Date()
        val sdf = SimpleDateFormat("yyyyMMdd")
        return sdf.format(date)
    }
}
