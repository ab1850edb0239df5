/*
 * Takes frames in order, optionally blurs each with a bilateral filter on a cached thread pool
 * under a 300 ms timeout, optionally rotates it, and hands finished frames to the receiver in the
 * order they arrived. original wraps a frame in BitmapPacked, appends it to bitmapList under
 * listLock and starts it; the packed frame reports success, failure or timeout back through
 * onBitmapFilter. A failure or timeout drops the frame and reruns cycleCheck, while a success
 * reruns it only when that frame is at the head of the list.
 */
package com.telrolin.iot.smartsdk.core.gpuimage.manager

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix

import com.telrolin.iot.smartsdk.core.gpuimage.GPUImage
import com.telrolin.iot.smartsdk.core.gpuimage.filter.CustomGPUImageBilateralBlurFilter
import com.telrolin.iot.smartsdk.core.log.BKSmartLog
import com.telrolin.iot.smartsdk.core.utils.ContextHolder

import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import java.util.concurrent.locks.ReentrantLock

class FilterManager(private val receiver: OnFilterReceiver) {

    /**
     * Guards bitmapList across caller, pool and timer threads; because the lock is reentrant,
     * cycleCheck can lock again while its callers already hold it.
     */
    private val listLock = ReentrantLock()
    private val bitmapList = mutableListOf<BitmapPacked>()
    private val threadPool = Executors.newCachedThreadPool()


    fun original(bitmap: Bitmap, addFilter: Boolean, degrees: Float, sequence: Int) {
        val bitmapPacked = BitmapPacked(
            bitmap = bitmap,
            createTime = System.currentTimeMillis(),
            addFilter = addFilter,
            degrees = degrees,
            onBitmapFilter = onBitmapFilter,
            sequence = sequence
        )
        listLock.lock()
        bitmapList.add(bitmapPacked)
        listLock.unlock()
        // Started only after the frame is listed, because without a filter onSuccess runs
        // synchronously here and must find the frame in bitmapList to deliver it.
        bitmapPacked.startPacked()
    }

    private val onBitmapFilter =
        object : OnBitmapFilter {
            override fun onBitmapFilterSuccess(packed: BitmapPacked) {
                bitmapFilterSuccess(packed)
            }

            override fun onBitmapFilterFail(packed: BitmapPacked) {
                printE("onBitmapFilterFail createTime ${packed.createTime}")
                bitmapFilterFail(packed)
            }

            override fun onBitmapFilterTimeout(packed: BitmapPacked) {
                printE("onBitmapFilterTimeout createTime ${packed.createTime}")
                bitmapFilterFail(packed)
            }
        }

    private fun bitmapFilterFail(packed: BitmapPacked) {
        listLock.lock()
        bitmapList.remove(packed)
        // Removing a stuck head can unblock later finished frames, so delivery is retried.
        cycleCheck()
        listLock.unlock()
    }

    // Delivery is only triggered by the oldest pending bitmap, so output keeps its order
    private fun bitmapFilterSuccess(packed: BitmapPacked) {
        listLock.lock()
        val oldest = bitmapList.firstOrNull()
        if (oldest != null) {
            // Matches the head by createTime, not by reference; a success further back in the list
            // waits until the head settles.
            if (oldest.createTime == packed.createTime) {
                cycleCheck()
            }
        }
        listLock.unlock()
    }

    private fun cycleCheck() {
        listLock.lock()
        val tempList = mutableListOf<BitmapPacked>()
        // Delivery stops at the first frame still being filtered; later finished frames wait for it.
        bitmapList.takeWhile { it.result != null }.forEach {
            tempList.add(it)
            // The receiver runs on whichever thread settled the frame, with listLock still held.
            receiver.onBitmapReceive(it)
        }
        // Example: with A done, B pending and C done, only A is delivered and removed; C stays
        // until B settles or is dropped.
        bitmapList.removeAll(tempList.toSet())
        listLock.unlock()
    }

    interface OnFilterReceiver {
        fun onBitmapReceive(bitmapPacked: BitmapPacked)
    }

