package com.evdator.videoAssist;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Peer link behind juice://&lt;id&gt;. Both ends meet at the juice server named by pref
 * juiceServer ("host:port"). The sender (isReceiver false) registers its id there and exchanges
 * frames with whoever connects to it, one peer at a time; the receiver connects to a remote id.
 *
 * Frames are length-prefixed: int length, byte type (0 video, 1 audio), byte flags (1 key frame),
 * long ptsUs, then the H.264 or AAC bytes. Writes are queued and sent by a writer thread.
 * Received H.264 is decoded onto the surface given to start(); received AAC is decoded to
 * 48 kHz stereo 16-bit PCM that readAudio hands out. Status and errors go to the callback on the
 * main thread.
 */
public class Juice {
    private static final String TAG = "Juice";
    private static final int VIDEO = 0;
    private static final int AUDIO = 1;
    private static final int KEY_FRAME = 1;
    private static final int MAX_PCM_BYTES = 48000 * 4;      // keep at most one second of audio

    public interface Callback {
        void callback(String message);
    }

    private static class Frame {
        final int type, flags;
        final long ptsUs;
        final byte[] data;

        Frame(int type, int flags, long ptsUs, byte[] data) {
            this.type = type;
            this.flags = flags;
            this.ptsUs = ptsUs;
            this.data = data;
        }
    }

    private final Context context;
    private final boolean isReceiver;
    private final String id;
    private final Callback callback;
    private final Handler mainHandler;

    private final LinkedBlockingQueue<Frame> sendQueue = new LinkedBlockingQueue<>(100);
    private final ArrayDeque<byte[]> pcm = new ArrayDeque<>();
    private int pcmBytes = 0;
    private int pcmHead = 0;                                  // bytes already read from pcm.peek()

    private MediaCodec videoDecoder = null;
    private MediaCodec audioDecoder = null;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    private volatile boolean running = false;
    private volatile boolean connected = false;
    private volatile boolean needKeyFrame = true;
    private volatile Socket socket = null;
    private Thread linkThread = null;

    public Juice(Context context, boolean isReceiver, String id, Callback callback) {
        this.context = context;
        this.isReceiver = isReceiver;
        this.id = id;
        this.callback = callback;
        this.mainHandler = new Handler(context.getMainLooper());
    }

