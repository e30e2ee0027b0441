/*
 * Robolectric tests of program output in the phone layout with output set to record. start points
 * the video and graphics paths at a fresh temporary folder, then waits for the renderer, so each
 * test begins with no movie files. Tests press graticule controls through tap and watch private
 * renderer and graticule fields through MainActivityTest.field: the record lamp, the record time
 * and the record state. Recording, the need for its folder, a keyed CG page and the snapshot are
 * each checked in a test of their own.
 */
package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.evdator.videoAssist.MainActivityTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import androidx.preference.PreferenceManager;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.Player;
import com.google.common.eventbus.EventBus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

/**
 * Program output: recording to MP4 (record control and events), the program snapshot and a CG
 * page keyed on program, in the start's graphics mode (NATIVE).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RecordTest {
    private MainActivity activity;
    private GLVideoRenderer renderer;
    private File dir;

    private void start() throws Exception {
        // A new temporary folder per test, so names always start from movie.mp4.
        dir = java.nio.file.Files.createTempDirectory("out").toFile();
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("videoPath", dir.getPath())
                .putString("graphicPath", dir.getPath()).putString("output", "record").commit();
        activity = MainActivityTest.start("phone");
        renderer = MainActivityTest.renderer(activity);
    }

    /**
     * Sends only an ACTION_UP at the centre of the rect; that event alone triggers the controls
     * tapped here.
     */
    private void tap(RectF rect) {
        long now = SystemClock.uptimeMillis();
        activity.findViewById(R.id.glview).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, rect.centerX(), rect.centerY(), 0));
    }

    /**
     * Rethrows reflection failures unchecked so lamp and time need no throws clause.
     */
    private Object graticule(String name) {
        try {
            return MainActivityTest.field(renderer.graticuleTexture, name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * highlight[4][3] serves as the program record lamp in these tests.
     */
    private boolean lamp() {
        return ((boolean[][]) graticule("highlight"))[4][3];
    }

    /**
     * position[4] is the record time in milliseconds; it drops back to 0 once a recording ends.
     */
    private long time() {
        return ((long[]) graticule("position"))[4];
    }

    /**
     * A currentRecordState of 1 counts as recording; any other value does not.
     */
    private boolean recording() {
        try {
            return (int) MainActivityTest.field(renderer, "currentRecordState") == 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Samples of value 1000 in the file, at any byte offset (video samples of odd size lie
     * between): the muxer holds the (pass-through) audio the mixer carried.
     */
    private static int toneSamples(File file) throws Exception {
        // Every byte offset is tried, not only even ones, so samples still count when odd-sized
        // video samples push the audio off alignment.
        ByteBuffer data = ByteBuffer.wrap(java.nio.file.Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
        int n = 0;
        for (int i = 0; i + 1 < data.limit(); i++) {
            if (data.getShort(i) == 1000) n++;
        }
        return n;
    }

    /**
     * MP1 plays a 5 s wav at level 100; recordings go to the next free names, hold its audio and
     * play back in MP1 as MP4 files.
     */
    @Test
    public void recordingsHoldProgramAudioAtNextFreeNames() throws Exception {
        start();
        int rate = 44100;
        // A 44-byte header and 10 * rate data bytes: 220500 mono 16-bit samples at 44100 Hz, byte
        // rate 2 * rate, lasting 5 s.
        ByteBuffer wav = ByteBuffer.allocate(44 + 10 * rate).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + 10 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(10 * rate);
        while (wav.hasRemaining()) wav.putShort((short) 1000);
        java.nio.file.Files.write(new File(dir, "tone.wav").toPath(), wav.array());
        // movie.mp4 already exists, so the first recording must take movie-1.mp4 and the next
        // movie-2.mp4.
        assertTrue(new File(dir, "movie.mp4").createNewFile());
        EventBus bus = (EventBus) MainActivityTest.field(activity, "eventBus");
        // MP1's texture must exist before the open, level and play messages for device 1 are
        // posted.
        waitFor(null, 5000, () -> renderer.clip1Texture != null);
        bus.post(new Msg("test", 1, 3, "tone"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        bus.post(new Msg("test", 1, 10, 100L));
        bus.post(new Msg("test", 1, 0));

        // The first tap lights the lamp and starts recording; after at least 1000 ms are recorded,
        // a second tap stops it.
        tap(renderer.graticuleTexture.pgmRecRect);
        assertTrue(lamp());
        waitFor(null, 5000, () -> time() >= 1000);
        long recorded = time();
        tap(renderer.graticuleTexture.pgmRecRect);
        assertFalse(lamp());
        // The record state must clear and the record time return to 0 before the file is read.
        waitFor(null, 5000, () -> !recording());
        waitFor(null, 5000, () -> time() == 0);
        int tone = toneSamples(new File(dir, "movie-1.mp4"));
        // More than 48000 samples of 1000 must be found in movie-1.mp4.
        assertTrue("tone samples " + tone, tone > 48000);

        // the recording is an MP4 that MP1 plays: a video and an audio track of the recorded length
        bus.post(new Msg("test", 1, 3, "movie-1"));
        ExoPlayer player = (ExoPlayer) MainActivityTest.field(renderer.clip1Texture, "exoPlayer");
        waitFor("mp1 ready", 5000, () -> player.getPlaybackState() == Player.STATE_READY || player.getPlayerError() != null);
        assertNull(String.valueOf(player.getPlayerError()), player.getPlayerError());
        assertTrue(player.getCurrentTracks().isTypeSupported(C.TRACK_TYPE_VIDEO));
        assertTrue(player.getCurrentTracks().isTypeSupported(C.TRACK_TYPE_AUDIO));
        // The file's duration must lie within 500 ms of the record time read before stopping.
        assertEquals(recorded, player.getDuration(), 500);
        bus.post(new Msg("test", 1, 0));
        waitFor("mp1 playing", 5000, () -> renderer.clip1Texture.getPosition() > 300);

        // Device 0 item 1 starts a recording and item 2 stops it; the new file must be
        // movie-2.mp4.
        bus.post(new Msg("test", 0, 1));
        waitFor(null, 5000, this::recording);
        bus.post(new Msg("test", 0, 2));
        waitFor(null, 5000, () -> !recording());
        assertTrue(new File(dir, "movie-2.mp4").exists());
    }

    /** With the video folder gone nothing records; once it is back, record starts a recording. */
    @Test
    public void recordingNeedsItsFolder() throws Exception {
        start();
        // Deleting the folder first; a tap then requests a recording, and the wait lets the
        // request be consumed and three more frames pass, after which nothing records.
        assertTrue(dir.delete());
        tap(renderer.graticuleTexture.pgmRecRect);
        waitFor(null, 5000, () -> MainActivityTest.field(renderer, "requestedRecordFilename") == null);
        int frame = (int) MainActivityTest.field(renderer, "frame");
        waitFor(null, 5000, () -> (int) MainActivityTest.field(renderer, "frame") > frame + 2);
        assertFalse(recording());
        tap(renderer.graticuleTexture.pgmRecRect);
        // Once the folder is recreated, a tap must produce movie.mp4 and a running recording.
        assertTrue(dir.mkdir());
        tap(renderer.graticuleTexture.pgmRecRect);
        waitFor(null, 5000, () -> new File(dir, "movie.mp4").exists() && recording());
    }

    /** A CG page drawn on its surface reaches program, and its key fades in. */
    @Test
    public void characterGeneratorPageReachesProgramAndKeys() throws Exception {
        start();
        SourcesTest.writePage(new File(dir, "lower.xml"), "none");
        Events events = (Events) MainActivityTest.field(activity, "events");
        // Two takes after parsing bring the page on program, seen when programA reaches 6.
        events.parseMarkup("*cg lower Hello\n", "show");
        events.take();
        events.take();
        waitFor("cg on program", 5000, () -> (int) MainActivityTest.field(renderer, "programA") == 6);
        ((EventBus) MainActivityTest.field(activity, "eventBus")).post(new Msg("test", 6, Msg.KEY));
        waitFor("key on", 5000, () -> renderer.dskAlpha() == 255);
    }

    /** The snapshot control writes the program frame, at the program's size, to graphicPath. */
    @Test
    public void snapshotWritesProgramSizedPng() throws Exception {
        start();
        tap(renderer.graticuleTexture.pgmSnapRect);
        File png = new File(dir, "picture.png");
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the image bounds are decoded, which is enough to check its size.
        options.inJustDecodeBounds = true;
        // The file exists only after the renderer writes it, so its length is polled until
        // non-zero.
        waitFor(null, 5000, () -> png.length() > 0);
        try (FileInputStream in = new FileInputStream(png)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        // The snapshot must come out at 1280 by 720, the program's size.
        assertEquals(1280, options.outWidth);
        assertEquals(720, options.outHeight);
    }
}
