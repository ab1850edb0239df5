/*
 * Runs two-way audio over the shared `Channel.channel`: a `PlayerThread` plays received audio and
 * a `RecorderThread` captures mic audio to send. The public open and close methods set the local
 * player and recorder first and then open or close the device audio channel. Opening registers
 * callbacks; the online state (2) then calls `realOpenChannel`, which sends the turn-on command,
 * and its reply sets `channelOn` and clears `operating`. `channelOn`, `playerOn`, `recorderOn` and
 * `operating` are shared by the public methods and the callbacks, and each change is reported
 * through `options.onAudioCallback`.
 */
package com.telrolin.iot.smartsdk.core.manager

import com.telrolin.iot.smartsdk.core.audio.MicDevice
import com.telrolin.iot.smartsdk.core.audio.PlayerThread
import com.telrolin.iot.smartsdk.core.audio.RecorderThread
import com.telrolin.iot.smartsdk.core.audio.SpeakerDevice
import com.telrolin.iot.smartsdk.core.callback.OnDataReceiver
import com.telrolin.iot.smartsdk.core.callback.OnStateChanged
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked
import com.telrolin.iot.smartsdk.options.BkSmartCameraAudioOptions

class SoundManager {

    private var options: BkSmartCameraAudioOptions? = null

    private var playerThread: PlayerThread? = null
    private var recorderThread: RecorderThread? = null

    /**
     * Set only by command replies and by the offline callback, so it means the device confirmed
     * the audio channel, not that an open was asked for.
     */
    private var channelOn: Boolean = false
    private var playerOn: Boolean = false
    private var recorderOn: Boolean = false
    /**
     * True from the moment a turn-on or turn-off is started until its reply, or going offline,
     * clears it; meanwhile the public methods return false and mic frames are not sent.
     */
    private var operating: Boolean = false

    fun setOptions(bkSmartCameraAudioOptions: BkSmartCameraAudioOptions) {
        printD("setOptions $bkSmartCameraAudioOptions")
        this.options = bkSmartCameraAudioOptions
    }

    fun playOppositeVoice(): Boolean {
        printD("playOppositeVoice channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")

        // Each public method returns false and changes nothing when there is no channel, when its
        // part is already in the state asked for, or while a channel command is pending.
        if (!checkChannel()) {
            return false
        }

        if (playerOn) {
            return false
        }

        if (operating) {
            return false
        }

        // The player starts before the channel; `openChannel` only registers callbacks, and the
        // turn-on command is sent later from `realOpenChannel`.
        openPlayer()
        openChannel()
        return true
    }

    fun stopPlayOppositeVoice(): Boolean {
        printD("stopPlayOppositeVoice channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")

        if (!checkChannel()) {
            return false
        }

        if (!playerOn) {
            return false
        }

        if (operating) {
            return false
        }

        // `closeChannel` returns early while the recorder is on, so stopping playback during an
        // intercom keeps the channel open.
        closePlayer()
        closeChannel()
        return true
    }

    fun openIntercom() : Boolean {
        printD("openIntercom channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")

        if (!checkChannel()) {
            return false
        }

        if (recorderOn) {
            return false
        }

        if (operating) {
            return false
        }

        // An intercom needs playback as well, so the player is opened if needed; a later
        // `playOppositeVoice` then returns false because `playerOn` is already true.
        if (!playerOn) {
            openPlayer()
        }

        openRecorder()
        openChannel()
        return true
    }

    fun closeIntercom() : Boolean {
        printD("closeIntercom channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")

        if (!checkChannel()) {
            return false
        }

        if (!recorderOn) {
            return false
        }
        if (operating) {
            return false
        }

        // Only the recorder is closed; if the player still runs, `closeChannel` returns early and
        // the channel stays open until `stopPlayOppositeVoice`.
        closeRecorder()
        closeChannel()
        return true
    }

    private fun checkChannel(): Boolean {
        return Channel.channel != null
    }

    private fun openChannel() {
        printD("openChannel channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        if (operating) {
            return
        }

        if (channelOn) {
            return
        }

        // Raised before registering so a second open or close made before the reply returns early.
        updateChannelOperatingState(true)

        Channel.channel?.registerAudioChannel(onStateChanged, onTransmissionReceiver)
    }

