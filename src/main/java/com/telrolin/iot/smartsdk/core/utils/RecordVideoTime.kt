/*
 * Logs timing checkpoints for camera frames so that one frame can be followed through its stages
 * by sequence number: sending, receiving, full reception, decode end, filter end, IoT return and
 * display. The first two take their times from the packet header, and the rest stamp
 * System.currentTimeMillis() when called. Nothing is stored; each call only writes one detail log
 * line tagged RecordVideoTime.
 */
package com.telrolin.iot.smartsdk.core.utils

import com.telrolin.iot.smartsdk.core.data.BasicHead
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.video.CameraFramePacket
import com.telrolin.iot.smartsdk.core.video.ImageFrame

object RecordVideoTime {

    /**
     * 记录发送下位机时间
     */
    fun recordSendTime(cameraFramePacket: CameraFramePacket, head: BasicHead) {
        val sequence = cameraFramePacket.id
        val sendTime = head.timestamp
        val packetIndex = cameraFramePacket.count
        printD("sequence => $sequence sendTime => $sendTime packetIndex => $packetIndex")
    }

    /**
     * 接受下位机时间
     */
    fun recordReceiveTime(cameraFramePacket: CameraFramePacket, head: BasicHead) {
        val sequence = cameraFramePacket.id
        val receiveTime = head.createTime
        val packetIndex = cameraFramePacket.count
        printD("sequence => $sequence receiveTime => $receiveTime packetIndex => $packetIndex")
    }

    /**
     * 完成接收时间
     */
    fun recordCompleteReceiveTime(imageFrame: ImageFrame) {
        // These are wall-clock milliseconds, so a stage's duration is the difference between two
        // logged values: 1200 at completion and 1235 at decode end means 35 ms.
        val receiveTime = System.currentTimeMillis()
        val sequence = imageFrame.sequence
        printD("sequence => $sequence recordCompleteReceiveTime => $receiveTime")
    }

    /**
     * 视频结束解码时间
     */
    fun recordDecodeEndTime(imageFrame: ImageFrame, type: String) {
        val receiveTime = System.currentTimeMillis()
        val sequence = imageFrame.sequence
        printD("sequence => $sequence decodeEndTime => $receiveTime type => $type")
    }

    /**
     * 记录视频处理结束时间
     */
    fun recordFilterEndTime(sequence: Int) {
        val receiveTime = System.currentTimeMillis()
        printD("sequence => $sequence filterEndTime => $receiveTime")
    }

    /**
     * 记录IOT返回图像时间
     */
    fun recordIotReceiveTime(sequence: Int) {
        val receiveTime = System.currentTimeMillis()
        printD("sequence => $sequence iotReceiveTime => $receiveTime")
    }

    /**
     * 展示时间
     */
    fun recordShowTime(sequence: Int) {
        val receiveTime = System.currentTimeMillis()
        printD("sequence => $sequence showTime => $receiveTime")
    }

    private fun printD(msg: String) {
        BKSmartLog.detail("RecordVideoTime", msg)
    }
}
