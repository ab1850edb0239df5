/*
 * Manages one peer-to-peer session to a device described by a DID model, carrying three channels
 * (command, audio and a third channel). connect() opens the session through connectSession(), then
 * starts one WriteThread and one ReadThread per channel. Callers queue packets with
 * cmdChannelWrite or audioChannelWrite, and each WriteThread drains its queue into PPCS_Write. On
 * the command channel a sent command waits in the write thread's ack list until the read thread
 * matches reply events to it by opcode; notification events go to the notify receiver, and data on
 * the other channels is unpacked for the per-channel transmission listener. A shared state (0
 * idle, 1 connecting, 2 connected, 3 disconnecting) is guarded by stateLock and pushed to the
 * per-channel state listeners, while mSession and wantToConnect are guarded by lock so
 * disconnect() can break a connect that is still in progress.
 */
package com.telrolin.iot.smartsdk.core.channel;

import android.content.Context;

import com.telrolin.iot.smartsdk.core.callback.OnNotifyReceiver;
import com.telrolin.iot.smartsdk.core.callback.OnStateChanged;
import com.telrolin.iot.smartsdk.core.callback.OnTransmissionReceiver;
import com.telrolin.iot.smartsdk.core.log.BKSmartLog;
import com.telrolin.iot.smartsdk.core.pack.CommandTransferConst;
import com.telrolin.iot.smartsdk.core.pack.EventTransferConst;
import com.telrolin.iot.smartsdk.core.pack.TransmissionPacked;
import com.telrolin.iot.smartsdk.core.pack.TransmissionUnpacked;
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.DIDModel;
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.P2PUtil;
import com.telrolin.iot.smartsdk.core.thirdparty.cs2.SessionModel;
import com.p2p.P2PSDK;
import com.p2p.pppp_api.PPCS_APIs;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods here run on caller threads as well as on the six worker threads and any detection or
 * ping threads, and the workers call back into this object.
 */
public class CS2Channel {
    /**
     * Channel indexes 0 to 2 serve both as the byte channel number passed to the PPCS calls and as
     * the index into every per-channel array below; CS2_CHANNEL_MAX sizes those arrays.
     */
    public static final int CS2_CHANNEL_CMD = 0;
    public static final int CS2_CHANNEL_AUD = 1;
    public static final int CS2_CHANNEL_IMG = 2;
    public static final int CS2_CHANNEL_MAX = 3;
    /**
     * Initial mSession before any connect; forceCloseChannel treats exactly this value as a
     * connect still pending and calls PPCS_Connect_Break.
     */
    private static final int DEFAULT_SESSION = -100;
    /**
     * Set after a session is force-closed, or returned by connectSession when the new session
     * fails its check; because it is negative, connect reports failure and a later connect may
     * proceed.
     */
    private static final int INVALIDATE_SESSION = -101;
    private static final String TAG = "CS2Channel";
    private final P2PSDK mP2PSDK;
    private final DIDModel model;
    /**
     * Listener slots indexed by channel; they are assigned only under stateLock.
     */
    private final OnStateChanged[] onStateChangedCallback = new OnStateChanged[CS2_CHANNEL_MAX];
    private final OnTransmissionReceiver[] onTransmissionReceiverCallback = new OnTransmissionReceiver[CS2_CHANNEL_MAX];
    /**
     * One worker per channel; connect() fills empty or finished slots, and disconnect() joins and
     * nulls them.
     */
    private final WriteThread[] channelWriteThread = new WriteThread[CS2_CHANNEL_MAX];
    private final ReadThread[] channelReadThread = new ReadThread[CS2_CHANNEL_MAX];
    /**
     * Details of the last session that connectSession checked; getSessionModel returns it, and it
     * is null until then or after a failed check.
     */
    SessionModel info = null;
    private OnNotifyReceiver onNotifyReceiver = null;
    private int mSession = DEFAULT_SESSION;
    /**
     * Replaced by the detection thread when a relay session's mode changes.
     */
    private SessionModel sessionModel = null;
    /**
     * 0 idle, 1 connecting, 2 connected, 3 disconnecting; the write methods only queue data while
     * it is 2.
     */
    private int state = 0;
    private final Object stateLock = new Object();
    /**
     * Guards mSession and wantToConnect; it is reentrant, so connect can call forceCloseChannel
     * while holding it.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Cleared by forceCloseChannel; connect reads it after connectSession returns so a session
     * cancelled mid-connect is closed at once.
     */
    private boolean wantToConnect = true;
    public final int Allow_Check_Buffer = 0;

