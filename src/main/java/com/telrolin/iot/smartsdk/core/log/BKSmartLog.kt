/*
 * Process-wide logging gate that forwards a message to the current Logger only when logging is
 * switched on and the message's level is in the allowed list. Each of v, d, i, w, e and detail
 * reads the same enable flag, level list and logger on every call, so a setting change applies to
 * the next call. Detail messages also need enableDetail. Out of the box logging is off, all listed
 * levels are allowed and output goes to DefaultLogger.
 */
package com.telrolin.iot.smartsdk.core.log

object BKSmartLog {

    /**
     * Starts false, so nothing is logged until enable(true) is called.
     */
    private var enable = false

    private var enableDetail = false

    /**
     * Starts with all five listed levels, so enable(true) alone lets every level through.
     */
    private val levelList by lazy {
        mutableListOf(
            LogLevel.VERBOSE, LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR
        )
    }

    /**
     * Setting null silences output even while enabled, because every call goes through
     * logger?.log.
     */
    private var logger: Logger? = DefaultLogger()

    fun enable(enable: Boolean) {
        this.enable = enable
    }

    fun enableDetail(enable: Boolean) {
        this.enableDetail = enable
    }

    fun getEnableDetail(): Boolean {
        return this.enableDetail
    }

    fun setLogger(logger: Logger?) {
        this.logger = logger
    }

    /**
     * Keeps the given level and every one above it, so WARN leaves WARN and ERROR.
     */
    fun minLogLevel(logLevel: LogLevel) {
        when (logLevel) {
            LogLevel.VERBOSE -> {
                specifiedLogLevel(
                    LogLevel.VERBOSE,
                    LogLevel.DEBUG,
                    LogLevel.INFO,
                    LogLevel.WARN,
                    LogLevel.ERROR
                )
            }

            LogLevel.DEBUG -> {
                specifiedLogLevel(LogLevel.DEBUG, LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR)
            }

            LogLevel.INFO -> {
                specifiedLogLevel(LogLevel.INFO, LogLevel.WARN, LogLevel.ERROR)
            }

            LogLevel.WARN -> {
                specifiedLogLevel(LogLevel.WARN, LogLevel.ERROR)
            }

            LogLevel.ERROR -> {
                specifiedLogLevel(LogLevel.ERROR)
            }
        }
    }

    /**
     * Replaces the list rather than adding to it, so calling this with no levels blocks all
     * output, and the levels need not be contiguous.
     */
    fun specifiedLogLevel(vararg logLevel: LogLevel) {
        levelList.clear()
        logLevel.forEach {
            levelList.add(it)
        }
    }

    fun detail(tag: String, msg: String) {
        // Detail messages are sent at DEBUG, so both flags must be on and DEBUG must be allowed.
        if (enableDetail && enable && LogLevel.DEBUG in levelList)
            logger?.log(
                LogLevel.DEBUG, tag, msg
            )
    }


    fun v(tag: String, msg: String) {
        if (enable && LogLevel.VERBOSE in levelList)
            logger?.log(
                LogLevel.VERBOSE, tag, msg
            )
    }

    fun d(tag: String, msg: String) {
        if (enable && LogLevel.DEBUG in levelList)
            logger?.log(
                LogLevel.DEBUG, tag, msg
            )
    }

    fun i(tag: String, msg: String) {
        if (enable && LogLevel.INFO in levelList)
            logger?.log(
                LogLevel.INFO, tag, msg
            )
    }

    fun w(tag: String, msg: String) {
        if (enable && LogLevel.WARN in levelList)
            logger?.log(
                LogLevel.WARN, tag, msg
            )
    }

    fun e(tag: String, msg: String?) {
        // A null message is dropped before any check.
        msg ?: return
        if (enable && LogLevel.ERROR in levelList)
            logger?.log(
                LogLevel.ERROR, tag, msg
            )
    }

}