    interface OnBitmapFilter {
        fun onBitmapFilterSuccess(packed: BitmapPacked)
        fun onBitmapFilterFail(packed: BitmapPacked)
        fun onBitmapFilterTimeout(packed: BitmapPacked)
    }

    inner class BitmapPacked(
        private val bitmap: Bitmap,
        val createTime: Long,
        val addFilter: Boolean,
        private val degrees: Float,
        private val onBitmapFilter: OnBitmapFilter,
        val sequence: Int
    ) {
        var result: Bitmap? = null
        /**
         * Acts as a settle guard: the first of success, failure or timeout to take it handles the
         * frame, and any call that finds it held returns without acting.
         */
        private val filterLock = ReentrantLock()
        private var timer: Timer? = null

        private val timerTask = object : TimerTask() {
            override fun run() {
                // Success or failure is already being handled, so the timer only shuts itself
                // down.
                if (filterLock.isLocked) {
                    runCatching {
                        timer?.cancel()
                    }
                    return
                }
                filterLock.lock()
                onBitmapFilter.onBitmapFilterTimeout(this@BitmapPacked)
                runCatching {
                    timer?.cancel()
                }
                filterLock.unlock()
            }
        }


        /**
         * Each frame builds its own filter lazily, on the pool thread that first touches it.
         */
        private val gpuImageFilter: CustomGPUImageBilateralBlurFilter by lazy {
            CustomGPUImageBilateralBlurFilter().also {
                it.setDistanceNormalizationFactor(3f)
                it.setTexelSpacingMultiplier(4f)
            }
        }

        private val context: Context by lazy {
            ContextHolder.getContext()
        }

        fun startPacked() {
            // Unfiltered frames skip the timer and settle at once; timer stays null, so the later
            // cancel calls do nothing.
            if (addFilter) {
                startTimer()
                startFilter()
            } else {
                onSuccess(bitmap)
            }
        }

        private fun startFilter() {
            threadPool.submit {
                runCatching {
                    val gpuImage = GPUImage(context)
                    gpuImage.setFilter(gpuImageFilter)
                    gpuImage.setImage(bitmap)
                    val bitmapWithFilterApplied = gpuImage.bitmapWithFilterApplied
                    // A null result and any exception from the GPU pass both count as failure.
                    if (bitmapWithFilterApplied != null) {
                        onSuccess(bitmapWithFilterApplied)
                    } else {
                        onFail()
                    }
                }.onFailure {
                    onFail()
                }
            }
        }

        private fun onSuccess(bitmap: Bitmap) {
            if (filterLock.isLocked) {
                return
            }
            filterLock.lock()
            runCatching {
                timer?.cancel()
            }
            // Only positive angles rotate: 90 rotates, while 0 or -90 leave the bitmap unrotated.
            result = if (degrees > 0f) {
                rotateBitmap(bitmap, degrees)
            } else {
                bitmap
            }

            // result is set before reporting, because cycleCheck delivers only frames whose result
            // is non-null.
            onBitmapFilter.onBitmapFilterSuccess(this@BitmapPacked)
            filterLock.unlock()
        }

        private fun onFail() {
            if (filterLock.isLocked) {
                return
            }
            filterLock.lock()
            runCatching {
                timer?.cancel()
            }
            onBitmapFilter.onBitmapFilterFail(this@BitmapPacked)
            filterLock.unlock()
        }


        private fun startTimer() {
            timer = Timer()
            // The timeout fires 300 ms after the start. The timer is cancelled, with its thread,
            // on that first run or when the frame settles, so the 1000 ms period never repeats.
            timer?.schedule(timerTask, 300, 1000)
        }

        private fun rotateBitmap(source: Bitmap, degrees: Float): Bitmap {
            val matrix = Matrix()
            matrix.postRotate(degrees)
            // Rotates the whole source with filtering on; createBitmap sizes the output to the
            // rotated bounds, so 90 degrees turns a 640x480 frame into 480x640.
            return Bitmap.createBitmap(
                source, 0, 0, source.width, source.height, matrix, true
            )
        }


    }

    private fun printE(msg: String) {
        BKSmartLog.e("FilterManager", msg)
    }

}