    /**
     * Configures the shared SDK instance with the context and replaces model.did with its checked
     * form; the boolean from checkDID is discarded here.
     */
    public CS2Channel(DIDModel model, Context context) {
        this.model = model;
        mP2PSDK = P2PSDK.getInstance();
        mP2PSDK.configP2PSDK(context);
        checkDID(this.model);
    }

    /*
        检查初始字符串
    */
    public boolean checkDID(DIDModel model) {
        // Overwrites this.model.did with the SDK's checked form, or with null when the SDK rejects
        // it, and then requires an init string of at least 18 characters, so a 17-character string
        // returns false even though the DID passed. It reads the argument but writes this.model;
        // both are the same object when called from the constructor.
        printD("did: " + model.did);
        //首先检查DID是否有效
        this.model.did = mP2PSDK.checkDID(model.did);
        // On rejection the SDK's last result text is logged, and the null DID stays in the model.
        if (this.model.did == null) {
            printD(mP2PSDK.mLastResultString);
            return false;
        }
        /*
            检查初始字符串是否有效
         */
        return model.initString != null && model.initString.length() >= 18;
    }

    /*
        对初始字符串进行加强
    */
    public String getServerString(String initString) {
        // Without the 0x7X timeout feature the init string comes back unchanged. With it, the
        // string becomes a JSON object holding the original as InitString plus 0x7X_Timeout 30 and
        // AllowRP2P 1, and a JSON error yields an empty string.
        String serverString = initString;
        if (P2PSDK.AVAILABLE_0x7X_Timeout) {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("InitString", initString);
                jsonObject.put("0x7X_Timeout", 30);
                jsonObject.put("AllowRP2P", 1);
                serverString = jsonObject.toString().trim();
            } catch (JSONException e) {
                printD("getInitString error: " + e.getMessage());
                serverString = "";
            }
        }

