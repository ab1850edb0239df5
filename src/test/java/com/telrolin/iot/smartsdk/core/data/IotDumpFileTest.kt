/*
 * Checks that IotDumpFile, opened for all video in H.264 format, puts appended bytes into a
 * timestamped file inside a per-day folder under the app's external files directory. The test
 * builds the SDK delegate, opens the dump and appends five bytes. It then polls the folder, since
 * the bytes may reach disk after writeAppend returns, and closes the dump only once the file has
 * been found or the wait has run out.
 */
package com.telrolin.iot.smartsdk.core.data

import com.telrolin.iot.smartsdk.delegate.BKSmartCameraDelegate
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class IotDumpFileTest {

    @Test
    fun bytesLandInTheDayFolderUnderTheExternalFilesDir() {
        val app = RuntimeEnvironment.getApplication()
        // Created and dropped at once: the test needs only what its construction sets up, and that
        // happens before open().
        BKSmartCameraDelegate(app)
        val dump = IotDumpFile(IotDumpFile.BIZ_VIDEO_ALL, IotDumpFile.FMT_H264)
        assertTrue(dump.open())
        dump.writeAppend(byteArrayOf(0, 0, 0, 1, 0x67))
        val day = File(app.getExternalFilesDir(null), "armino_iot/" + SimpleDateFormat("yyyyMMdd").format(Date()))
        // Polls every 20 ms for at most 5 s; the match is on a length of exactly 5 bytes, so
        // another file of a different size in the same folder is passed over.
        val deadline = System.currentTimeMillis() + 5000
        var file: File? = null
        while (System.currentTimeMillis() < deadline) {
            file = day.listFiles()?.firstOrNull { it.length() == 5L }
            if (file != null) break
            Thread.sleep(20)
        }
        dump.close()
        // The name must be video_all_, a four-digit year, five two-digit fields, a two- or
        // three-digit field and .h264; file is null here only if the wait ran out, and then !!
        // throws.
        assertTrue(file!!.name.matches(Regex("video_all_\\d{4}(_\\d{2}){5}_\\d{2,3}\\.h264")))
        assertArrayEquals(byteArrayOf(0, 0, 0, 1, 0x67), file.readBytes())
    }
}
