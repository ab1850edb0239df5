/*
 * Command channel over one TCP socket: callers queue commands with write(), a writer thread packs
 * and sends them, and a reader thread unpacks incoming bytes into events. Each sent command stays
 * in ackList with its timer running until an event with its opcode arrives marked complete, and a
 * timer that fires reports state 0 with reason 3. Events whose opcode carries the notify flags
 * skip ackList and go to the notify receiver instead. connect() opens the socket and starts both
 * threads on a background thread, and disconnect() tears them down and drops every pending
 * command.
 */
package com.telrolin.iot.smartsdk.core.channel;

import com.telrolin.iot.smartsdk.core.callback.OnEventReceiver;
import com.telrolin.iot.smartsdk.core.callback.OnNotifyReceiver;
import com.telrolin.iot.smartsdk.core.callback.OnStateChanged;
import com.telrolin.iot.smartsdk.core.callback.OnTimeout;
import com.telrolin.iot.smartsdk.core.log.BKSmartLog;
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst;
import com.telrolin.iot.smartsdk.core.pack.EventTransferConst;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class CmdTcpChannel {
    private static final String TAG = "CmdTcpChannel";
    /**
     * Bytes asked for in each read; a larger burst arrives over several reads.
     */
    private static final int FIFO_SIZE = 2048;

    /**
     * Capacity 5000; write() drops a command once the queue is full instead of blocking.
     */
    private final ArrayBlockingQueue<CommandTransferConst> writeQueue = new ArrayBlockingQueue<>(5000);
    /**
     * Read and changed from both the writer and the reader thread, so a thread-safe list.
     */
    private final List<CommandTransferConst> ackList = new CopyOnWriteArrayList<>();
    private String ip = "192.168.0.1";
    private int port = 7150;
    /**
     * Created by ConnectThread and nulled by disconnect(); ConnectThread opens a new socket only
     * while this is null.
     */
    private Socket tcpSocket = null;
    private WriteThread mWriteThread = null;
    private ReadThread mReadThread = null;
    private InputStream tcpInputStream = null;
    private OutputStream tcpOutputStream = null;
    private OnStateChanged onStateChanged = null;
    /**
     * Shared by every sent command, since WriteThread passes this instance to startTimeout; its
     * firing reports state 0 with reason 3, the same code as a failed read.
     */
    public OnTimeout onTimeout = new OnTimeout(){
        @Override
        public void onTimeout() {
            printD("cmd timeout");
            stateChanged(0, 3);
        }
    };
    /**
     * While null, notification events are skipped.
     */
    private OnNotifyReceiver onNotifyReceiver = null;

    public CmdTcpChannel(String ip, int port, OnStateChanged onStateChanged){
        this.ip = ip;
        this.port = port;
        this.onStateChanged = onStateChanged;
    }

    // newState: 0 disconnected, 1 connecting, 2 connected, 3 disconnecting
    public void stateChanged(int newState, int reason) {
        if (onStateChanged == null)
            return;
        onStateChanged.onStateChanged(newState, reason);
    }

    /**
     * Returns after at most 500 ms even if the socket is still connecting; the final state 2 or 0
     * comes later from ConnectThread. Listeners see state 1 twice, once from here and once from
     * the thread; this one is reported before the thread starts, so it never follows its state 2.
     */
    public void connect() {
        ConnectThread connectThread = new ConnectThread();
        stateChanged(1, 0);
        connectThread.start();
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
     * Returns at once; a command refused by the full queue is only logged, never sent or timed.
     */
    public void write(CommandTransferConst packer) {
        boolean ret = writeQueue.offer(packer);
        if(!ret){
            printD("Queue buffer full");
        }
    }

    /**
     * Matches on opcode alone, in send order, so with two pending commands of one opcode the older
     * one gets the event; returns null when none matches.
     */
    public CommandTransferConst getAckCmd(int opcode){
        for (int i = 0; i < ackList.size(); i++){
            CommandTransferConst cmd = ackList.get(i);
            if (cmd.getOpcode() == opcode){
                return cmd;
            }
        }
        return null;
    }

    /**
     * Does not cancel the command's timer; eventDataHandle cancels it before calling this.
     */
    public void RemoveAckCmd(CommandTransferConst cmd){
        ackList.remove(cmd);
    }

    /**
     * Streams and socket are closed first so a reader blocked in read() wakes with an exception;
     * interrupt() then wakes a writer blocked in take(). The reader's catch may report state 0
     * with reason 3 before the final state 0 with reason 0. Each join waits at most 500 ms.
     * Synchronized: a second call, such as the one the reader's state 0 leads to through the
     * service's timeout(), waits for the first instead of clearing the fields it is using.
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
            // With the socket and both thread fields null, the next connect() opens a new socket
            // and starts new threads.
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
        // Queued commands are discarded, not sent on a later connection.
        writeQueue.clear();
        // A pending command's timer would otherwise still fire, and end a later connection.
        for (CommandTransferConst cmd : ackList) cmd.cancelTimeout();
        ackList.clear();
        printD("close read thread ---");

        stateChanged(0, 0);

        return 0;
    }

    /**
     * Queues the keep-alive command like any other. Only when its event status is 0 is the read
     * timeout set to twice the value, in the milliseconds setSoTimeout takes: 5000 gives 10000,
     * and a read idle that long throws in ReadThread, which reports state 0 with reason 3.
     */
    public void keepAlive(int timeout) {
        CommandTransferConst cmd = new CommandTransferConst(CommandTransferConst.OP_SET_KEEP_ALIVE, timeout, null);
        cmd.setOnEventComplete(new OnEventReceiver() {
            @Override
            public void onComplete(CommandTransferConst cmd) {
                if(cmd.getEventStatus() != 0){
                    printD("keep alive set failed, error: " + cmd.getEventStatus());
                }else{
                    printD("keep alive set success");
                    if (tcpSocket == null) {
                        printD("tcpSocket is null");
                        return;
                    }
                    try {
                        printD("set timeout: " + timeout * 2);
                        tcpSocket.setSoTimeout(timeout * 2);
                    }
                    catch(SocketException e){
                        e.printStackTrace();
                    }
                }
            }
        });

        write(cmd);
    }

    public void setOnNotifyReceiver(OnNotifyReceiver onNotifyReceiver) {
        this.onNotifyReceiver = onNotifyReceiver;
    }

    /**
     * ret turns true only when the socket, its streams and both threads are in place; it then
     * picks state 2, otherwise state 0 with reason 2.
     */
    class ConnectThread extends Thread
    {
        boolean ret = false;

        @Override
        public void run() {
            stateChanged(1, 0);
            try {
                // An existing socket is reused; only a null one is opened.
                if (tcpSocket == null) {
                    int i = 0;
                    // Up to ten attempts back to back with no pause; the first socket that
                    // connects ends the loop.
                    while (i < 10) {
                        printD("IP: " + ip + " Port: " + port + " Index: " + i);
                        try {
                            tcpSocket = new Socket(ip, port);
                            break;
                        }
                        catch (Exception e) {
                            printD(e.getMessage());
                        }
                        i++;
                    }
                    tcpInputStream = tcpSocket.getInputStream();
                    tcpOutputStream = tcpSocket.getOutputStream();
                }

                if(mWriteThread == null){
                    mWriteThread = new WriteThread();
                    mWriteThread.start();
                }
                if(mReadThread == null){
                    mReadThread = new ReadThread();
                    mReadThread.start();
                }

                ret = true;
            }
            catch (Exception e) {
                printD( e.getMessage());
            }

            if(ret) {
                stateChanged(2, 0);
            }else{
                stateChanged(0, 2);
            }

        }
    }

    /**
     * The only consumer of writeQueue, blocking in take() while it is empty; the first exception
     * ends the loop, including the InterruptedException that disconnect() causes through
     * interrupt().
     */
    class WriteThread extends Thread {
        private boolean running = true;

        @Override
        public void run(){
            printD("Start WriteThread");
            while(running){
                try {
                    CommandTransferConst packer = writeQueue.take();
                    byte[] data = packer.pack();
                    // A command that packs to null is neither registered nor timed.
                    if(data == null){
                        printD("WriteThread unknown data");
                        continue;
                    }
                    printD("WriteThread: " + data.length + " opcode: " + packer.getOpcode());
                    // Registered, and its timer started, before the bytes go out, so a reply read
                    // at once can already be matched and cancel the timer.
                    ackList.add(packer);
                    packer.startTimeout(onTimeout);

                    printD("write +++");
                    tcpOutputStream.write(data);

                    printD("write ---");

                    printD("WriteThread send data complete");
                }catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }

            // Same cleanup as disconnect() on any exit, but no state is reported from here.
            writeQueue.clear();
            for (CommandTransferConst cmd : ackList) cmd.cancelTimeout();
            ackList.clear();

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
     * Each pass reads into a new 2048-byte buffer; any exception, including a read timeout set by
     * keepAlive, reports state 0 with reason 3 and ends the loop.
     */
    class ReadThread  extends Thread {
        private boolean running = true;

        /**
         * Passed into each unpackEvt call with the new bytes and replaced by its return value;
         * empty for every new reader.
         */
        private byte[] remain = new byte[0];

        @Override
        public void run(){
            printD("Start ReadThread");
            while(running){
                try{
                    byte[] data = new byte[FIFO_SIZE];
                    int ret = tcpInputStream.read(data);
                    printD("GET SIZE: " + ret);
                    // Keeps only the bytes read: a read of 300 gives a 300-byte array.
                    byte[] newBuffer = new byte[ret];
                    System.arraycopy(data, 0, newBuffer, 0, ret);
                    eventDataHandle(newBuffer);
                }
                catch (Exception e) {
                    e.printStackTrace();
                    stateChanged(0, 3);
                    break;
                }
            }
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Runs on the reader thread, so the notify receiver is called there.
         */
        public void eventDataHandle(byte[] data){
            List<EventTransferConst> evtList = new ArrayList<>();
            remain = EventTransferConst.unpackEvt(evtList, remain, data);

            for(int i = 0; i < evtList.size(); i++){
                EventTransferConst evt = evtList.get(i);
                printD("opcode: " + evt.getOpcode() + " seq: " + evt.getSequence() + " complete: " + evt.isComplete());

                // opcodes whose high byte is 0xFF are notifications, not command acks
                if((evt.getOpcode() & EventTransferConst.EVT_NOTIFY_FLAGS) == EventTransferConst.EVT_NOTIFY_FLAGS){
                    if (onNotifyReceiver != null)
                        onNotifyReceiver.onComplete(evt);
                    continue;
                }

                CommandTransferConst cmd = getAckCmd(evt.getOpcode());
                if(cmd == null){
                    printD("unknown evt, opcode: " + evt.getOpcode() + " complete: " + evt.isComplete() + " seq: " + evt.getSequence());
                    continue;
                }

                // Every matching event cancels the timer, but only a complete one removes the
                // command, so several partial events can go to one command.
                cmd.addEvt(evt);
                cmd.cancelTimeout();
                if(evt.isComplete()){
                    RemoveAckCmd(cmd);
                }
            }
        }

        public void close() {
            running = false;
        }
    }

    private static void printD(String msg){
        BKSmartLog.INSTANCE.d(TAG, msg);
    }
}
