/*
 * Turns the typed audio choices from its Builder into plain Int values. The aceEnable flag becomes
 * 1 or 0, formats and sample rates become their enum codes, and the speaker type becomes its type
 * value. Builder defaults are aceEnable on, G711A at 8000 for both player and recorder, and an
 * ONBOARD speaker. The two callbacks stay null unless set, and no combination of values is
 * rejected.
 */
package com.telrolin.iot.smartsdk.options

import com.telrolin.iot.smartsdk.callback.OnAudioCallback
import com.telrolin.iot.smartsdk.callback.OnAudioDataCallback

class BkSmartCameraAudioOptions(builder: Builder) {

    /**
     * 1 when the Builder's aceEnable is true, otherwise 0.
     */
    val aceEnable: Int

    /**
     * Holds AudioFormat.format, so the default G711A gives 1; the recorder format field follows
     * the same rule.
     */
    val playerFormat: Int

    /**
     * Holds AudioRate.rate, so the default RATE_8K gives 8000.
     */
    val playerSampleRate: Int

    val recorderFormat: Int

    val recorderSampleRate: Int

    val boardSpeakerType: Int

    val onAudioCallback: OnAudioCallback?

    val onAudioDataCallback: OnAudioDataCallback?

    init {
        // Conversion happens once here, so later Builder changes do not affect an instance already
        // built.
        aceEnable = if (builder.aceEnable) 1 else 0
        playerFormat = builder.playerFormat.format
        playerSampleRate = builder.playerSampleRate.rate
        recorderFormat = builder.recorderFormat.format
        recorderSampleRate = builder.recorderSampleRate.rate
        boardSpeakerType = builder.boardSpeakerType.type
        onAudioCallback = builder.audioCallback
        onAudioDataCallback = builder.audioDataCallback
    }

    class Builder {
        var aceEnable: Boolean = true
            private set
        var playerFormat: AudioFormat = AudioFormat.G711A
            private set
        var playerSampleRate: AudioRate = AudioRate.RATE_8K
            private set
        var recorderFormat: AudioFormat = AudioFormat.G711A
            private set
        var recorderSampleRate: AudioRate = AudioRate.RATE_8K
            private set
        var boardSpeakerType: BoardSpeakerType = BoardSpeakerType.ONBOARD
            private set
        var audioCallback: OnAudioCallback? = null
            private set
        var audioDataCallback: OnAudioDataCallback? = null
            private set

        fun setAceEnable(aceEnable: Boolean) = apply {
            this.aceEnable = aceEnable
        }

        fun setPlayerFormat(playerFormat: AudioFormat) = apply {
            this.playerFormat = playerFormat
        }

        fun setPlayerSampleRate(playerSampleRate: AudioRate) = apply {
            this.playerSampleRate = playerSampleRate
        }

        fun setRecorderFormat(recorderFormat: AudioFormat) = apply {
            this.recorderFormat = recorderFormat
        }

        fun setRecorderSampleRate(recorderSampleRate: AudioRate) = apply {
            this.recorderSampleRate = recorderSampleRate
        }

        fun setBoardSpeakerType(boardSpeakerType: BoardSpeakerType) = apply {
            this.boardSpeakerType = boardSpeakerType
        }

        /**
         * Callback setters take only non-null values, so once a callback is set on a Builder it
         * cannot be cleared back to null.
         */
        fun setOnAudioCallback(callback: OnAudioCallback) = apply {
            this.audioCallback = callback
        }

        fun setAudioDataCallback(callback: OnAudioDataCallback) = apply {
            this.audioDataCallback = callback
        }

        fun build(): BkSmartCameraAudioOptions {
            return BkSmartCameraAudioOptions(this)
        }
    }

    override fun toString(): String {
        return "BkSmartCameraAudioOptions(aceEnable=$aceEnable, playerFormat=$playerFormat, playerSampleRate=$playerSampleRate, recorderFormat=$recorderFormat, recorderSampleRate=$recorderSampleRate, boardSpeakerType=$boardSpeakerType, onAudioCallback=$onAudioCallback, onAudioDataCallback=$onAudioDataCallback)"
    }
}
