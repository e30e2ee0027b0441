package com.evdator.videoAssist;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Surface;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.evdator.videoAssist.relay.JuiceRelay;
import com.google.common.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JuiceTest {
    private JuiceRelay relay;
    private AppCompatActivity activity;
    private AudioMixer mixer;
    private StreamerJuice streamer;
    private MediaPlayerPlane2 mp1;
    private final EventBus bus = new EventBus();
    private final AtomicInteger mp1Writes = new AtomicInteger();
    private final AtomicInteger aux1Writes = new AtomicInteger();
    private final ByteArrayOutputStream decodedVideo = new ByteArrayOutputStream();
    private volatile Surface videoSurface;

    @Before
    public void setUp() throws Exception {
        relay = new JuiceRelay(0);
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("juiceServer", "localhost:" + relay.getPort()).commit();
        // The host's pass-through H.264 decoder, keeping what it gets and the surface it draws on.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        byte[] bytes = new byte[in.remaining()];
                        in.get(bytes);
                        decodedVideo.write(bytes, 0, bytes.length);
                        out.put(bytes);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        videoSurface = surface;
                    }
                }));
        mixer = new AudioMixer(activity, 0, 0, 0, false, null) {
            @Override
            public boolean mp1_write(int frames, long presentationTimeUs, ByteBuffer audio) {
                mp1Writes.incrementAndGet();
                return super.mp1_write(frames, presentationTimeUs, audio);
            }

            @Override
            public boolean aux1_write(int frames, long presentationTimeUs, ByteBuffer audio) {
                aux1Writes.incrementAndGet();
                return super.aux1_write(frames, presentationTimeUs, audio);
            }
        };
    }

    @After
    public void tearDown() throws Exception {
        // The mixer goes last: the players' threads read it until they are stopped.
        if (mp1 != null) mp1.release();
        if (streamer != null) streamer.stopStreaming();
        mixer.release();
        relay.close();
    }

    /** Output juice sends the program to MP1 opened on this device's id; MP1's mix-minus comes back to AUX1. */
    @Test
    public void programReachesMp1AndTalkBackReachesAux1() throws Exception {
        streamer = new StreamerJuice(activity, null,
                new EncoderConfig.AudioConfig(2, 48000, 128000, mixer, 2), mixer);
        streamer.startStreaming();
        mp1 = new MediaPlayerPlane2(activity, new Files(activity, null), bus, mixer, 0);
        bus.post(new Msg("test", Msg.MP1, Msg.OPEN, "juice://" + Utils.id(activity)));

        byte[] spsPps = {0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0x1e};
        byte[] idr = {0, 0, 0, 1, 0x65, 1, 2, 3};
        byte[] p = {0, 0, 0, 1, 0x41, 4, 5};
        writeVideo(streamer, spsPps, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        // Frames are dropped until MP1 has joined, and then until the next key frame.
        waitFor(() -> {
            writeVideo(streamer, idr, MediaCodec.BUFFER_FLAG_KEY_FRAME);
            return decodedVideo.size() > 0;
        });
        writeVideo(streamer, p, 0);
        waitFor(() -> decodedVideo.size() > 0 && endsWith(decodedVideo.toByteArray(), p)
                && mp1Writes.get() > 0 && aux1Writes.get() > 0);

        // Each key frame reaches MP1's decoder with the SPS/PPS in front.
        byte[] video = decodedVideo.toByteArray();
        byte[] keyFrame = new byte[spsPps.length + idr.length];
        System.arraycopy(spsPps, 0, keyFrame, 0, spsPps.length);
        System.arraycopy(idr, 0, keyFrame, spsPps.length, idr.length);
        assertArrayEquals(keyFrame, Arrays.copyOf(video, keyFrame.length));
        assertNotNull(videoSurface);
    }

    @Test
    public void unknownIdIsReported() throws Exception {
        mp1 = new MediaPlayerPlane2(activity, new Files(activity, null), bus, mixer, 0);
        bus.post(new Msg("test", Msg.MP1, Msg.OPEN, "juice://nobody"));
        waitFor(() -> {
            TextView text = activity.findViewById(com.google.android.material.R.id.snackbar_text);
            return text != null && text.getText().toString().equals("nobody not found");
        });
    }

    private static void writeVideo(StreamerJuice streamer, byte[] data, int flags) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, data.length, 1000, flags);
        streamer.writeSampleData(0, ByteBuffer.wrap(data), info);
    }

    private static boolean endsWith(byte[] data, byte[] end) {
        return data.length >= end.length && Arrays.equals(end, Arrays.copyOfRange(data, data.length - end.length, data.length));
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }
}
