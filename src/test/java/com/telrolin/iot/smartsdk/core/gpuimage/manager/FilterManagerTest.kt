/*
 * Checks FilterManager, which takes bitmaps through original() with a flag saying whether to
 * filter them and a sequence number, and hands them back through its OnFilterReceiver. The
 * received sequence numbers go into a blocking queue, so the test thread can wait for them with a
 * timeout. One test mixes filtered and unfiltered frames of very different sizes and requires them
 * to come back in their original order. The other checks that filtering leaves no timer threads
 * behind.
 */
package com.telrolin.iot.smartsdk.core.gpuimage.manager

import android.graphics.Bitmap
import com.telrolin.iot.smartsdk.core.utils.ContextHolder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class FilterManagerTest {
    private val out = LinkedBlockingQueue<Int>()
    private val manager = FilterManager(object : FilterManager.OnFilterReceiver {
        override fun onBitmapReceive(bitmapPacked: FilterManager.BitmapPacked) { out.add(bitmapPacked.sequence) }
    })

    /**
     * Runs after out and manager are set, since Kotlin runs property initialisers and init blocks
     * in declaration order; the manager is therefore built before the application is set, and only
     * its later calls can see it.
     */
    init {
        ContextHolder.setApplication(RuntimeEnvironment.getApplication())
    }

    /**
     * Noise reduction filters frames on a thread pool; in each round a small and a large frame are
     * filtered while the frame after each is not, and all must leave in the order they came.
     */
    @Test
    fun framesLeaveInOrderWhenSomeAreFiltered() {
        // Small is 600x450 and large 2400x1800, so the two frames take very different times to
        // filter.
        val (small, large) = listOf(600, 2400).map { Bitmap.createBitmap(it, it * 3 / 4, Bitmap.Config.ARGB_8888) }
        val tiny = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888)
        // A filtered warm-up frame with sequence 0 is waited for first, so the rounds below start
        // only after one frame has passed all the way through.
        manager.original(tiny, true, 0f, 0)
        val got = mutableListOf(out.poll(5, TimeUnit.SECONDS))
        for (round in 0 until 10) {
            // Round r sends sequences 4r+1 to 4r+4: small filtered, tiny unfiltered, large
            // filtered, tiny unfiltered; round 9 ends at 40, so 41 numbers are expected in all.
            listOf(small to true, tiny to false, large to true, tiny to false).forEachIndexed { i, (bitmap, filter) ->
                manager.original(bitmap, filter, 0f, 4 * round + i + 1)
            }
            // poll gives null after 5 s, which then fails the comparison instead of blocking the
            // test for ever.
            repeat(4) { got.add(out.poll(5, TimeUnit.SECONDS)) }
        }
        assertEquals((0..40).toList(), got)
    }

    /** Each filtered frame's timeout timer ends with the frame, so no timer threads pile up. */
    @Test
    fun filteredFramesLeaveNoTimerThreads() {
        // java.util.Timer names its threads Timer-0, Timer-1 and so on unless it is given a name.
        fun timers() = Thread.getAllStackTraces().keys.count { it.name.startsWith("Timer-") }
        val before = timers()
        repeat(10) { manager.original(Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888), true, 0f, it) }
        repeat(10) { out.poll(5, TimeUnit.SECONDS) }
        // Gives cancelled timer threads a moment to end before they are counted.
        Thread.sleep(100)
        // At most as many as before, not exactly as many, so unrelated timers that end meanwhile
        // do not fail the test.
        assertTrue(timers() <= before)
    }
}
