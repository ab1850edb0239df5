/*
 * Stand-in for the camera board device (the "doorbell"), on plain Java sockets. It speaks the
 * protocol the SDK speaks: 16-byte BasicHead packets; commands (opcode, type, length, payload)
 * answered with events (opcode, status, flags, length, payload). Started for TCP or UDP it sends
 * its discovery JSON to the phone's UDP port 52110 and listens for the command connection on its
 * own loopback address (system property board.address, default 127.0.0.2); images and audio go over
 * TCP connections it accepts, or over UDP sockets bound (SO_REUSEADDR) on its address, sending to
 * the address the command connection came from. Started for CS2 it serves the P2P replacement's
 * sessions (ppcs.server = getPpcsServer()) for its DID: channel 0 commands, 1 audio, 2 images.
 * On command 7 it streams the video input (a JPEG for MJPEG, an Annex B file for H264/H265, cut
 * into access units) in image packets [frame id u16 LE][index from 1][last flag][bytes]; on 10 it
 * streams the 16-bit PCM audio input encoded in the player format and keeps the mic audio it
 * receives, decoded from the recorder format.
 */
package com.telrolin.iot.smartsdk.device;

import com.telrolin.iot.smartsdk.core.data.BasicHead;
import com.telrolin.iot.smartsdk.core.pack.TransmissionUnpacked;
import com.telrolin.iot.smartsdk.core.realtime.G711Code;
import com.telrolin.iot.smartsdk.core.realtime.G711UCode;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class BoardStandIn {
    public enum Transport { TCP, UDP, CS2 }

    private static final int SDP_PORT = 52110;
    /** Frame bytes per image packet, so that one packet fits one 2048-byte read or datagram. */
    private static final int CHUNK = 1400;
    private static final int HELLO = 0xFF;

    private interface Sink { void send(byte[] packet) throws IOException; }
    private interface Job { void run() throws Exception; }
    private interface Handler { void handle(Socket socket) throws Exception; }

    private final String snCode;
    private final String did;
    private final InetAddress address;
    private final InetAddress phoneAddress;
    private final List<Closeable> open = new CopyOnWriteArrayList<>();
    private final ByteArrayOutputStream micPcm = new ByteArrayOutputStream();
    private volatile boolean running;
    private Transport transport;
    private int cmdPort, imgPort, audPort;
    private volatile InetAddress phone;
    private volatile Sink imgSink, audSink;
    private volatile Socket audSocket;
    private volatile File videoInput;
    private volatile byte[] audioInput = new byte[0];
    private volatile boolean cameraOn, audioOn, lcdOn;
    private volatile String service;
    private volatile int videoRun, audioRun;
    private volatile int recorderFormat, playerFormat, playerRate;
    private int sequence;

    /** snCode: what discovery announces; did: the P2P identity served in CS2 mode. */
    public BoardStandIn(String snCode, String did) throws IOException {
        this.snCode = snCode;
        this.did = did;
        address = InetAddress.getByName(System.getProperty("board.address", "127.0.0.2"));
        phoneAddress = InetAddress.getByName(System.getProperty("board.phone", "127.0.0.1"));
    }

    /** A JPEG file (MJPEG) or an Annex B file (H264/H265), streamed in a loop while the camera is on. */
    public void setVideoInput(File file) {
        videoInput = file;
    }

    /** 16-bit little-endian mono PCM at the player rate, streamed in a loop while audio is on. */
    public void setAudioInput(byte[] pcm16le) {
        audioInput = pcm16le;
    }

    public String getAddress() {
        return address.getHostAddress();
    }

    /** The value for ppcs.server in CS2 mode. */
    public String getPpcsServer() {
        return getAddress() + ":" + cmdPort;
    }

    /** The service name the phone set with command 1, or null. */
    public String getService() {
        return service;
    }

    /** All mic audio received so far, decoded to 16-bit PCM. */
    public byte[] getMicPcm() {
        synchronized (micPcm) {
            return micPcm.toByteArray();
        }
    }

    public void start(Transport transport) throws IOException {
        this.transport = transport;
        running = true;
        ServerSocket cmd = listen();
        cmdPort = cmd.getLocalPort();
        if (transport == Transport.CS2) {
            accept(cmd, this::serveSession);
            return;
        }
        accept(cmd, this::serveCommands);
        if (transport == Transport.TCP) {
            ServerSocket img = listen();
            ServerSocket aud = listen();
            imgPort = img.getLocalPort();
            audPort = aud.getLocalPort();
            accept(img, socket -> serveMedia(socket, true));
            accept(aud, socket -> serveMedia(socket, false));
        } else {
            DatagramSocket img = udp();
            DatagramSocket aud = udp();
            imgPort = img.getLocalPort();
            audPort = aud.getLocalPort();
            imgSink = packet -> img.send(new DatagramPacket(packet, packet.length, phone, imgPort));
            audSink = packet -> aud.send(new DatagramPacket(packet, packet.length, phone, audPort));
            thread(() -> {
                Packets packets = new Packets();
                byte[] buf = new byte[4096];
                while (running) {
                    DatagramPacket datagram = new DatagramPacket(buf, buf.length);
                    aud.receive(datagram);
                    for (byte[] p : packets.feed(Arrays.copyOf(buf, datagram.getLength()))) onMic(p);
                }
            });
        }
        thread(this::advertise);
    }

    /** Closes the TCP audio connection, as a board whose audio link fails. */
    public void dropAudio() throws IOException {
        audSocket.close();
    }

    public void stop() {
        running = false;
        cameraOn = false;
        audioOn = false;
        for (Closeable c : open) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }

    private String serviceName() {
        return transport == Transport.UDP ? "doorbell-udp" : "doorbell-tcp";
    }

    private void advertise() throws Exception {
        DatagramSocket socket = new DatagramSocket(0, address);
        open.add(socket);
        byte[] msg = String.format("{\"serviceName\":\"%s\",\"cmd\":%d,\"img\":%d,\"aud\":%d,\"sn_code\":\"%s\"}",
                serviceName(), cmdPort, imgPort, audPort, snCode).getBytes(StandardCharsets.UTF_8);
        while (running) {
            socket.send(new DatagramPacket(msg, msg.length, phoneAddress, SDP_PORT));
            Thread.sleep(200);
        }
    }

    private void serveCommands(Socket socket) throws IOException {
        phone = socket.getInetAddress();
        OutputStream out = socket.getOutputStream();
        Sink reply = packet -> {
            synchronized (out) {
                out.write(packet);
            }
        };
        Packets packets = new Packets();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = socket.getInputStream().read(buf)) > 0; ) {
                for (byte[] p : packets.feed(Arrays.copyOf(buf, n))) command(p, reply);
            }
        } finally {
            cameraOn = false;
            audioOn = false;
        }
    }

    private void serveMedia(Socket socket, boolean image) throws IOException {
        OutputStream out = socket.getOutputStream();
        Sink sink = packet -> {
            synchronized (out) {
                out.write(packet);
            }
        };
        if (image) imgSink = sink; else { audSink = sink; audSocket = socket; }
        Packets packets = new Packets();
        byte[] buf = new byte[4096];
        try {
            for (int n; (n = socket.getInputStream().read(buf)) > 0; ) {
                for (byte[] p : packets.feed(Arrays.copyOf(buf, n))) if (!image) onMic(p);
            }
        } finally {
            if (imgSink == sink) imgSink = null;
            if (audSink == sink) audSink = null;
        }
    }

    /** One P2P session: a hello with the DID, then [channel][length int][bytes] frames both ways. */
    private void serveSession(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        byte[] hello = new byte[in.readUnsignedByte() == HELLO ? in.readInt() : 0];
        in.readFully(hello);
        if (!new String(hello, StandardCharsets.UTF_8).equalsIgnoreCase(did)) {
            socket.close();
            return;
        }
        frame(out, HELLO, new byte[]{0});
        phone = socket.getInetAddress();
        Sink reply = packet -> frame(out, 0, packet);
        audSink = packet -> frame(out, 1, packet);
        imgSink = packet -> frame(out, 2, packet);
        Packets commands = new Packets(), audio = new Packets();
        try {
            while (true) {
                int channel = in.readUnsignedByte();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                if (channel == 0) for (byte[] p : commands.feed(data)) command(p, reply);
                if (channel == 1) for (byte[] p : audio.feed(data)) onMic(p);
            }
        } finally {
            cameraOn = false;
            audioOn = false;
        }
    }

    private static void frame(DataOutputStream out, int channel, byte[] data) throws IOException {
        synchronized (out) {
            out.writeByte(channel);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }
    }

    /** A command payload: opcode (4, LE), type (4), length (2), parameters (CS2 pads it with zeros). */
    private void command(byte[] p, Sink reply) {
        if (p.length < 10) return;
        int opcode = le(p, 0, 4);
        byte[] data = Arrays.copyOfRange(p, 10, Math.min(p.length, 10 + le(p, 8, 2)));
        int status = 0;
        byte[] result = new byte[0];
        switch (opcode) {
            case 1: // set service
                service = new String(data, StandardCharsets.UTF_8);
                status = serviceName().equals(service) ? 0 : 1;
                break;
            case 2: // keep-alive
                break;
            case 3: // cameras
                list(reply, 3, "{\"id\":1,\"name\":\"dvp\"}", "{\"id\":2,\"name\":\"uvc\"}");
                return;
            case 4: // displays
                list(reply, 4, "{\"id\":1,\"name\":\"lcd\"}");
                return;
            case 7: // camera on: width, height, format, ... (u16 each)
                status = cameraOn ? 2 : (videoInput == null || data.length < 6) ? 1 : 0;
                if (status == 0) {
                    cameraOn = true;
                    int run = ++videoRun;
                    int format = le(data, 4, 2);
                    thread(() -> streamVideo(run, format));
                }
                break;
            case 8:
                status = cameraOn ? 0 : 2;
                cameraOn = false;
                break;
            case 10: // audio on: SoundManager's 12-byte parameter block
                status = audioOn ? 2 : data.length < 12 ? 1 : 0;
                if (status == 0) {
                    recorderFormat = data[10];
                    playerFormat = data[11];
                    playerRate = le(data, 6, 4);
                    audioOn = true;
                    int run = ++audioRun;
                    thread(() -> streamAudio(run));
                }
                break;
            case 11:
                status = audioOn ? 0 : 2;
                audioOn = false;
                break;
            case 13:
                status = lcdOn ? 2 : 0;
                lcdOn = true;
                break;
            case 14:
                status = lcdOn ? 0 : 2;
                lcdOn = false;
                break;
            case 15:
                result = ("{\"status\":" + (lcdOn ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
                break;
            default:
                status = 1;
        }
        send(reply, event(opcode, status, false, result));
    }

    /** One event per device, all but the last flagged to continue. */
    private void list(Sink reply, int opcode, String... devices) {
        for (int i = 0; i < devices.length; i++) {
            send(reply, event(opcode, 0, i < devices.length - 1, devices[i].getBytes(StandardCharsets.UTF_8)));
        }
    }

    private static byte[] event(int opcode, int status, boolean more, byte[] data) {
        byte[] e = new byte[9 + data.length];
        for (int i = 0; i < 4; i++) e[i] = (byte) (opcode >> (8 * i));
        e[4] = (byte) status;
        e[5] = (byte) (more ? 1 : 0);
        e[7] = (byte) data.length;
        e[8] = (byte) (data.length >> 8);
        System.arraycopy(data, 0, e, 9, data.length);
        return e;
    }

    private void streamVideo(int run, int format) throws Exception {
        byte[] input = Files.readAllBytes(videoInput.toPath());
        // CameraFormat: 0 MJPEG, 1 H264, 2 H265
        List<byte[]> frames = format == 0 ? Collections.singletonList(input) : accessUnits(input, format == 2);
        int id = 0;
        while (true) {
            for (byte[] frame : frames) {
                while (imgSink == null && cameraOn && run == videoRun) Thread.sleep(10);
                if (!cameraOn || run != videoRun) return;
                for (int off = 0, index = 1; off < frame.length; off += CHUNK, index++) {
                    int n = Math.min(CHUNK, frame.length - off);
                    byte[] p = new byte[4 + n];
                    p[0] = (byte) id;
                    p[1] = (byte) (id >> 8);
                    p[2] = (byte) index;
                    p[3] = (byte) (off + n == frame.length ? 1 : 0);
                    System.arraycopy(frame, off, p, 4, n);
                    send(imgSink, p);
                }
                id = (id + 1) & 0xFFFF;
                Thread.sleep(40);
            }
        }
    }

    /** Splits an Annex B stream into access units (each keeps its start codes). */
    static List<byte[]> accessUnits(byte[] s, boolean hevc) {
        List<byte[]> units = new ArrayList<>();
        int unitStart = -1;
        boolean hasSlice = false;
        for (int i = 0; i + 3 < s.length; i++) {
            if (s[i] != 0 || s[i + 1] != 0 || s[i + 2] != 1) continue;
            int start = i > 0 && s[i - 1] == 0 ? i - 1 : i;
            int h = i + 3;
            int type = hevc ? (s[h] >> 1) & 0x3F : s[h] & 0x1F;
            boolean slice = hevc ? type < 32 : type >= 1 && type <= 5;
            // first_slice_segment_in_pic_flag / first_mb_in_slice == 0
            boolean firstSlice = slice && h + 2 < s.length && (s[hevc ? h + 2 : h + 1] & 0x80) != 0;
            boolean opens = hevc ? (type >= 32 && type <= 35) || type == 39 : (type >= 6 && type <= 9) || (type >= 14 && type <= 18);
            // A new H.264 picture is found only from the first-slice bit (first_mb_in_slice == 0)
            // or an opening NAL type; the standard also compares frame_num and other slice header
            // fields. For H.265, first_slice_segment_in_pic_flag marks the first segment of a
            // picture exactly as the standard defines it.
            if (unitStart >= 0 && hasSlice && (firstSlice || opens)) {
                units.add(Arrays.copyOfRange(s, unitStart, start));
                unitStart = -1;
                hasSlice = false;
            }
            if (unitStart < 0) unitStart = start;
            hasSlice |= slice;
            i += 2;
        }
        if (unitStart >= 0) units.add(Arrays.copyOfRange(s, unitStart, s.length));
        return units;
    }

    /** 20 ms frames of the audio input, encoded in the player format, at real-time pace. */
    private void streamAudio(int run) throws Exception {
        byte[] input = audioInput;
        int frameBytes = Math.max(2, playerRate / 50 * 2);
        long next = System.currentTimeMillis();
        int off = 0;
        while (audioOn && run == audioRun && input.length > 0) {
            Sink sink = audSink;
            if (sink != null) {
                byte[] pcm = new byte[frameBytes];
                for (int i = 0; i < frameBytes; i++) pcm[i] = input[(off + i) % input.length];
                off = (off + frameBytes) % input.length;
                send(sink, encode(playerFormat, pcm));
            }
            next += 20;
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
    }

    private void onMic(byte[] payload) {
        if (!audioOn) return;
        byte[] pcm = recorderFormat == 1 ? G711Code.decode(payload) : recorderFormat == 3 ? G711UCode.decode(payload) : payload;
        synchronized (micPcm) {
            micPcm.write(pcm, 0, pcm.length);
        }
    }

    /** AudioFormat: 1 G711A, 2 PCM, 3 G711U. */
    private static byte[] encode(int format, byte[] pcm) {
        return format == 1 ? G711Code.encode(pcm) : format == 3 ? G711UCode.encode(pcm) : pcm;
    }

    /** Sends payload behind a BasicHead (CRC flag set); a lost connection only drops it. */
    private void send(Sink sink, byte[] payload) {
        byte[] packet;
        synchronized (this) {
            BasicHead head = new BasicHead(1, (int) System.currentTimeMillis(), sequence++ & 0xFFFF);
            packet = Arrays.copyOf(head.pack(payload), 16 + payload.length);
        }
        System.arraycopy(payload, 0, packet, 16, payload.length);
        try {
            if (sink != null) sink.send(packet);
        } catch (Exception ignored) {
        }
    }

    private static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = (v << 8) | (b[off + i] & 0xFF);
        return v;
    }

    /** Packets cut from a byte stream, the tail of an incomplete one kept for the next chunk. */
    private static class Packets {
        private byte[] cache = new byte[0];

        List<byte[]> feed(byte[] data) {
            List<TransmissionUnpacked> list = new ArrayList<>();
            cache = TransmissionUnpacked.unpack(list, cache, data);
            List<byte[]> payloads = new ArrayList<>();
            for (TransmissionUnpacked u : list) payloads.add(u.getPayload());
            return payloads;
        }
    }

    private ServerSocket listen() throws IOException {
        ServerSocket server = new ServerSocket(0, 50, address);
        open.add(server);
        return server;
    }

    private DatagramSocket udp() throws IOException {
        DatagramSocket socket = new DatagramSocket(null);
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(address, 0));
        open.add(socket);
        return socket;
    }

    private void accept(ServerSocket server, Handler handler) {
        thread(() -> {
            while (running) {
                Socket socket = server.accept();
                socket.setTcpNoDelay(true);
                open.add(socket);
                thread(() -> handler.handle(socket));
            }
        });
    }

    private void thread(Job job) {
        Thread t = new Thread(() -> {
            try {
                job.run();
            } catch (Exception ignored) {
                // a socket closed by stop() or by the phone ends the job
            }
        }, "BoardStandIn");
        t.setDaemon(true);
        t.start();
    }
}
