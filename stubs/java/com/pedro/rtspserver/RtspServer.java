/*
 * Stands in for RtspServer of the unpublished pedro RTSP server library: an RTSP server on one
 * port that answers OPTIONS, DESCRIBE, SETUP (RTP interleaved over the RTSP connection), PLAY and
 * TEARDOWN, and sends the H.264 (RFC 6184) and AAC (RFC 3640) it is given as RTP to every client
 * that plays. RTP time stamps are the presentation times at 90 kHz (video) and the sample rate
 * (audio), so both tracks share one time base.
 */
package com.pedro.rtspserver;

import android.media.MediaCodec;
import android.util.Base64;

import com.pedro.rtsp.utils.ConnectCheckerRtsp;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves an encoder's output live to RTSP players. startServer binds the port and starts an accept
 * thread that gives each connection a Client running on its own thread, and all of them share the
 * clients list. A Client answers requests in turn: SETUP records the interleaved channel for a
 * track, and PLAY sets playing. sendVideo and sendAudio build RTP packets and write them to every
 * Client that has both. setVideoInfo, setSampleRate and setStereo are read when a DESCRIBE builds
 * the SDP, so they must be called before clients connect. stopServer closes the listening socket,
 * which ends the accept thread, and then closes each Client.
 */
public class RtspServer {
    private static final int MTU = 1400;   // largest RTP payload; longer NAL units go out as FU-A fragments
    private static final int VIDEO = 0, AUDIO = 1;

    private final ConnectCheckerRtsp connectChecker;
    private final int port;
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private boolean stereo = false;
    private int sampleRate = 44100;
    private String user, password;
    private byte[] sps, pps;
    private ServerSocket serverSocket;

    public RtspServer(ConnectCheckerRtsp connectChecker, int port) {
        this.connectChecker = connectChecker;
        this.port = port;
    }

    public void setStereo(boolean stereo) {
        this.stereo = stereo;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /** Clients must then send these with Basic authorization. */
    public void setAuth(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** SPS and PPS as the codec gives them (with or without start code); vps is for H.265 only. */
    public void setVideoInfo(ByteBuffer sps, ByteBuffer pps, ByteBuffer vps) {
        // The vps argument is ignored, so this stub can only describe and send H.264, unlike the
        // library, which uses vps for H.265 streams.
        this.sps = firstNalUnit(sps);
        this.pps = firstNalUnit(pps);
    }

    /** Listens on the port; does nothing while already listening. */
    public synchronized void startServer() {
        if (serverSocket != null) return;
        try {
            serverSocket = new ServerSocket();
            serverSocket.setReuseAddress(true);
            serverSocket.bind(new InetSocketAddress(port));
        } catch (IOException e) {
            serverSocket = null;
            connectChecker.onConnectionFailedRtsp(e.getMessage());
            return;
        }
        final ServerSocket server = serverSocket;
        new Thread(() -> {
            try {
                while (true) {
                    Client client = new Client(server.accept());
                    clients.add(client);
                    new Thread(client, "RtspClient").start();
                }
            } catch (IOException e) {
                // closed by stopServer
            }
        }, "RtspServer").start();
    }

    /** Stops listening and drops every client. */
    public synchronized void stopServer() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException e) {
        }
        serverSocket = null;
        for (Client client : clients) client.close();
    }

    public int getNumClients() {
        return clients.size();
    }

    /** Sends one encoded video buffer (Annex B NAL units of one frame). */
    public void sendVideo(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        byte[] data = bytes(h264Buffer);
        int ts = (int) (info.presentationTimeUs * 90 / 1000);
        List<int[]> nalUnits = nalUnits(data);
        for (int i = 0; i < nalUnits.size(); i++) {
            int start = nalUnits.get(i)[0], end = nalUnits.get(i)[1];
            boolean last = i == nalUnits.size() - 1;
            if (end - start <= MTU) {
                send(VIDEO, ts, last, new byte[0], data, start, end - start);
                continue;
            }
            // FU-A: indicator with the NAL's NRI and type 28, header with start/end bits and the NAL type
            for (int p = start + 1; p < end; p += MTU - 2) {
                int n = Math.min(MTU - 2, end - p);
                byte[] fu = {(byte) ((data[start] & 0xe0) | 28),
                        (byte) ((p == start + 1 ? 0x80 : 0) | (p + n == end ? 0x40 : 0) | (data[start] & 0x1f))};
                send(VIDEO, ts, last && p + n == end, fu, data, p, n);
            }
        }
    }

    /** Sends one raw AAC frame (no ADTS header) with an AU-headers section of one 13+3 bit header. */
    public void sendAudio(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        byte[] data = bytes(aacBuffer);
        int ts = (int) (info.presentationTimeUs * sampleRate / 1000000);
        byte[] auHeaders = {0, 16, (byte) (data.length >> 5), (byte) ((data.length & 0x1f) << 3)};
        send(AUDIO, ts, true, auHeaders, data, 0, data.length);
    }

    private void send(int track, int ts, boolean marker, byte[] prefix, byte[] data, int offset, int length) {
        for (Client client : clients) {
            if (!client.playing || client.channel[track] < 0) continue;
            int size = 12 + prefix.length + length;
            ByteBuffer packet = ByteBuffer.allocate(4 + size);
            packet.put((byte) '$').put((byte) client.channel[track]).putShort((short) size);
            packet.put((byte) 0x80).put((byte) ((marker ? 0x80 : 0) | (track == VIDEO ? 96 : 97)))
                    .putShort((short) client.sequence[track]++).putInt(ts).putInt(0x5e000000 + track);
            packet.put(prefix).put(data, offset, length);
            client.write(packet.array());
        }
    }

