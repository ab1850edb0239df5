/*
 * Byte channel over one TCP socket: callers queue byte arrays or packed transmissions with
 * write(), a writer thread sends them in queue order, and a reader thread unpacks incoming bytes
 * and passes each result to the transmission receiver. Nothing here tracks replies or times them
 * out. connect() does the blocking socket work on a background thread and ends with state 2 or
 * state 0 with reason 2. disconnect() closes the socket and stops both threads, and either
 * thread's own failure reports state 0 with reason 3.
 */
package com.telrolin.iot.smartsdk.core.channel;

import android.os.NetworkOnMainThreadException;

import com.telrolin.iot.smartsdk.core.callback.OnStateChanged;
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver;
import com.telrolin.iot.smartsdk.core.log.BKSmartLog;
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked;
import com.telrolin.iot.smartsdk.core.pack.TransmissionUnpacked;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;

public class TcpChannel {
    private static final String TAG = "TcpChannel";
    /**
     * Bytes asked for in each read; a larger burst arrives over several reads.
     */
    private static final int FIFO_SIZE = 2048;

    private String ip = "192.168.0.1";
    private int port = 7150;
    private Socket tcpSocket = null;
    /**
     * Holds at most 5000 arrays; write() drops data once the queue is full.
     */
    private final ArrayBlockingQueue<byte[]> writeQueue = new ArrayBlockingQueue<>(5000);
    private WriteThread mWriteThread = null;
    private ReadThread mReadThread = null;
    /**
     * Set only by the constructor; while null, received bytes are discarded unparsed.
     */
    private OnTransmissionReceiver onTransmissionReceiver = null;
    private InputStream tcpInputStream = null;
    private OutputStream tcpOutputStream = null;
    private OnStateChanged onStateChanged = null;

    public TcpChannel(String ip, int port, OnStateChanged onStateChanged, OnTransmissionReceiver onTransmissionReceiver) {
        this.ip = ip;
        this.port = port;
        this.onStateChanged = onStateChanged;
        this.onTransmissionReceiver = onTransmissionReceiver;
    }

    // newState: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
    public void stateChanged(int newState, int reason) {
        printD("onStateChanged newState: " + newState);
        if (onStateChanged == null)
            return;
        onStateChanged.onStateChanged(newState, reason);
    }

    /**
     * Waits at most 500 ms; the outcome, state 2 or state 0 with reason 2, comes from
     * ConnectThread, which also reports state 1 itself.
     */
    public void connect() {
        ConnectThread connectThread = new ConnectThread();
        connectThread.start();
        stateChanged(1, 0);
        try {
            connectThread.join(500L);
        }
        catch (InterruptedException e) {
            // An interrupted wait reports state 0 with reason 2, the same code as a failed
            // connect.
            stateChanged(0, 2);
            e.printStackTrace();
        }
    }

    /**
     * Packs on the caller's thread and queues the bytes, which the writer sends unchanged.
     */
    public void write(TransmissionPacked packer) {
        byte[] data = packer.pack();
        printD("write transmissionPacker: " + data.length);
        write(data);
    }

    /**
     * Never blocks; when 5000 arrays are queued the new data is only logged as dropped.
     */
    public void write(byte[] data){
        boolean ret = writeQueue.offer(data);
        if(!ret){
            printD("Queue buffer full");
        }
    }

