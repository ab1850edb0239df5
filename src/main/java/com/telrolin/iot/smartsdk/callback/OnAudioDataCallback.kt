package com.telrolin.iot.smartsdk.callback

/**
 * 双向音频数据回调
 */
interface OnAudioDataCallback {
    /**
     * 上行原始音频数据
     */
    fun onAudioUpOriginalStream(pcmData: ByteArray)

    /**
     * 上行编码格式的音频数据
     */
    fun onAudioUpEncodedStream(encodedData: ByteArray, format: Int)

    /**
     * 下行解包后的音频数据
     */
    fun onAudioDownUnpackedStream(unpackedData: ByteArray, format: Int)

    /**
     * 下行播放给手机的音频数据
     */
    fun onAudioDownDecodedStream(pcmData: ByteArray)
}
