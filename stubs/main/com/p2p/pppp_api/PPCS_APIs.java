/*
 * Replacement for the CS2 P2P SDK's PPCS API, which can't be had. A session is one TCP connection
 * to the address in the system property ppcs.server ("host:port"); the client announces the DID it
 * wants and the server answers only for its own DID. Frames on the connection are
 * [channel byte][length int, big-endian][bytes]; channel 0xFF carries the DID and its answer, 0..2
 * the session's channels. Error codes are negative; CS2Channel reads -3, -12 and -13.
 */
package com.p2p.pppp_api;

import com.telrolin.iot.smartsdk.core.thirdparty.cs2.SessionModel;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class PPCS_APIs {
    public static final int OK = 0;
    public static final int READ_TIMEOUT = -3;
    public static final int NO_DID = -4;
    public static final int BAD_ARGUMENT = -5;
    public static final int BOARD_UNREACHABLE = -6;
    public static final int NO_SERVER = -7;
    public static final int NO_SESSION = -11;
    public static final int REMOTE_CLOSED = -12;
    public static final int SESSION_LOST = -13;
    public static final int CONNECT_BROKEN = -19;

    private static final int CHANNELS = 3;
    private static final int HELLO = 0xFF;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static final Set<Socket> connecting = ConcurrentHashMap.newKeySet();
    private static int nextSession = 0;

    private static class Session extends Thread {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        final ByteArrayOutputStream[] received = new ByteArrayOutputStream[CHANNELS];
        /** 0 while open, else the error code that ended it. */
        int closed = 0;

        Session(Socket socket, DataInputStream in, DataOutputStream out) {
            this.socket = socket;
            this.in = in;
            this.out = out;
            for (int i = 0; i < CHANNELS; i++) received[i] = new ByteArrayOutputStream();
            setDaemon(true);
        }

        @Override
        public void run() {
            int end;
            try {
                while (true) {
                    int channel = in.readUnsignedByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    if (channel >= CHANNELS) continue;
                    synchronized (this) {
                        received[channel].write(data, 0, data.length);
                        notifyAll();
                    }
                }
            } catch (EOFException e) {
                end = REMOTE_CLOSED;
            } catch (IOException e) {
                // The connection was lost (or closed here) without the remote's close.
                end = SESSION_LOST;
            }
            synchronized (this) {
                closed = end;
                notifyAll();
            }
        }
    }

    /**
     * bEnableLanSearch and udpPort are ignored, and no LAN search or UDP is used, unlike the SDK,
     * which uses them for its LAN search and UDP port.
     */
    public static int PPCS_Connect(String did, byte bEnableLanSearch, int udpPort) {
        return connect(did);
    }

    /**
     * serverString is ignored as well, and the address comes only from ppcs.server, whereas the
     * SDK finds its servers through this string.
     */
    public static int PPCS_ConnectByServer(String did, byte bEnableLanSearch, int udpPort, String serverString) {
        return connect(did);
    }

    /**
     * Nothing checks that initialisation happened, so -1 never comes from here, where the SDK
     * returns -1 for calls made before PPCS_Initialize.
     */
    private static int connect(String did) {
        if (did == null || did.isEmpty()) return NO_DID;
        String server = System.getProperty("ppcs.server", "");
        int colon = server.lastIndexOf(':');
        InetSocketAddress address;
        try {
            address = new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1)));
        } catch (RuntimeException e) {
            return NO_SERVER;
        }
        Socket socket = new Socket();
        connecting.add(socket);
        try {
            socket.connect(address, CONNECT_TIMEOUT_MS);
            socket.setTcpNoDelay(true);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            DataInputStream in = new DataInputStream(socket.getInputStream());
            writeFrame(out, HELLO, did.getBytes(StandardCharsets.UTF_8));
            // The server answers the hello only for its own DID, else it closes.
            if (in.readUnsignedByte() != HELLO) throw new EOFException();
            in.skipBytes(in.readInt());
            socket.setSoTimeout(0);
            Session session = new Session(socket, in, out);
            int handle;
            synchronized (sessions) {
                handle = nextSession++;
            }
            sessions.put(handle, session);
            session.start();
            return handle;
        } catch (SocketTimeoutException e) {
            close(socket);
            return READ_TIMEOUT;
        } catch (IOException e) {
            // PPCS_Connect_Break takes the socket out of the set before it closes it.
            boolean broken = !connecting.contains(socket);
            close(socket);
            return broken ? CONNECT_BROKEN : BOARD_UNREACHABLE;
        } finally {
            connecting.remove(socket);
        }
    }

    /** Stops every connect still in progress. */
    public static int PPCS_Connect_Break() {
        for (Socket socket : connecting) {
            connecting.remove(socket);
            close(socket);
        }
        return OK;
    }

    public static int PPCS_ForceClose(int session) {
        Session s = sessions.remove(session);
        if (s == null) return NO_SESSION;
        close(s.socket);
        return OK;
    }

    /** What a session check reports, from the session's socket. */
    public static int PPCS_Check(int session, SessionModel info) {
        Session s = sessions.get(session);
        if (s == null) return NO_SESSION;
        if (s.closed != 0) return s.closed;
        info.session = session;
        // Mode is always P2P in this stub, while the SDK reports relay mode when the session goes
        // through a relay.
        info.mode = "P2P";
        info.my_lan_ip = s.socket.getLocalAddress().getHostAddress();
        info.my_lan_port = s.socket.getLocalPort();
        info.remote_ip = s.socket.getInetAddress().getHostAddress();
        info.remote_port = s.socket.getPort();
        return OK;
    }

    /** wSize gets the bytes still waiting to be sent (writes go out at once), rSize those received. */
    public static int PPCS_Check_Buffer(int session, byte channel, int[] wSize, int[] rSize) {
        Session s = sessions.get(session);
        if (s == null) return NO_SESSION;
        if (channel < 0 || channel >= CHANNELS) return BAD_ARGUMENT;
        synchronized (s) {
            if (s.closed != 0) return s.closed;
            if (wSize != null) wSize[0] = 0;
            if (rSize != null) rSize[0] = s.received[channel].size();
        }
        return OK;
    }

    /** Returns the number of bytes written, or an error code. */
    public static int PPCS_Write(int session, byte channel, byte[] data, int size) {
        Session s = sessions.get(session);
        if (s == null) return NO_SESSION;
        if (channel < 0 || channel >= CHANNELS || size < 0 || size > data.length) return BAD_ARGUMENT;
        if (s.closed != 0) return s.closed;
        try {
            synchronized (s.out) {
                s.out.writeByte(channel);
                s.out.writeInt(size);
                s.out.write(data, 0, size);
                s.out.flush();
            }
            return size;
        } catch (IOException e) {
            return SESSION_LOST;
        }
    }

    /**
     * Waits up to timeoutMs for bytes on the channel and copies at most size[0] of them; size[0]
     * becomes the count. 0 with bytes, -3 on timeout with none, or the code that closed the session.
     */
    public static int PPCS_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = sessions.get(session);
        if (s == null) {
            size[0] = 0;
            return NO_SESSION;
        }
        if (channel < 0 || channel >= CHANNELS) return BAD_ARGUMENT;
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (s) {
            ByteArrayOutputStream received = s.received[channel];
            long left;
            while (received.size() == 0 && s.closed == 0 && (left = end - System.currentTimeMillis()) > 0) {
                try {
                    s.wait(left);
                } catch (InterruptedException e) {
                    break;
                }
            }
            // Any bytes at all end the wait, so fewer than size[0] can come back with 0, while the
            // SDK's PPCS_Read waits for the full size[0] and returns -3 with the partial count on
            // timeout.
            if (received.size() == 0) {
                size[0] = 0;
                return s.closed != 0 ? s.closed : READ_TIMEOUT;
            }
            byte[] all = received.toByteArray();
            int n = Math.min(all.length, Math.min(size[0], buf.length));
            System.arraycopy(all, 0, buf, 0, n);
            received.reset();
            received.write(all, n, all.length - n);
            size[0] = n;
            return OK;
        }
    }

    private static void writeFrame(DataOutputStream out, int channel, byte[] data) throws IOException {
        out.writeByte(channel);
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