        return serverString;
    }

    /*
        检测会话模式变化
    */
    public void startDetectRP2PWithSessionModel(SessionModel model) {
        // Polls the session every 100 ms for at most 60 s on its own thread. It stops early when
        // the check returns null, or when the reported mode first differs from the mode in the
        // given model; in that case it keeps the new model in sessionModel.
        printD("startDetectRP2PWithSessionModel Enter.");
        new Thread(new Runnable() {
            @Override
            public void run() {
                long s_time = System.currentTimeMillis();
                while (System.currentTimeMillis() - s_time <= 60 * 1000) {
                    final SessionModel new_model = mP2PSDK.checkSession(model.session);
                    if (new_model == null) {
                        printD("Thread_PPCS_Check exit for " + mP2PSDK.mLastResultString);
                        break;
                    }

                    if (!model.mode.equals(new_model.mode)) {
                        printD(String.format("[%s] Mode is changed!! Mode: %s -> %s, DID=%s,Session=%d,Local=%s:%d,Rmt=%s:%d\n",
                                P2PUtil.getTimeString(), model.mode, new_model.mode, new_model.did, new_model.session, new_model.my_lan_ip, new_model.my_lan_port,
                                new_model.remote_ip, new_model.remote_port));

                        printD(String.format("[%s] Mode is changed!! Mode: %s -> %s, DID=%s,Session=%d,Local=%s:%d,Rmt=%s:%d\n",
                                P2PUtil.getTimeString(), model.mode, new_model.mode, new_model.did, new_model.session, new_model.my_lan_ip, new_model.my_lan_port,
                                new_model.remote_ip, new_model.remote_port));
                        sessionModel = new_model;
                        break;
                    }
                    P2PUtil.mSleep(100);
                }
                printD("startDetectRP2PWithSessionModel Exit.");
            }
        }).start();
    }

    /*
         UDP ping
     */
    public void startUDPPing(final String remoteIP) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Sends one datagram to port 8899 of the remote host and waits up to 500 ms for
                // one reply; every failure is logged and ends the thread, and the finally block
                // closes the socket.
                int port = 8899;
                InetAddress address;
                try {
                    address = InetAddress.getByName(remoteIP);
                } catch (UnknownHostException e) {
                    printD("UDP_PING_THREAD UnknownHostException: " + e.getMessage());
                    return;
                }
                DatagramSocket socket;
                try {
                    socket = new DatagramSocket();
                    socket.setSoTimeout(500);
                } catch (SocketException e) {
                    printD("UDP_PING_THREAD SocketException: " + e.getMessage());
                    return;
                }
                try {
                    printD("$$$ UDP_PING_THREAD start..\n");
                    int index = 0;
                    long send_time = System.currentTimeMillis();
                    String times = String.valueOf(send_time);

                    // A clock reading of 5000 ms gives the payload index=0,Tick_mSec=5000&. It is
                    // copied into the zeroed 1024-byte buffer, and the whole buffer is sent, zero
                    // padding included.
                    String s = String.format("index=%d,Tick_mSec=%s&", index, times);
                    ByteArrayInputStream inputStream = new ByteArrayInputStream(s.getBytes());

                    byte[] data = new byte[1024];
                    Arrays.fill(data, (byte) 0);
                    DatagramPacket receive_packet = new DatagramPacket(data, data.length);

                    int size = inputStream.read(data);
                    printD("inputStream read size=" + size);
                    DatagramPacket packet = new DatagramPacket(data, data.length, address, port);

                    socket.send(packet);
                    socket.receive(receive_packet);

                    long stop_time = System.currentTimeMillis();

                    // The reply must carry Sec=<millis>&. Its text is cut after Sec= and before &,
                    // so a reply carrying Tick_mSec=5000& that arrives at 5042 logs time=42ms. A
                    // reply without Sec=, or with a non-number, is caught below as a bad reply.
                    String packet_str = new String(receive_packet.getData(), 0, P2PUtil.getValidLength(receive_packet.getData()));
                    String get_time = packet_str.split("Sec=")[1];
                    get_time = get_time.split("&")[0];
                    long receive_time = Long.parseLong(get_time);

                    printD(String.format("[%s] UDP_PING: from %s:%d, Size=%dByte, time=%dms\n",
                            P2PUtil.getTimeString(), remoteIP, port,
                            receive_packet.getLength(), stop_time - receive_time));

                    printD("$$$ UDP_PING_THREAD packet:" + new String(packet.getData(), 0, P2PUtil.getValidLength(packet.getData())));
                    printD("$$$ UDP_PING_THREAD receive packet:" + new String(receive_packet.getData(), 0, P2PUtil.getValidLength(receive_packet.getData())));
                    printD("$$$ UDP_PING_THREAD done, time:" + stop_time);
                } catch (SocketException e) {
                    printD("UDP_PING_THREAD SocketException, e: " + e.getMessage());
                } catch (IOException e) {
                    printD("UDP_PING_THREAD IOException, e: " + e.getMessage());
                } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
                    printD("UDP_PING_THREAD bad reply, e: " + e.getMessage());
                } finally {
                    socket.close();
                }
            }
        }).start();
    }

    /*
        连接session
     */
    private int connectSession() {
        // Returns a non-negative session handle or a negative value: the connect error code, or
        // INVALIDATE_SESSION when the new session fails its check. An init result of -2 forces the
        // by-server connect; any other nonzero init result returns -1 before connecting.
        boolean useByServer = P2PSDK.AVAILABLE_RP2P;
        byte bEnableLanSearch = 0x7E;
        int UDPPort = 0;
        int session = -1;
        String initString = model.initString;

        if (P2PSDK.AVAILABLE_TCP_RELAY) {
            bEnableLanSearch = 0x7A;
        }

        mP2PSDK.updateDIDModel(model);

        int initRet = mP2PSDK.initializeP2P(model.initString);
        if (initRet == -2) {
            useByServer = true;
        } else if (initRet != 0) {
            printD(mP2PSDK.mLastResultString);
            return session;
        }

        printD(mP2PSDK.mLastResultString);

        printD("start p2p network...");
        // Network detection receives the init string only on the by-server path.
        mP2PSDK.networkDetect(useByServer ? model.initString : null);

        printD(mP2PSDK.mLastResultString);

        String logStr;

        printD(mP2PSDK.mLastResultString);

        if (useByServer) {
            if (P2PSDK.AVAILABLE_RP2P) {
                // Only this connect uses the extended form; model.initString stays as given.
                initString = getServerString(model.initString);
                bEnableLanSearch = 0x5E;
            }
        }
        // the value used for connecting is always 0x7A
        bEnableLanSearch = 0x7A;

        //CS2连接
        logStr = String.format("PPCS_Connect%s(%s, 0x%02X, 0%s%s)...\n",
                useByServer ? "ByServer" : "", model.did,
                bEnableLanSearch, useByServer ? ", " : "",
                useByServer ? initString : "");
        printD(logStr);

        // The start and stop times give the logged duration; for example, 1500 ms logs 1.50 sec on
        // failure and 1.500 sec on success.
        long start_time = System.currentTimeMillis();

        if (useByServer) {
            session = PPCS_APIs.PPCS_ConnectByServer(model.did, bEnableLanSearch, UDPPort, initString);
        } else {
            session = PPCS_APIs.PPCS_Connect(model.did, bEnableLanSearch, UDPPort);
        }

        long stop_time = System.currentTimeMillis();

        // A failed connect pauses 300 ms before returning its negative code to connect().
        if (session < 0) {
            logStr = String.format("%02d-Connect failed Time=%.2f sec ret=%d[%s]\n", 0,
                    (stop_time - start_time) / 1000.0D, session,
                    P2PSDK.getP2PErrorMessage(session));
            printD(String.format("[%s] %s", P2PUtil.getTimeString(), logStr));
            P2PUtil.mSleep(300);
            return session;
        }
        logStr = String.format("Connect Success!! %.3f sec, Session=%d.\n",
                (stop_time - start_time) / 1000.0D, session);
        printD(String.format("[%s] %s", P2PUtil.getTimeString(), logStr));

        /**
         *   PPCS_CHECK(session) check session details
         */
        info = mP2PSDK.checkSession(session);
        // A session already gone again is closed here and reported as force-closed.
        if (info == null) {
            PPCS_APIs.PPCS_ForceClose(session);
            return INVALIDATE_SESSION;
        }
        // When reverse P2P is available, relay sessions get a background watcher for a later mode
        // change.
        if (info.mode.contains("RLY") && P2PSDK.AVAILABLE_RP2P) {
            startDetectRP2PWithSessionModel(info);
        }
        printD("info: " + info.toString());
        return session;
    }

    public void connect() {
        // An already open session makes connect a no-op.
        lock.lock();
        if (mSession >= 0) {
            printD("connect session => " + mSession + " means has been connected");
            lock.unlock();
            return;
        }
        lock.unlock();
        // Only an idle channel starts connecting; a second concurrent connect sees state 1 and
        // returns, so connectSession is not entered twice from here.
        synchronized (stateLock) {
            if (this.state != 0) {
                printD("state busy: " + this.state);
                return;
            }
            stateChanged(1, 0);
        }
        try {
            printD("connect");
            lock.lock();
            wantToConnect = true;
            lock.unlock();
            // connectSession blocks until the SDK answers, and disconnect() may run meanwhile and
            // clear wantToConnect.
            mSession = connectSession();
            lock.lock();
            // If disconnect ran during the connect, the session just obtained is force-closed
            // here. That sets mSession to INVALIDATE_SESSION, so the failure branch below reports
            // state 0.
            if (!wantToConnect) {
                forceCloseChannel();
            }
            lock.unlock();
            if (mSession < 0) {
                printD("connect session failed: " + mSession);
                stateChanged(0, 0);
                return;
            }
            // Only empty slots and slots whose thread has ended get a thread; disconnect nulls
            // them. A read thread keeps reading the session it was created with.
            for (int channel = 0; channel < CS2_CHANNEL_MAX; ++channel) {
                if (channelWriteThread[channel] == null || !channelWriteThread[channel].isAlive()) {
                    channelWriteThread[channel] = new WriteThread(mSession, channel);
                    channelWriteThread[channel].start();
                }
                if (channelReadThread[channel] == null || !channelReadThread[channel].isAlive()) {
                    channelReadThread[channel] = new ReadThread(mSession, channel);
                    channelReadThread[channel].start();
                }
            }
        } catch (Exception e) {
            // Any exception while starting the threads resets the state to 0, which lets a later
            // connect through the state check.
            e.printStackTrace();
            stateChanged(0, 0);
            return;
        }
        // State 2 is what lets cmdChannelWrite and audioChannelWrite queue data.
        stateChanged(2, 0);
    }

    /**
     * Queues a command for the command write thread without blocking. The command is dropped with
     * a log when there is no session, the state is not 2, or the thread slot is empty.
     */
    public void cmdChannelWrite(CommandTransferConst packed) {
        printD("write cmd packed");
        if (mSession >= 0) {
            if (this.state == 2) {
                if (channelWriteThread[CS2_CHANNEL_CMD] != null) {
                    channelWriteThread[CS2_CHANNEL_CMD].write(packed);
                }
            } else {
                printD("cmdChannelWrite failed, session not ready");
            }
        } else {
            printD("cmdChannelWrite failed, session not ready");
        }
    }

    /**
     * Uses the same gating as cmdChannelWrite, on the audio channel's queue.
     */
    public void audioChannelWrite(TransmissionPacked packed) {
        if (mSession >= 0) {
            if (this.state == 2) {
                if (channelWriteThread[CS2_CHANNEL_AUD] != null) {
                    channelWriteThread[CS2_CHANNEL_AUD].write(packed);
                }
            } else {
                printD("audioChannelWrite failed, session not ready");
            }
        } else {
            printD("audioChannelWrite failed, session not ready");
        }
    }

    public void startCheckBuffer(final int session, final byte[] channels) {
        new Thread(new Runnable() {
            @Override
            public void run() {

            }
        }).start();
    }

    /**
     * Chooses among three cases by mSession. If it is exactly DEFAULT_SESSION, a connect may still
     * be pending, so the SDK is asked to break it. A non-negative handle is force-closed and
     * replaced by INVALIDATE_SESSION, so a second call does nothing. Any other negative value is
     * left alone.
     */
    private void forceCloseChannel() {
        lock.lock();
        wantToConnect = false;
        printD("forceCloseChannel session=>" + mSession);
        if (mSession == DEFAULT_SESSION) {
            //连接未返回前，发送关闭
            printD("forceCloseChannel There is no connection return value yet,invoke PPCS_Connect_Break");
           int ret = PPCS_APIs.PPCS_Connect_Break();
            printD("forceCloseChannel PPCS_Connect_Break invoke ret=>"+ret);
        } else if (mSession >= 0) {
            //连接返回后，发送关闭
            printD("forceCloseChannel PPCS_ForceClose invoke start");
            int ret = PPCS_APIs.PPCS_ForceClose(mSession);
            mSession = INVALIDATE_SESSION;
            printD("forceCloseChannel PPCS_ForceClose invoke end ret=>"+ret);
        } else {
            printD("forceCloseChannel invalidate session do nothing");
        }
        lock.unlock();
    }

    /**
     * Announces state 3 and closes the session, then stops and joins the write threads before the
     * read threads, nulling each slot, and finishes in state 0.
     */
    public void disconnect() {
        printD("close write thread +++");
        stateChanged(3, 0);
        forceCloseChannel();
        mP2PSDK.mIsReadWriteTesterRun = false;
        printD("disconnect closeWriteThread start");
        for (int i = 0; i < CS2_CHANNEL_MAX; ++i) {
            printD("close write thread id: " + i + " ++");
            if (channelWriteThread[i] != null) {
                // close() clears the running flag, and interrupt() wakes a thread blocked in
                // writeQueue.take(); the resulting exception ends its loop, and join waits for it
                // to exit.
                channelWriteThread[i].close();
                channelWriteThread[i].interrupt();
                try {
                    channelWriteThread[i].join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                channelWriteThread[i] = null;
            }
            printD("close write thread id: " + i + " --");
        }
        printD("disconnect closeWriteThread end");
        printD("disconnect readThread start");
        for (int i = 0; i < CS2_CHANNEL_MAX; ++i) {
            printD("close read thread id: " + i + " ++");
            if (channelReadThread[i] != null) {
                // A read thread leaving its loop calls the three-argument stateChanged with 0
                // itself, so the state may already be 0 here and listeners can hear 0 twice.
                channelReadThread[i].close();
                channelReadThread[i].interrupt();
                try {
                    channelReadThread[i].join();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                channelReadThread[i] = null;
            }
            printD("close read thread id: " + i + " --");
        }
        printD("disconnect readThread end");
        printD("clear queue");
        stateChanged(0, 0);
    }

    public void setOnNotifyReceiver(OnNotifyReceiver onNotifyReceiver) {
        this.onNotifyReceiver = onNotifyReceiver;
    }

    /**
     * Registers both listeners for a channel index from 0 to 2. If the channel is not idle, it
     * immediately reports the current state so a late listener catches up.
     */
    public void registerChannelListener(int channel, OnStateChanged onStateChanged, OnTransmissionReceiver onTransmissionReceiver) {
        synchronized (stateLock) {
            this.onStateChangedCallback[channel] = onStateChanged;
            this.onTransmissionReceiverCallback[channel] = onTransmissionReceiver;
            if (this.state != 0) {
                this.onStateChangedCallback[channel].onStateChanged(this.state, 0);
            }
        }
    }

    /**
     * Reports state 0 to the state listener before dropping it, so each removed listener last
     * hears the idle state.
     */
    public void deregisterChannelListener(int channel) {
        synchronized (stateLock) {
            if (this.onStateChangedCallback[channel] != null) {
                this.onStateChangedCallback[channel].onStateChanged(0, 0);
                this.onStateChangedCallback[channel] = null;
            }
            if (this.onTransmissionReceiverCallback[channel] != null) {
                this.onTransmissionReceiverCallback[channel] = null;
            }
        }
    }

    /**
     * Updates the shared state, then notifies every registered channel listener even when the
     * state is unchanged. The listeners run while stateLock is held, so they see the state they
     * are told about.
     */
    public void stateChanged(int newState, int reason) {
        synchronized (stateLock) {
            if (this.state == newState) {
                printD("ignore state: " + this.state);
            } else {
                printD("state changed: " + state + " -> " + newState);
                this.state = newState;
            }
            for (int channel = 0; channel < CS2_CHANNEL_MAX; ++channel) {
                if (this.onStateChangedCallback[channel] != null) {
                    this.onStateChangedCallback[channel].onStateChanged(newState, reason);
                }
            }
        }
    }

    /**
     * Per-channel variant that a read thread calls when it ends. Entering 0 also force-closes the
     * session, and only that channel's listener is told.
     */
    public void stateChanged(int channel, int newState, int reason) {
        synchronized (stateLock) {
            if (this.state != newState) {
                printD("state changed: " + state + " -> " + newState);
                this.state = newState;
                if (newState == 0) {
                    forceCloseChannel();
                }
            }
            if (this.onStateChangedCallback[channel] != null) {
                this.onStateChangedCallback[channel].onStateChanged(newState, reason);
            }
        }
    }

    /**
     * Notifies one channel's listener without touching the shared state.
     */
    public void channelStateChanged(int channel, int newState, int reason) {
        synchronized (stateLock) {
            if (this.onStateChangedCallback[channel] != null) {
                this.onStateChangedCallback[channel].onStateChanged(newState, reason);
            }
        }
    }

    public SessionModel getSessionModel() {
        return info;
    }


    /**
     * Owns one channel's outgoing queue; producers call write(packet) from any thread, and run()
     * sends the packets in order on this thread.
     */
    class WriteThread extends Thread {

        private final int session;
        private final int channel;
        private boolean running = true;
        /**
         * Holds up to 5000 packets; offer rejects more without blocking, so when the queue is full
         * the new packet is dropped.
         */
        private final ArrayBlockingQueue<TransmissionPacked> writeQueue = new ArrayBlockingQueue<>(5000);
        /**
         * Holds commands sent on the command channel that still await their complete event. It is
         * copy-on-write because the read thread searches and removes from it while this thread
         * adds.
         */
        private final List<CommandTransferConst> ackList = new CopyOnWriteArrayList<>();

        WriteThread(int session, int channel) {
            this.session = session;
            this.channel = channel;
        }

        /**
         * Set to the time of each audio send that passed the buffer check.
         */
        private long preTime = System.currentTimeMillis();

        @Override
        public void run() {
            while (running) {
                try {
                    byte[] data = null;
                    // take() blocks until a packet arrives, so an idle thread waits here until a
                    // packet comes or it is interrupted.
                    TransmissionPacked packer = writeQueue.take();
                    if (channel == CS2_CHANNEL_CMD) {
                        // The command channel uses the expanded packing, and the other channels
                        // use the plain one.
                        data = packer.packExpand();
                    } else {
                        data = packer.pack();
                    }
                    if (data == null) {
                        printD("WriteThread unknown data");
                        continue;
                    }

                    if (channel == CS2_CHANNEL_CMD) {
                        // Registered before the bytes go out, so a reply read at once can already
                        // be matched; it stays until the read thread sees its complete event.
                        ackList.add((CommandTransferConst) packer);
                    }
                    //给CS2写入数据
                    if (!write(channel, data)) {
                        // An unsent command gets no reply, so it leaves the pending list again.
                        ackList.remove(packer);
                    }
                } catch (Exception e) {
                    // Any exception ends the loop unless its message mentions Network is
                    // unreachable, in which case only the current packet is skipped.
                    printD("[" + e.getMessage() + "]");
                    e.printStackTrace();
                    final String message = e.getMessage();
                    if (message != null && message.length() != 0 && message.contains("Network is unreachable")) {
                        continue;
                    }
                    break;
                }
            }
            // On exit the queued packets and pending commands are dropped, so those commands never
            // receive replies.
            writeQueue.clear();
            ackList.clear();
            this.running = false;
        }

        public void write(CommandTransferConst packed) {
            // Only enqueues; run() later casts the packet back to CommandTransferConst when adding
            // it to ackList.
            boolean ret = writeQueue.offer(packed);
            if (!ret) {
                printD("Queue buffer full");
            }
        }

        public void write(TransmissionPacked packed) {
            boolean ret = writeQueue.offer(packed);
            if (!ret) {
                printD("Queue buffer full");
            }
        }

        public boolean write(int channel, byte[] data) {
            // Looks up the outer object's current mSession rather than this thread's session
            // field, then checks the channel's write buffer; a nonzero check result or a negative
            // PPCS_Write result returns false.
            SessionModel sessionModel = mP2PSDK.checkSession(CS2Channel.this.mSession);
            int[] wSize = new int[1];

            // wSize is filled by the call and is not read here.
            int ret = PPCS_APIs.PPCS_Check_Buffer(sessionModel.session, (byte) channel, wSize, null);
            if (ret != 0) {
                printD(String.format("PPCS_Check_Buffer CH=%d, ret=%d [%s]\n",
                        channel, ret, P2PSDK.getP2PErrorMessage(ret)));
                return false;
            }

            if (channel == CS2_CHANNEL_AUD) {
                preTime = System.currentTimeMillis();
            }
            ret = PPCS_APIs.PPCS_Write(sessionModel.session, (byte) channel, data, data.length);
            // A failed write is logged and reported to run() as false; the thread continues.
            if (ret < 0) {
                if (ret == -13) {
                    printD(String.format("ThreadWrite CH=%d, ret=%d, Session Closed TimeOUT!!\n", channel, ret));
                } else if (ret == -12) {
                    printD(String.format("ThreadWrite CH=%d, ret=%d, Session Remote Close!!\n", channel, ret));
                } else {
                    printD(String.format("ThreadWrite CH=%d, ret=%d [%s]\n", channel, ret, P2PSDK.getP2PErrorMessage(ret)));
                }

                return false;
            }
            return true;
        }

        /**
         * Shared with the read threads through getAckCmd and RemoveAckCmd.
         */
        public List<CommandTransferConst> getAckList() {
            return ackList;
        }

        public void close() {
            running = false;
        }
    }


    /**
     * Reads one channel of the session it was created with, in chunks of up to 262144 bytes with a
     * 100 ms wait per call, and hands each chunk to the command event parser or the transmission
     * unpacker.
     */
    class ReadThread extends Thread {

        private final int session;
        private final int channel;
        /**
         * Bytes of an incomplete frame that the unpack calls carry from one chunk to the next.
         */
        byte[] remain = new byte[0];
        private boolean running = true;

        ReadThread(int session, int channel) {
            this.session = session;
            this.channel = channel;
        }

        @Override
        public void run() {
            int maxRead = 262144;
            int timeout = 100;
            byte[] buf = new byte[maxRead];
            int[] readSize = new int[1];
            int ret;
            printD(String.format("ThreadRead Channel %d running...\n", channel));
            do {
                Arrays.fill(buf, (byte) 0);
                // readSize is reset to the buffer size on each pass because the read call writes
                // the received length back into it.
                readSize[0] = maxRead;
                ret = PPCS_APIs.PPCS_Read(session, (byte) channel, buf, readSize, timeout);
                if (ret < 0) {
                    // When an error comes with no data, -13 and -12 are logged by name, any other
                    // code except -3 is logged as a failure, and -3 goes straight to the loop
                    // test.
                    if (readSize[0] == 0) {
                        if (ret != -3) {
                            if (ret == -13) {
                                printD(String.format("session channel %02d read timeout", channel));
                                continue;
                            }
                            if (ret == -12) {
                                printD(String.format("session channel %02d remote closed", channel));
                                break;
                            }
                            printD(String.format("session channel %02d read failed: %d[%s]", channel, ret, P2PSDK.getP2PErrorMessage(ret)));
                            break;
                        }
                        continue;
                    }
                }
                // Codes -11 and -5 discard whatever was read in this pass.
                switch (ret) {
                    case -11:
                    case -5:
                        continue;
                }

                if (readSize[0] > 0) {
                    int returnSize = readSize[0];
                    // Data is copied into an exact-size array so the reused buffer can be cleared
                    // on the next pass; a negative result that still carries data reaches this
                    // point and is delivered.
                    byte[] newBuffer = new byte[returnSize];
                    System.arraycopy(buf, 0, newBuffer, 0, returnSize);
                    if (channel == CS2_CHANNEL_CMD) {
                        eventDataHandle(newBuffer);
                    } else {
                        onDataReceiver(newBuffer);
                    }
                }
            } while (running && (ret == 0 || ret == -3));
            printD("read thread error exit");
            // Ending the thread reports 0 for this channel and, if the state was not already 0,
            // force-closes the session.
            stateChanged(channel, 0, 0);
            running = false;
        }

        public void onDataReceiver(byte[] data) {
            // With no listener for this channel, the chunk is discarded before unpacking and
            // remain is left as it was.
            if (onTransmissionReceiverCallback[channel] == null) {
                printD("onTransmissionReceiver is null");
                return;
            }
            final List<TransmissionUnpacked> unpackedList = new ArrayList<>();
            remain = TransmissionUnpacked.unpack(unpackedList, remain, data);
            for (int i = 0; i < unpackedList.size(); ++i) {
                // Each unpacked unit is delivered separately, and a listener exception is printed
                // without stopping delivery of the units after it.
                try {
                    onTransmissionReceiverCallback[channel].onComplete(unpackedList.get(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * An event whose opcode has all EVT_NOTIFY_FLAGS bits set goes to the notify receiver. Any
         * other event is attached to the pending command with the same opcode, and that command
         * leaves the ack list once an event is marked complete.
         */
        public void eventDataHandle(byte[] data) {
            final List<EventTransferConst> evtList = new ArrayList<EventTransferConst>();
            remain = EventTransferConst.unpackEvt(evtList, remain, data);
            for (int i = 0; i < evtList.size(); ++i) {
                final EventTransferConst evt = evtList.get(i);
                printD("opcode: " + evt.getOpcode() + " complete: " + evt.isComplete());
                if ((evt.getOpcode() & EventTransferConst.EVT_NOTIFY_FLAGS) != EventTransferConst.EVT_NOTIFY_FLAGS) {
                    CommandTransferConst cmd = getAckCmd(evt.getOpcode());
                    if (cmd == null) {
                        printD("unknown evt");
                        return;
                    }
                    cmd.addEvt(evt);
                    if (evt.isComplete()) {
                        RemoveAckCmd(cmd);
                    }
                } else {
                    if (onNotifyReceiver != null) {
                        onNotifyReceiver.onComplete(evt);
                    }
                    // A notification does not end the batch; the events after it are handled too.
                    continue;
                }
            }
        }

        public CommandTransferConst getAckCmd(final int opcode) {
            // Returns the earliest-added pending command with this opcode, so two outstanding
            // commands sharing an opcode are answered in send order; with no command write thread,
            // the empty list yields null.
            List<CommandTransferConst> ackList = new ArrayList<>();
            WriteThread writeThread = channelWriteThread[CS2_CHANNEL_CMD];
            if (writeThread != null) {
                ackList = writeThread.getAckList();
            }
            for (int i = 0; i < ackList.size(); ++i) {
                CommandTransferConst cmd = ackList.get(i);
                if (cmd.getOpcode() == opcode) {
                    return cmd;
                }
            }
            return null;
        }

        public void RemoveAckCmd(final CommandTransferConst cmd) {
            // With no command write thread, the removal targets a fresh empty list and does
            // nothing.
            List<CommandTransferConst> ackList = new ArrayList<>();
            WriteThread writeThread = channelWriteThread[CS2_CHANNEL_CMD];
            if (writeThread != null) {
                ackList = writeThread.getAckList();
            }
            ackList.remove(cmd);
        }


        public void close() {
            running = false;
        }
    }

    private void printD(String msg) {
        // Appends the current thread's name to every log line, which tells the worker, detection
        // and ping threads apart.
        BKSmartLog.INSTANCE.d(TAG, msg + "   " + Thread.currentThread().getName());
    }
}
