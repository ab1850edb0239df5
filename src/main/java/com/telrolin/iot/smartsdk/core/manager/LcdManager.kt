/*
 * Controls the camera's LCD by sending command objects over the shared Channel, and reports the on
 * or off state through the options callback. fetchLcdState asks for the display status and reports
 * the first payload it gets. openLcd packs the id, rotation and format into a payload and sends
 * the turn-on command, while closeLcd sends turn-off. The operating flag lets only one open or
 * close be in flight; it is set before sending and cleared in the completion handler. openLcd
 * needs options to be set, while fetchLcdState and closeLcd still send without them but then
 * report to no one.
 */
package com.telrolin.iot.smartsdk.core.manager

import com.telrolin.iot.smartsdk.core.data.EventHead
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.options.BkSmartCameraLcdOptions
import org.json.JSONObject

internal class LcdManager {

    companion object {
        /**
         * Value of "status" that means on; it is also the default when the field is missing, so a
         * payload with no status counts as on.
         */
        private const val LCD_ON = 1
    }

    private var options: BkSmartCameraLcdOptions? = null

    /**
     * Cleared only inside the open and close completion handlers or on openLcd's early exit, so
     * while it is set every later open or close returns false.
     */
    private var operating = false

    fun setOptions(options: BkSmartCameraLcdOptions) {
        printD("setOptions $options")
        this.options = options
    }

    fun fetchLcdState() {
        printD("fetchLcdState")
        // Not guarded by operating or checkChannel; with no channel the safe call skips the send
        // and no state is reported.
        val cmd = CommandTransferConst(CommandTransferConst.OP_GET_DISPLAY_STATUS)
        cmd.setOnEventComplete { response ->
            printD("fetchLcdState response eventStatus ${response.eventStatus} ")

            // The run block lets return@run leave after the first payload, which skips the
            // fallback report of off.
            run {
                // the first event carrying a payload reports the state
                response.evtList.forEach { event ->
                    event.payload?.let {
                        val jsonString = String(it)
                        printD("jsonString $jsonString")
                        // {"status":1} gives true, {"status":0} gives false, and {} gives true
                        // through the default.
                        val state = JSONObject(jsonString).optInt("status", LCD_ON) == LCD_ON
                        printD("lcdStatus $state")
                        options?.callback?.onLcdState(state)
                        return@run
                    }
                }

                // Reached only when no event carried a payload; this is reported as off.
                options?.callback?.onLcdState(false)
            }
        }

        Channel.channel?.cmdChannelSend(cmd)
    }

    fun openLcd(): Boolean {
        printD("openLcd $options")
        // The channel is checked before operating is set, so a missing channel cannot leave the
        // flag stuck.
        if (checkChannel().not()) {
            return false
        }

        if (operating) {
            return false
        }
        operating = true

        // No command will be sent to clear the flag, so it is reset here.
        val options = options ?: run {
            operating = false
            return false
        }

        // Eight bytes: the id goes at offset 0, the rotation at 2 and the format at 4, two bytes
        // each, and bytes 6 and 7 stay zero.
        val payload = ByteArray(8)
        val lcdDeviceId = options.id
        val lcdRotate = options.rotate
        val displayOutFormat = options.format
        CommandTransferConst.encodeShort(lcdDeviceId, payload, 0)
        CommandTransferConst.encodeShort(lcdRotate, payload, 2)
        CommandTransferConst.encodeShort(displayOutFormat, payload, 4)

        val cmd = CommandTransferConst(CommandTransferConst.OP_SET_DISPLAY_TURN_ON, 0, payload)
        cmd.setOnEventComplete { evt ->
            printD("realOpenLcd cmd  response ")
            when (evt.eventStatus) {
                EventHead.STATUS_OK -> {
                    printD("open success")
                    options.callback?.onLcdState(true)
                }

                // Already on still counts as on for the client, and only the log marks it as a
                // failure.
                EventHead.STATUS_ALREADY -> {
                    options.callback?.onLcdState(true)
                    printE("open failed, already")
                }

                else -> {
                    printE("open failed, error: ${evt.eventStatus}")
                    options.callback?.onLcdState(false)
                }
            }
            operating = false
        }

        Channel.channel?.cmdChannelSend(cmd)

        // True means the command was handed to the channel; the result arrives through the
        // callback.
        return true
    }

    fun closeLcd(): Boolean {
        printD("closeLcd")

        if (checkChannel().not()) {
            return false
        }

        if (operating) {
            return false
        }
        operating = true

        val cmd = CommandTransferConst(CommandTransferConst.OP_SET_DISPLAY_TURN_OFF, 0, null)
        cmd.setOnEventComplete {
            printD("closeLcd resp")

            when (cmd.eventStatus) {
                EventHead.STATUS_OK -> {
                    printD("close success")
                }

                EventHead.STATUS_ALREADY -> {
                    printE("close failed, already")
                }

                else -> {
                    printE("close failed, error: ${cmd.eventStatus}")
                }
            }
            operating = false
            // Off is reported whatever the status was, errors included, after the flag is freed.
            options?.callback?.onLcdState(false)
        }

        Channel.channel?.cmdChannelSend(cmd)

        return true
    }

    private fun checkChannel(): Boolean {
        // Set by ConnectManager once the camera and display are both ready, and cleared by its
        // disconnect.
        return Channel.channel != null
    }

    private fun printD(msg: String) {
        BKSmartLog.d("LcdManager", msg)
    }

    private fun printE(msg: String) {
        BKSmartLog.e("LcdManager", msg)
    }
}