    private String sdp(String address) {
        int channels = stereo ? 2 : 1;
        int rateIndex = Arrays.asList(96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350).indexOf(sampleRate);
        int config = (2 << 11) | (rateIndex << 7) | (channels << 3);    // AudioSpecificConfig: AAC LC, rate, channels
        return "v=0\r\no=- 0 0 IN IP4 " + address + "\r\ns=Unnamed\r\nc=IN IP4 0.0.0.0\r\nt=0 0\r\na=control:*\r\n"
                + "m=video 0 RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n"
                + "a=fmtp:96 packetization-mode=1;sprop-parameter-sets=" + Base64.encodeToString(sps, Base64.NO_WRAP) + ","
                + Base64.encodeToString(pps, Base64.NO_WRAP) + "\r\na=control:trackID=0\r\n"
                + "m=audio 0 RTP/AVP 97\r\na=rtpmap:97 MPEG4-GENERIC/" + sampleRate + "/" + channels + "\r\n"
                + "a=fmtp:97 streamtype=5;profile-level-id=15;mode=AAC-hbr;config=" + String.format("%04X", config)
                + ";sizelength=13;indexlength=3;indexdeltalength=3\r\na=control:trackID=1\r\n";
    }

    private class Client implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        final int[] channel = {-1, -1};     // interleaved RTP channel per track, -1 until SETUP
        final int[] sequence = new int[2];
        volatile boolean playing;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try {
                DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                String session = Integer.toHexString(hashCode());
                while (true) {
                    int first = in.read();
                    if (first < 0) break;
                    if (first == '$') {     // RTCP that the client sends interleaved
                        in.readUnsignedByte();
                        in.skipBytes(in.readUnsignedShort());
                        continue;
                    }
                    String[] request = ((char) first + readLine(in)).split(" ");
                    Map<String, String> headers = new HashMap<>();
                    for (String line; !(line = readLine(in)).isEmpty(); ) {
                        int colon = line.indexOf(':');
                        headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                    in.skipBytes(Integer.parseInt(headers.getOrDefault("content-length", "0")));
                    String method = request[0], url = request[1], status = "200 OK", extra = "", body = "";
                    String authorization = "Basic " + Base64.encodeToString((user + ":" + password).getBytes(), Base64.NO_WRAP);
                    if (user != null && !method.equals("OPTIONS") && !authorization.equals(headers.get("authorization"))) {
                        status = "401 Unauthorized";
                        extra = "WWW-Authenticate: Basic realm=\"rtsp\"\r\n";
                        connectChecker.onAuthErrorRtsp();
                    } else if (method.equals("OPTIONS")) {
                        extra = "Public: OPTIONS, DESCRIBE, SETUP, PLAY, TEARDOWN\r\n";
                    } else if (method.equals("DESCRIBE")) {
                        if (user != null) connectChecker.onAuthSuccessRtsp();
                        connectChecker.onConnectionStartedRtsp(url);
                        body = sdp(socket.getLocalAddress().getHostAddress());
                        extra = "Content-Base: " + url + (url.endsWith("/") ? "" : "/") + "\r\nContent-Type: application/sdp\r\n";
                    } else if (method.equals("SETUP")) {
                        Matcher m = Pattern.compile("interleaved=(\\d+)").matcher(headers.getOrDefault("transport", ""));
                        if (m.find()) {
                            int c = Integer.parseInt(m.group(1));
                            channel[url.endsWith("trackID=1") ? AUDIO : VIDEO] = c;
                            extra = "Transport: RTP/AVP/TCP;unicast;interleaved=" + c + "-" + (c + 1) + "\r\nSession: " + session + "\r\n";
                        } else {
                            // Only RTP interleaved over the RTSP connection is accepted here,
                            // unlike the library, which also offers RTP over UDP when a client
                            // asks for client ports.
                            status = "461 Unsupported Transport";
                        }
                    } else if (method.equals("PLAY")) {
                        extra = "Session: " + session + "\r\nRange: npt=0.000-\r\n";
                        playing = true;
                        connectChecker.onConnectionSuccessRtsp();
                    }
                    write(("RTSP/1.0 " + status + "\r\nCSeq: " + headers.get("cseq") + "\r\n" + extra
                            + (body.isEmpty() ? "" : "Content-Length: " + body.length() + "\r\n") + "\r\n" + body).getBytes());
                    if (method.equals("TEARDOWN")) break;
                }
            } catch (IOException e) {
                // connection lost
            }
            close();
            clients.remove(this);
            connectChecker.onDisconnectRtsp();
        }

        synchronized void write(byte[] bytes) {
            try {
                out.write(bytes);
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            playing = false;
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] data = new byte[buffer.remaining()];
        buffer.duplicate().get(data);
        return data;
    }

    private static byte[] firstNalUnit(ByteBuffer buffer) {
        byte[] data = bytes(buffer);
        int[] nal = nalUnits(data).get(0);
        return Arrays.copyOfRange(data, nal[0], nal[1]);
    }

    /** [start, end) of each NAL unit in an Annex B byte stream (a stream without start code is one NAL unit). */
    private static List<int[]> nalUnits(byte[] d) {
        List<int[]> list = new ArrayList<>();
        int start = 0;
        for (int i = 0; i + 2 < d.length; i++) {
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) {
                int end = i;
                while (end > start && d[end - 1] == 0) end--;
                if (end > start) list.add(new int[]{start, end});
                start = i + 3;
                i += 2;
            }
        }
        if (d.length > start) list.add(new int[]{start, d.length});
        return list;
    }
}