    /**
     * Creates the decoders (video only when a surface is given) and, on the sender, registers the
     * id at the juice server. appPath is not needed by this link.
     */
    public void start(String appPath, Surface surface) {
        running = true;
        try {
            MediaFormat audioFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
            // AudioSpecificConfig for AAC LC, 48 kHz, stereo. The encoders never send their own.
            audioFormat.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x11, (byte) 0x90}));
            audioDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            audioDecoder.configure(audioFormat, null, null, 0);
            audioDecoder.start();
            if (surface != null) {
                // The real size comes with the SPS in front of each key frame.
                videoDecoder = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
                videoDecoder.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), surface, null, 0);
                videoDecoder.start();
            }
        } catch (IOException e) {
            report(e.toString());
        }
        if (!isReceiver) {
            linkThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    serve();
                }
            }, TAG);
            linkThread.start();
        }
    }

    /**
     * Receiver: joins the device registered as remoteId. An unknown id is reported through the
     * callback.
     */
    public void connectToDevice(final String remoteId) {
        linkThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (Socket s = open("CONNECT " + remoteId + " " + id)) {
                    String reply = readLine(s.getInputStream());
                    if ("OK".equals(reply)) {
                        exchange(s, remoteId);
                    } else if (running) {
                        report(reply != null ? reply.substring("ERROR ".length()) : remoteId + " not found");
                    }
                } catch (IOException e) {
                    if (running) report("Juice server " + server() + ": " + e.getMessage());
                }
            }
        }, TAG);
        linkThread.start();
    }

    public void stop() {
        running = false;
        connected = false;
        try {
            if (socket != null) socket.close();
            if (linkThread != null) linkThread.join();
        } catch (IOException | InterruptedException ignore) {
        }
        linkThread = null;
        if (videoDecoder != null) {
            videoDecoder.stop();
            videoDecoder.release();
            videoDecoder = null;
        }
        if (audioDecoder != null) {
            audioDecoder.stop();
            audioDecoder.release();
            audioDecoder = null;
        }
        sendQueue.clear();
        synchronized (pcm) {
            pcm.clear();
            pcmBytes = 0;
            pcmHead = 0;
        }
    }

    /**
     * Queues size bytes of H.264 from buf's position. Nothing is queued without a peer, and after a
     * peer joins, nothing before the first key frame.
     */
    public void writeVideo(ByteBuffer buf, int size, long ptsUs, boolean keyFrame) {
        if (!connected || (needKeyFrame && !keyFrame)) return;
        needKeyFrame = false;
        queue(VIDEO, keyFrame ? KEY_FRAME : 0, ptsUs, buf, size);
    }

    /**
     * Queues size bytes of AAC from buf's position; nothing without a peer.
     */
    public void writeAudio(ByteBuffer buf, int size, long ptsUs) {
        if (connected) queue(AUDIO, 0, ptsUs, buf, size);
    }

    /**
     * Copies the next size bytes of received PCM into buffer (position 0, limit size). Returns
     * false at once, copying nothing, while fewer than size bytes have arrived.
     */
    public boolean readAudio(int size, ByteBuffer buffer) {
        synchronized (pcm) {
            if (pcmBytes < size) return false;
            buffer.clear();
            while (buffer.position() < size) {
                byte[] chunk = pcm.peek();
                int n = Math.min(chunk.length - pcmHead, size - buffer.position());
                buffer.put(chunk, pcmHead, n);
                pcmHead += n;
                if (pcmHead == chunk.length) {
                    pcm.poll();
                    pcmHead = 0;
                }
            }
            pcmBytes -= size;
            buffer.flip();
            return true;
        }
    }

    /**
     * Sender: registers the id and serves each peer that joins until it leaves, then registers
     * again, until stop().
     */
    private void serve() {
        while (running) {
            try (Socket s = open("REGISTER " + id)) {
                String peer = readLine(s.getInputStream());
                // The server drops a registration when the same id registers again.
                if (peer == null || !peer.startsWith("PEER ")) break;
                s.getOutputStream().write("READY\n".getBytes());
                exchange(s, peer.substring("PEER ".length()));
            } catch (IOException e) {
                if (running) report("Juice server " + server() + ": " + e.getMessage());
                break;
            }
        }
    }

    /**
     * Runs one session: a writer thread sends queued frames while this thread decodes the frames
     * that arrive, until the socket closes.
     */
    private void exchange(final Socket s, String peer) throws IOException {
        report("Connected to " + peer);
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
        DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        sendQueue.clear();
        needKeyFrame = true;
        connected = true;
        Thread writer = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (connected) {
                        Frame f = sendQueue.poll(100, TimeUnit.MILLISECONDS);
                        if (f == null) continue;
                        out.writeInt(f.data.length);
                        out.writeByte(f.type);
                        out.writeByte(f.flags);
                        out.writeLong(f.ptsUs);
                        out.write(f.data);
                        if (sendQueue.isEmpty()) out.flush();
                    }
                } catch (IOException | InterruptedException e) {
                    try { s.close(); } catch (IOException ignore) {}
                }
            }
        }, TAG + "Writer");
        writer.start();
        try {
            while (true) {
                byte[] data = new byte[in.readInt()];
                int type = in.readByte();
                int flags = in.readByte();
                long ptsUs = in.readLong();
                in.readFully(data);
                if (type == VIDEO && videoDecoder != null) {
                    decode(videoDecoder, data, ptsUs, (flags & KEY_FRAME) != 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
                } else if (type == AUDIO && audioDecoder != null) {
                    decode(audioDecoder, data, ptsUs, 0);
                }
            }
        } catch (IOException e) {
            // the peer left or stop() closed the socket
        } finally {
            connected = false;
            try { writer.join(); } catch (InterruptedException ignore) {}
        }
        if (running) report(peer + " disconnected");
    }

    /**
     * Feeds one access unit and takes whatever output is ready: video is rendered to the surface,
     * audio is appended to the PCM queue.
     */
    private void decode(MediaCodec codec, byte[] data, long ptsUs, int flags) {
        int index = codec.dequeueInputBuffer(10000);
        if (index >= 0) {
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.put(data);
            codec.queueInputBuffer(index, 0, data.length, ptsUs, flags);
        }
        while ((index = codec.dequeueOutputBuffer(bufferInfo, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) continue;                        // format or buffers changed
            if (codec == audioDecoder && bufferInfo.size > 0) {
                byte[] chunk = new byte[bufferInfo.size];
                ByteBuffer output = codec.getOutputBuffer(index);
                output.position(bufferInfo.offset);
                output.get(chunk);
                synchronized (pcm) {
                    pcm.add(chunk);
                    pcmBytes += chunk.length;
                    // A reader that falls behind loses the oldest audio.
                    while (pcmBytes > MAX_PCM_BYTES) {
                        pcmBytes -= pcm.poll().length - pcmHead;
                        pcmHead = 0;
                    }
                }
            }
            codec.releaseOutputBuffer(index, codec == videoDecoder);
        }
    }

    private void queue(int type, int flags, long ptsUs, ByteBuffer buf, int size) {
        byte[] data = new byte[size];
        buf.duplicate().get(data);
        // A full queue (peer too slow) drops the frame rather than blocking the encoder.
        sendQueue.offer(new Frame(type, flags, ptsUs, data));
    }

    private String server() {
        return new Preferences(context).juiceServer();
    }

    private Socket open(String request) throws IOException {
        String server = server();
        int colon = server.lastIndexOf(':');
        Socket s = new Socket();
        socket = s;
        if (!running) s.close();
        s.connect(new InetSocketAddress(server.substring(0, colon), Integer.parseInt(server.substring(colon + 1))), 5000);
        s.getOutputStream().write((request + "\n").getBytes());
        return s;
    }

    /**
     * Reads one text line byte by byte, so nothing after it is consumed. Null at end of stream.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) return null;
            line.append((char) c);
        }
        return line.toString();
    }

    private void report(final String message) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.callback(message);
            }
        });
    }
}
