/*
 * Dumps a byte stream, such as video or audio data, into a new file under the external storage
 * directory, in armino_iot and then a folder for the day. writeAppend only queues chunks. A
 * background WriteThread started by open takes them from the shared queue and appends them to the
 * file in order, and close stops that thread. Chunks queued before open wait in the queue and are
 * written once the thread starts.
 */
package com.telrolin.iot.smartsdk.core.data;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.telrolin.iot.smartsdk.core.log.BKSmartLog;
import com.telrolin.iot.smartsdk.core.utils.ContextHolder;
import com.telrolin.iot.smartsdk.core.utils.DateUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 用于保存视频、音频等数据流(文件名中包含日期)
 */
public class IotDumpFile {
    private static final String TAG = "IotDumpFile";

    public  static final String ROOT_DIR = "armino_iot";
    public  static final int FMT_BIN   = 0;
    public  static final int FMT_TXT   = 1;
    public  static final int FMT_MJPEG = 2;
    public  static final int FMT_H264  = 3;

    public  static final int FMT_PCM  = 4;
    public  static final int FMT_G711A = 5;
    public  static final int FMT_G711U = 6;

    public  static final String BIZ_VIDEO_COMPLETE   = "video_complete";
    public  static final String BIZ_VIDEO_BAD        = "video_bad";
    public  static final String BIZ_VIDEO_ALL        = "video_all";

    public  static final String BIZ_AUDIO_UP_ORIGINAL_STREAM     = "audio_up_original_stream";
    public  static final String BIZ_AUDIO_UP_ENCODED_STREAM      = "audio_up_encoded_stream";
    public  static final String BIZ_AUDIO_UP_PACKED_STREAM       = "audio_up_packed_stream";

    public  static final String BIZ_AUDIO_DOWN_ORIGINAL_STREAM   = "audio_down_original_stream";
    public  static final String BIZ_AUDIO_DOWN_UNPACKED_STREAM   = "audio_down_unpacked_stream";
    public  static final String BIZ_AUDIO_DOWN_DECODED_STREAM    = "audio_down_decoded_stream";


    private final int fileType;

    private String bizType = "unknown";
    private String fileName = null;
    private WriteThread writeThread = null;
    private final ArrayBlockingQueue<byte[]> writeQueue = new ArrayBlockingQueue<>(5000);

    public IotDumpFile(String bizType, int type) {
        this.bizType = bizType;
        this.fileType = type;
    }

    /**
     * Returns false only when no storage directory is available. A failure to create the folder or
     * the file is not reported here, since checkDir's result is ignored and the file is opened on
     * the writer thread. On Android Q and later ContextHolder.context must be set, because it is
     * dereferenced there.
     */
    public boolean open() {
        Context context = ContextHolder.context;
        File file = getExternalStorageDirectory(context);
        if (file == null) {
            return false;
        }

        String folderPath = file.getAbsolutePath() + File.separator + ROOT_DIR + File.separator +
                DateUtil.INSTANCE.getDay();

        checkDir(folderPath);
        printD("open: folderPath " + folderPath);

        // The name joins bizType, the time from getTime and the extension for fileType, for
        // example video_all_ followed by the time and .h264.
        fileName = folderPath + File.separator + bizType + "_" +  getTime() + getFileType();

        printD("open: fileName " + fileName);

        writeThread = new WriteThread(fileName);
        writeThread.start();

        return true;
    }

    private File getExternalStorageDirectory(Context context) {
        // From Android Q on, the app-specific directory is used. getExternalFilesDir can return
        // null when storage is unavailable, which open reports as false. Earlier versions use the
        // shared storage root.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return context.getExternalFilesDir(null);
        }
        return Environment.getExternalStorageDirectory();
    }

    public void writeAppend(byte[] data) {
        // offer returns false without waiting when 5000 chunks are pending, and that result is
        // dropped, so the chunk is lost silently; a null chunk makes ArrayBlockingQueue throw
        // NullPointerException.
        writeQueue.offer(data);
    }

    /**
     * Clears the running flag and wakes the writer from take(); anything still queued after that
     * is not written.
     */
    public void close() {
        if (writeThread != null) {
            writeThread.close();
        }
    }

    private String getFileType() {
        String ret = ".unknown";
        switch (fileType) {
            case FMT_BIN:
                ret = ".bin";
                break;

            case FMT_TXT:
                ret = ".txt";
                break;

            case FMT_MJPEG:
                ret = ".jpg";
                break;

            case FMT_H264:
                ret = ".h264";
                break;

            case FMT_PCM:
                ret = ".pcm";
                break;

            case FMT_G711A:
                ret = ".g711a";
                break;

            case FMT_G711U:
                ret = ".g711u";
                break;

            default:
                break;
        }
        return ret;
    }

    private String getTime() {
        Date day = new Date();
        // Milliseconds (SS, at least two digits) are part of the name, so two opens with the same
        // bizType and type in the same second still get separate files.
        SimpleDateFormat df = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SS");

        return df.format(day);
    }

    private boolean checkDir(String folderPath) {
        File folder = new File(folderPath);
        if (folder.exists()) {
            printD(folder.getName() + " exists");
            // A plain file occupying the folder path is deleted and replaced by the directory.
            if (!folder.isDirectory()) {
                printD(folder.getName() + " not folder, delete it and create folder");
                folder.delete();
                folder.mkdirs();
            }
        } else {
            printD("create: " + folder.getName());
            folder.mkdirs();
        }

        return folder.exists();
    }

    private void printD(String msg) {
        BKSmartLog.INSTANCE.d(TAG, msg);
    }

    class WriteThread extends Thread {

        private final String fileName;

        /**
         * volatile so that the change made by close on the caller's thread is seen by the writer
         * loop.
         */
        private volatile boolean isRunning = true;


        public WriteThread(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public void run() {
            File file = new File(fileName);

            FileOutputStream fileOutputStream = null;
            try {
                // Append mode, so an existing file of the same name is extended rather than
                // truncated. If opening fails, the stream stays null, the loop is skipped and the
                // thread ends with queued chunks unwritten.
                fileOutputStream = new FileOutputStream(file, true);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            while(fileOutputStream != null && isRunning) {
                byte[] data;
                try {
                    // take blocks until a chunk arrives. close interrupts it, the
                    // InterruptedException is caught like any write error, and the loop then sees
                    // isRunning false and exits. An IOException from write is only printed, and
                    // the loop goes on with the next chunk.
                    data = writeQueue.take();
                    fileOutputStream.write(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            try {
                if (fileOutputStream != null) {
                    fileOutputStream.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        public void close() {
            isRunning = false;
            interrupt();
        }
    }
}
