/*
 * Checks RTSP output and playback against Robolectric's codec and looper shadows. startOutput
 * starts the phone layout with an output preference and taps the record area on the GL view.
 * keepDecodedVideo makes every H.264 decoder on the host copy its input into a buffer that
 * hasKeyFrame scans, and mp1Lamps reads the graticule's flags. One test streams the program to its
 * own MP1 over port 1935; the other points a bare ExoPlayer at a closed port.
 */
package com.evdator.videoAssist;

import static org.junit.Assert.assertTrue;
import static com.evdator.videoAssist.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.RectF;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.source.rtsp.RtspMediaSource;
import com.google.common.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class RtspTest {
    /**
     * Set once MP1 audio has been seen and never cleared, so the wait passes even if the mixer's
     * buffer was empty at the final poll.
     */
    private boolean mp1Audio;


    /** Starts the program (layout phone) with pref output and a key frame a second, and taps its record control. */
    static MainActivity startOutput(String output) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("output", output).putString("streaming_iFrameInterval", "1").commit();
        MainActivity activity = MainActivityTest.start("phone");
        GLVideoRenderer renderer = MainActivityTest.renderer(activity);
        waitFor(null, 20000, () -> renderer.clip1Texture != null);
        RectF rec = renderer.graticuleTexture.pgmRecRect;
        long now = SystemClock.uptimeMillis();
        // Only an ACTION_UP at the centre of pgmRecRect is sent; no down event comes before it.
        activity.findViewById(R.id.glview).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rec.centerX(), rec.centerY(), 0));
        return activity;
    }

    /** MP1's open and play lamps on the graticule. */
    static boolean mp1Lamps(GLVideoRenderer renderer) throws Exception {
        boolean[][] highlight = (boolean[][]) MainActivityTest.field(renderer.graticuleTexture, "highlight");
        return highlight[1][0] && highlight[1][1];
    }

    /** Has the host's H.264 decoders (asked for by type or by name) keep what they get, passing it on. */
    static ByteArrayOutputStream keepDecodedVideo() {
        ByteArrayOutputStream video = new ByteArrayOutputStream();
        // Each decoder gets 512 KiB input and output buffers and copies its input both into video
        // and, unchanged, to its output, so playback goes on while the bytes are kept.
        ShadowMediaCodec.CodecConfig keep = new ShadowMediaCodec.CodecConfig(512 * 1024, 512 * 1024, (in, out) -> {
            byte[] bytes = new byte[in.remaining()];
            in.get(bytes);
            video.write(bytes, 0, bytes.length);
            out.put(bytes);
        });
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, keep);
        // Registering under each AVC decoder's name as well covers a player that creates its codec
        // by name rather than by type.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos())
            if (!info.isEncoder() && Arrays.asList(info.getSupportedTypes()).contains(MediaFormat.MIMETYPE_VIDEO_AVC))
                ShadowMediaCodec.addDecoder(info.getName(), keep);
        return video;
    }

    /** Whether video holds an IDR slice (a key frame). */
    static boolean hasKeyFrame(ByteArrayOutputStream video) {
        byte[] bytes = video.toByteArray();
        // An Annex B start code 00 00 01 followed by a header whose low five bits are 5 marks an
        // IDR slice; four-byte start codes match as well, since their last three bytes form the
        // same pattern.
        for (int i = 0; i + 4 < bytes.length; i++)
            if (bytes[i] == 0 && bytes[i + 1] == 0 && bytes[i + 2] == 1 && (bytes[i + 3] & 0x1f) == 5) return true;
        return false;
    }

    /** Output rtsp with the record control on serves the program on port 1935; MP1 opened on it plays what comes. */
    @Test
    public void programStreamsToMp1() throws Exception {
        ByteArrayOutputStream mp1Video = keepDecodedVideo();
        MainActivity activity = startOutput("rtsp");
        GLVideoRenderer renderer = MainActivityTest.renderer(activity);
        // The server listens from the codec config on, before the first key frame goes out.
        waitFor(null, 20000, () -> (int) MainActivityTest.field(MainActivityTest.field(renderer, "streamerRtsp"), "keyFrameCount") > 0);
        ((EventBus) MainActivityTest.field(activity, "eventBus")).post(new Msg("test", Msg.MP1, Msg.OPEN, "rtsp://localhost:1935"));
        AudioMixer mixer = (AudioMixer) MainActivityTest.field(renderer, "audioMixer");
        // All three must hold in one poll: audio seen at some point, both MP1 lamps lit, and a key
        // frame among the bytes MP1's decoder received.
        waitFor(null, 20000, () -> (mp1Audio |= mixer.mp1_available_to_read() > 0) && mp1Lamps(renderer) && hasKeyFrame(mp1Video));
    }

    /** An address where nothing listens ends in the player error. */
    @Test
    public void closedPortGivesPlayerError() throws Exception {
        int port;
        // Binding port 0 takes a free port, and closing the socket at once leaves that port with
        // nothing listening.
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
        // Each pass advances the main looper 10 ms and sleeps 2 ms of real time so the player's
        // own threads can run; 500 passes bound the wait to 5 s of looper time.
        for (int i = 0; error.get() == null; i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        // The error must come from the refused socket connection, not from some other playback
        // failure.
        assertTrue(error.get().getCause() instanceof ConnectException);
        player.release();
    }
}
