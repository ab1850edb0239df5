/*
 * Log severities from lowest to highest; comparisons follow the declaration order, so WARN >=
 * INFO.
 */
package com.telrolin.iot.smartsdk.core.log

enum class LogLevel {
    VERBOSE, DEBUG, INFO, WARN, ERROR
}