    private fun realOpenChannel() {
        printD("realOpenChannel channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        if (channelOn) {
            return
        }

        // Without options there are no parameters, and no command is sent; the open is given up.
        val parameters = buildParameters() ?: return updateChannelOperatingState(false)

        val cmd = CommandTransferConst(CommandTransferConst.OP_SET_AUDIO_TURN_ON, 0, parameters)
        cmd.setOnEventComplete {
            printD("openSoundChannel  response eventStatus ${it.eventStatus}")
            // 0: success, 2: already open
            channelOn = when (it.eventStatus) {
                0 -> {
                    printD("open success")
                    true
                }
                2 -> {
                    printE("open failed, already")
                    true
                }
                else -> {
                    printE("open failed, error: ${it.eventStatus}")
                    false
                }
            }

            updateChannelOperatingState(false)
            updatePlayerAndRecorderState()
        }

        Channel.channel?.cmdChannelSend(cmd)
    }

    private fun updatePlayerAndRecorderState() {
        printD("postState channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        // A side is reported as on only when its local flag and the confirmed channel are both
        // true. For example, right after `openPlayer` and before the open reply, this reports
        // (false, false).
        options?.onAudioCallback?.onState(playerOn && channelOn, recorderOn && channelOn)
    }

    private fun updateChannelOperatingState(operating: Boolean) {
        printD("updateChannelOperatingState channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        this.operating = operating
        // The callback receives true while a command is pending and false once it ends or is given
        // up.
        options?.onAudioCallback?.onChannelState(operating)
    }

    private fun buildParameters(): ByteArray? {
        printD("buildParameters options " + options)
        val options = this.options ?: return null
        // Layout: byte 0 `aceEnable`, byte 1 `boardSpeakerType`, bytes 2–5 recorder rate, bytes
        // 6–9 player rate, byte 10 `recorderFormat`, byte 11 `playerFormat`. `toByte` keeps only
        // the low 8 bits of each single-byte field.
        val data = ByteArray(12)

        val recorderSampleRate = options.recorderSampleRate
        val playerSampleRate = options.playerSampleRate

        data[0] = options.aceEnable.toByte()
        data[1] = options.boardSpeakerType.toByte()

        // sample rates are written little-endian
        // For example, 16000 = 0x00003E80 gives the bytes 0x80, 0x3E, 0x00, 0x00.
        CommandTransferConst.encodeInt(recorderSampleRate, data, 2)
        CommandTransferConst.encodeInt(playerSampleRate, data, 6)

        data[10] = options.recorderFormat.toByte()
        data[11] = options.playerFormat.toByte()

        return data
    }

    private fun closeChannel() {
        printD("closeChannel")
        if (operating) {
            return
        }

        // The turn-off goes out only when the channel is confirmed open and neither the player nor
        // the recorder still uses it.
        if (playerOn || recorderOn) {
            return
        }

        if (!channelOn) {
            return
        }

        updateChannelOperatingState(true)

        val cmd = CommandTransferConst(CommandTransferConst.OP_SET_AUDIO_TURN_OFF, 0, null)
        cmd.setOnEventComplete {
            printD("sendCloseSound cmd response status ${it.eventStatus}")
            printD("theAudio receive close sound response time: ${System.currentTimeMillis()} ThreadName: ${Thread.currentThread().name}")

            // 0: success, 2: already closed
            channelOn = when(it.eventStatus) {
                0 -> {
                    printD("close success")
                    false
                }
                2 -> {
                    printE("close failed, already")
                    false
                }
                else -> {
                    printE("close failed, error: ${it.eventStatus}")
                    true
                }
            }

            // After any reply the audio channel is deregistered and `channelOn` ends false, so the
            // next open registers the callbacks again.
            Channel.channel?.deregisterAudioChannel()
            channelOn = false

            updateChannelOperatingState(false)
            updatePlayerAndRecorderState()
        }

        printD("theAudio sendCloseSoundChannelCmd time: ${System.currentTimeMillis()} ThreadName: ${Thread.currentThread().name}")
        Channel.channel?.cmdChannelSend(cmd)
    }

    private fun openPlayer() {
        printD("openPlayer channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        if (playerOn) {
            return
        }
        // Without options nothing starts and `playerOn` stays false, though the public caller
        // still goes on to `openChannel`.
        val options = this.options ?: return
        playerOn = true

        val speakerDevice = SpeakerDevice()
        speakerDevice.setCodecFormat(options.playerFormat)
        speakerDevice.sampleRate = options.playerSampleRate
        // AEC is on only when `aceEnable` equals exactly 1.
        speakerDevice.isAec = options.aceEnable == 1
        speakerDevice.dataPath = options.boardSpeakerType

        // Any earlier thread is closed before it is replaced, so no two players run at once.
        playerThread?.close()

        playerThread = PlayerThread(speakerDevice, options.onAudioDataCallback)
        playerThread?.start()
        updatePlayerAndRecorderState()
    }

    private fun closePlayer() {
        printD("closePlayer channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        if (!playerOn) {
            return
        }

        // The flag is cleared before the thread is closed. The thread reference is kept, and
        // `openPlayer` closes it again before creating a new one.
        playerOn = false

        playerThread?.close()
        updatePlayerAndRecorderState()
    }

    private fun openRecorder() {
        printD("openRecorder channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        if (recorderOn) {
            return
        }
        val options = this.options ?: return
        recorderOn = true

        val micDevice = MicDevice()
        micDevice.setSampleRate(options.recorderSampleRate)
        micDevice.setCodecFormat(options.recorderFormat)

        recorderThread?.close()
        // Captured frames go to `micDataReceiveCallback`, which decides whether they are sent.
        recorderThread = RecorderThread(micDevice, micDataReceiveCallback, this.options?.onAudioDataCallback)
        recorderThread?.start()
        updatePlayerAndRecorderState()

    }

    private fun closeRecorder() {
        printD("closeRecorder channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        if (!recorderOn) {
            return
        }

        recorderOn = false
        recorderThread?.close()
        updatePlayerAndRecorderState()
    }

    private fun closeAll() {
        printD("closeAll channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        // Only the local threads stop here; `closeChannel` is not called, so no turn-off command
        // is sent.
        closeRecorder()
        closePlayer()
    }

    // 0: offline, 2: online
    private val onStateChanged = OnStateChanged { newState, reason ->
        printD("newState $newState  reason $reason")
        when(newState) {
            0 -> {
                // Going offline stops the recorder and the player; no close command is sent. The
                // channel counts as closed, and an open still waiting for it is given up.
                channelOn = false
                if (operating && (playerOn || recorderOn)) updateChannelOperatingState(false)
                closeAll()
            }
            2 -> {
                // This is the only path to the turn-on command, so an open stays pending until the
                // link reports online; a repeated online report returns early once `channelOn` is
                // true.
                realOpenChannel()
            }
            else -> {
            }
        }
    }

    private val onTransmissionReceiver = OnTransmissionReceiver { transmissionUnPacked ->
        printDetail("audio data receiver: " +" ${transmissionUnPacked.sequence}" +"  length " + transmissionUnPacked.payload.size)
        // Each received payload goes to the current player thread; with no thread it is dropped.
        playerThread?.write(transmissionUnPacked.payload)
    }

    private val micDataReceiveCallback = OnDataReceiver { data ->
        printD("theAudio micDataReceive ${data.size} channelOn: $channelOn playerOn: $playerOn recorderOn: $recorderOn operating: $operating")
        // Frames are dropped, not buffered, until the open reply confirms the channel, and again
        // while any command is pending.
        if (channelOn && !operating) {
            printD("theAudio real send")
            onRecord(TransmissionPacked(data))
        }
    }

    private fun onRecord(transmissionPacked: TransmissionPacked) {
        Channel.channel?.audioChannelSend(transmissionPacked)
    }

    private fun printD(msg: String) {
        BKSmartLog.d("SoundManager", msg)
    }

    private fun printE(msg: String) {
        BKSmartLog.e("SoundManager", msg)
    }
    private fun printDetail(msg: String) {
        BKSmartLog.detail("SoundManager", msg)
    }
}