    /**
     * Closing the socket first wakes a blocked read, and interrupt wakes a blocked take. Both
     * thread loops report state 0 with reason 3 on exit, so listeners may see that pair before the
     * final state 0 with reason 0. A socket still opening is closed too, which ends that connect.
     */
    public synchronized int disconnect(){
        printD("close write thread +++");
        stateChanged(3, 0);
        if(tcpInputStream != null){
            try {
                tcpInputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            tcpInputStream = null;
        }
        if(tcpOutputStream != null){
            try {
                tcpOutputStream.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            tcpOutputStream = null;
        }
        if(tcpSocket != null){
            try {
                tcpSocket.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            tcpSocket = null;
        }

        if (mWriteThread != null) {
            mWriteThread.close();
            mWriteThread.interrupt();
            try {
                mWriteThread.join(500L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mWriteThread = null;
        }
        printD("close write thread ---");

        printD("close read thread +++");
        if (mReadThread != null) {
            mReadThread.close();
            mReadThread.interrupt();
            try {
                mReadThread.join(500L);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            mReadThread = null;
        }
        // Data still queued is discarded rather than sent after a reconnect.
        writeQueue.clear();
        printD("close read thread ---");

        stateChanged(0, 0);

        return 0;
    }

    /**
     * ret becomes true only once the socket is open and both threads run; any caught exception
     * leaves it false.
     */
    class ConnectThread extends Thread
    {
        boolean ret = false;

        @Override
        public void run() {
            stateChanged(1, 0);
            try {
                // A socket without a running read thread is one the peer closed or one whose
                // connect failed: it is closed, and a new one is opened.
                if (tcpSocket != null && (mReadThread == null || !mReadThread.isRunning())) {
                    tcpSocket.close();
                    tcpSocket = null;
                }
                if (tcpSocket == null) {
                        printD("IP: " + ip + " Port: " + port);
                        // A single attempt with no retry; any IOException leads to state 0 with
                        // reason 2. Stored before it connects, so that disconnect() can close it.
                        Socket socket = tcpSocket = new Socket();
                        socket.connect(new InetSocketAddress(ip, port));
                        tcpInputStream = socket.getInputStream();
                        tcpOutputStream = socket.getOutputStream();
                }

                // Running threads are kept, so a repeated connect starts no new ones. Once
                // disconnect() has run there is no socket, and this connect fails.
                synchronized (TcpChannel.this) {
                    if (tcpSocket == null) {
                        throw new SocketException("Socket closed");
                    }
                    // A thread whose loop has ended is replaced, so a reconnect after either
                    // thread failed starts it again.
                    if(mWriteThread == null || !mWriteThread.isRunning()){
                        mWriteThread = new WriteThread();
                        mWriteThread.start();
                    }
                    if(mReadThread == null || !mReadThread.isRunning()){
                        mReadThread = new ReadThread();
                        mReadThread.start();
                    }
                }

                ret = true;
            }
            catch (NetworkOnMainThreadException e) {
                e.printStackTrace();
            }
            catch (SocketException e) {
                e.printStackTrace();
            }
            catch (UnknownHostException e) {
                e.printStackTrace();
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            if(ret) {
                stateChanged(2, 0);
            }else{
                stateChanged(0, 2);
            }

        }
    }

    /**
     * Sends each queued array whole and in queue order; on any exception, the interrupt from
     * disconnect() included, it leaves the loop and discards what is still queued.
     */
    class WriteThread extends Thread {
        /**
         * Volatile so that close() from the disconnecting thread is seen by this loop and by
         * ConnectThread's isRunning checks.
         */
        private volatile boolean running = true;

        @Override
        public void run(){
            printD("Start WriteThread");
            while(running){
                try {
                    byte[] data = writeQueue.take();
                    if(data == null){
                        printD("WriteThread unknown data");
                        continue;
                    }

                    tcpOutputStream.write(data);
                    printD("WriteThread send data complete");
                }catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            writeQueue.clear();
            stateChanged(0, 3);
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public void close() {
            running = false;
        }
    }

    /**
     * Reads up to 2048 bytes per pass and hands on exactly the bytes read; a read returning 120
     * gives a 120-byte array.
     */
    class ReadThread  extends Thread {
        private volatile boolean running = true;

        /**
         * Passed into each unpack call with the new bytes and replaced by its return value; empty
         * for every new reader.
         */
        byte[] remain = new byte[0];

        @Override
        public void run(){
            printD("Start ReadThread");
            while(running){
                try{
                    byte[] data = new byte[FIFO_SIZE];
                    int ret = tcpInputStream.read(data);
                    byte[] newBuffer = new byte[ret];
                    System.arraycopy(data, 0, newBuffer, 0, ret);
                    onDataReceiver(newBuffer);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // Cleared before the report, so a connect started from the state listener
                    // already sees this reader as stopped and replaces it.
                    running = false;
                    stateChanged(0, 3);
                    break;
                }
            }
            running = false;
        }

        /**
         * Runs on the reader thread, so the receiver's onComplete is called there, once per
         * unpacked result in list order.
         */
        public void onDataReceiver(byte[] data){
            // Returns before unpacking, so bytes received while no receiver is set are not kept in
            // remain either.
            if(onTransmissionReceiver == null){
                printD("onTransmissionReceiver is null");
                return;
            }

            List<TransmissionUnpacked> unpackedList = new ArrayList<>();
            remain = TransmissionUnpacked.unpack(unpackedList, remain, data);

            for(int i = 0; i < unpackedList.size(); i++){
                onTransmissionReceiver.onComplete(unpackedList.get(i));
            }
        }

        public boolean isRunning() {
            return running;
        }

        public void close() {
            running = false;
        }
    }

    private void printD(String msg){
        BKSmartLog.INSTANCE.d(TAG, msg);
    }
}
