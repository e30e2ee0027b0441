package com.evdator.videoAssist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RtspTest {
    // A 320x240 baseline SPS and a PPS, with start codes, as the video codec reports them.
    private static final byte[] SPS = {0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 0x1e, (byte) 0xda, 0x05, 0x07, (byte) 0xe4};
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x38, (byte) 0x80};

    private volatile boolean mp1Playing;

    /** Output rtsp serves the program on port 1935; MP1 opened on it gets the frames and lights its play lamp. */
    @Test
    public void programStreamsToMp1() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ByteArrayOutputStream decodedVideo = new ByteArrayOutputStream();
        // The host's H.264 decoder (ExoPlayer asks for it by name) keeps what it gets.
        ShadowMediaCodec.CodecConfig keep = new ShadowMediaCodec.CodecConfig(8192, 8192, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            decodedVideo.write(bytes, 0, bytes.length);
        });
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos())
            if (!info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(MediaFormat.MIMETYPE_VIDEO_AVC))
                ShadowMediaCodec.addDecoder(info.getName(), keep);
        AtomicInteger mp1Writes = new AtomicInteger();
        AudioMixer mixer = new AudioMixer(activity, 0, 0, 0, false, null) {
            @Override
            public boolean mp1_write(int frames, long presentationTimeUs, ByteBuffer audio) {
                mp1Writes.incrementAndGet();
                return super.mp1_write(frames, presentationTimeUs, audio);
            }
        };
        EventBus bus = new EventBus();
        bus.register(new Object() {
            @Subscribe
            public void rxMessage(Msg msg) {
                if ("MediaPlayerPlane2".equals(msg.module()) && msg.device() == Msg.MP1 && msg.item() == Msg.PLAY) mp1Playing = true;
            }
        });
        StreamerRtsp streamer = new StreamerRtsp(null, null) {
            // What the video codec reports with its output format.
            @Override
            public ByteBuffer getSps() {
                return ByteBuffer.wrap(SPS);
            }

            @Override
            public ByteBuffer getPps() {
                return ByteBuffer.wrap(PPS);
            }
        };
        streamer.startStreaming();
        byte[] spsPps = new byte[SPS.length + PPS.length];
        System.arraycopy(SPS, 0, spsPps, 0, SPS.length);
        System.arraycopy(PPS, 0, spsPps, SPS.length, PPS.length);
        write(streamer, 0, spsPps, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);

        MediaPlayerPlane2 mp1 = new MediaPlayerPlane2(activity, new Files(activity, null), bus, mixer, 0);
        bus.post(new Msg("test", Msg.MP1, Msg.OPEN, "rtsp://localhost:1935"));
        // A key frame larger than an RTP packet (sent as FU-A fragments), then P frames, and AAC frames.
        byte[] keyFrame = new byte[3000];
        for (int i = 4; i < keyFrame.length; i++) keyFrame[i] = (byte) (1 + i % 200);
        keyFrame[3] = 1;
        keyFrame[4] = 0x65;
        byte[] frame = {0, 0, 0, 1, 0x41, (byte) 0x9a, 1, 2};
        byte[] aac = {0x21, 0x10, 5, 6, 7};
        // Frames go out paced by the player's clock until MP1 plays, its mixer gets audio and its
        // decoder the whole key frame.
        for (int i = 0; !mp1Playing || mp1Writes.get() == 0 || !contains(decodedVideo.toByteArray(), keyFrame); i++) {
            assertTrue("timed out", i < 2000);
            long ptsUs = (i + 1) * 33333L;
            write(streamer, 0, i % 30 == 0 ? keyFrame : frame, ptsUs, i % 30 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            write(streamer, 1, aac, ptsUs, 0);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue(mp1.isOpen());
        mp1.release();
        streamer.stopStreaming();
        mixer.release();
    }

    /** An address where nothing listens ends in the player error. */
    @Test
    public void closedPortGivesPlayerError() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ExoPlayer player = new ExoPlayer.Builder(activity).build();
        AtomicReference<PlaybackException> error = new AtomicReference<>();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(PlaybackException e) {
                error.set(e);
            }
        });
        player.setMediaSource(new RtspMediaSource.Factory().setForceUseRtpTcp(false)
                .createMediaSource(MediaItem.fromUri("rtsp://localhost:" + port)));
        player.prepare();
        for (int i = 0; error.get() == null; i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue(error.get().getCause() instanceof ConnectException);
        player.release();
    }

    private static void write(StreamerRtsp streamer, int track, byte[] data, long ptsUs, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, ptsUs, flags);
        streamer.writeSampleData(track, ByteBuffer.wrap(data), info);
    }

    private static boolean contains(byte[] data, byte[] part) {
        outer:
        for (int i = 0; i + part.length <= data.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return true;
        }
        return false;
    }
}
