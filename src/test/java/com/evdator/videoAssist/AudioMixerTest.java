/*
 * Tests AudioMixer under Robolectric by posting Msg events on a Guava EventBus and writing
 * constant-valued PCM into its inputs, then reading its output rings and checking the samples.
 * Each test gets a fresh bus and mixer, and size, the mixer's buffer size in bytes, serves as one
 * period. pcm builds the input and next waits for and reads whole periods. The tests cover level
 * and stop gating, mix-minus exclusion, refusal of oversize writes, writes after release, and wav
 * and TTS playback reaching the program.
 */
package com.evdator.videoAssist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.common.eventbus.EventBus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.BiConsumer;
import java.util.function.IntSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioMixerTest {
    private EventBus bus;
    private AudioMixer mixer;
    private int size;

    @Before
    public void setUp() throws Exception {
        bus = new EventBus();
        mixer = new AudioMixer(RuntimeEnvironment.getApplication(), -1, -1, 4, true, bus);
        size = mixer.bufferSize();
    }

    @After
    public void tearDown() { mixer.release(); }

    private void send(int device, int item, long value) { bus.post(new Msg("test", device, item, value)); }

    private static ByteBuffer pcm(int bytes, int value) {
        ByteBuffer b = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
        while (b.hasRemaining()) { b.putShort((short) value); }
        // clear puts the position back to 0 so the writer reads from the start; the cast is needed
        // because clear is declared to return Buffer on older Java versions.
        return (ByteBuffer) b.clear();
    }

    /** The samples of the next periods read from a mixer output ring, as they come. */
    private short[] next(int periods, IntSupplier available, BiConsumer<Integer, ByteBuffer> read) throws InterruptedException {
        ByteBuffer b = ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
        // Two bytes per 16-bit sample, so for example 5 periods of 4096 bytes give 10240 shorts.
        short[] out = new short[periods * size / 2];
        for (int p = 0; p < periods; p++) {
            // Waits in 2 ms steps for a full period with no timeout, so a mixer that never
            // produces output hangs the test here.
            while (available.getAsInt() < size) { Thread.sleep(2); }
            read.accept(size, b);
            b.asShortBuffer().get(out, p * size / 2, size / 2);
        }
        return out;
    }

    private int programPeakAfterMp1Write() throws InterruptedException {
        // Flushing first keeps samples from earlier steps out of the peak.
        mixer.pgm_flush();
        assertTrue(mixer.mp1_write(size, 0, pcm(size, 1000)));
        int peak = 0;
        for (short s : next(5, mixer::pgm_available_to_read, mixer::pgm_read)) { peak = Math.max(peak, Math.abs(s)); }
        return peak;
    }

    /** MP1 opens and plays a one-second wav (44.1 kHz mono) at level 100: the whole of it reaches the program. */
    @Test
    public void mp1PlayingWavAtLevel100ReachesProgram() throws Exception {
        File dir = java.nio.file.Files.createTempDirectory("video").toFile();
        int rate = 44100;
        // A 44-byte header followed by one second of 16-bit mono samples, 2 * rate bytes.
        ByteBuffer wav = ByteBuffer.allocate(44 + 2 * rate).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size is 36 plus the data size, the byte rate is 2 * rate and the block align is
        // 2, matching 16-bit mono.
        wav.put("RIFF".getBytes()).putInt(36 + 2 * rate).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(2 * rate).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(2 * rate);
        while (wav.hasRemaining()) { wav.putShort((short) 1000); }
        java.nio.file.Files.write(new File(dir, "tone.wav").toPath(), wav.array());
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("videoPath", dir.getPath()).commit();
        MediaPlayerPlane2 mp1 = new MediaPlayerPlane2(context, new Files(context, null), bus, mixer, 0);
        bus.post(new Msg("test", Msg.MP1, Msg.OPEN, "tone"));
        // Advances the main looper by 100 ms of virtual time so that work started by the open can
        // run before playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        mixer.pgm_flush();
        send(Msg.MP1, Msg.LEVEL, 100);
        send(Msg.MP1, Msg.PLAY, 0);
        int tone = 0;
        // Stops once 2 * 48000 tone samples are counted or after 150 rounds of 20 ms, which is 3 s
        // of looper time; the assertion needs exactly that count.
        for (int i = 0; i < 150 && tone < 2 * 48000; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            for (short s : next(1, mixer::pgm_available_to_read, mixer::pgm_read)) { if (s == 1000) tone++; }
        }
        mp1.release();
        assertEquals(2 * 48000, tone);
    }

    @Test
    public void faderAtZeroOrStopTakesMp1Out() throws Exception {
        send(1, 0, 0);
        send(1, 10, 0);
        assertEquals(0, programPeakAfterMp1Write());
        send(1, 10, 100);
        send(1, 2, 0);      // stop
        assertEquals(0, programPeakAfterMp1Write());
    }

    @Test
    public void mixMinusOfMp1HasMp2ButNotMp1() throws Exception {
        for (int device = 1; device <= 2; device++) { send(device, 0, 0); send(device, 10, 100); }
        ByteBuffer b = ByteBuffer.allocateDirect(size);
        // Drains whatever the ring already holds so that the check sees only the writes below.
        while (mixer.mp1_mix_minus_available_to_read() >= size) { mixer.mp1_mix_minus_read(size, b); }
        assertTrue(mixer.mp1_write(4 * size, 0, pcm(4 * size, 1000)));
        assertTrue(mixer.mp2_write(4 * size, 0, pcm(4 * size, 2000)));
        int peak = 0;
        for (short s : next(8, mixer::mp1_mix_minus_available_to_read, mixer::mp1_mix_minus_read)) {
            // A sample is either silence or MP2's 2000, never MP1's 1000 or the sum 3000.
            assertTrue("sample " + s, s == 0 || s == 2000);
            peak = Math.max(peak, s);
        }
        assertEquals(2000, peak);
    }

    @Test
    public void writeLargerThanFreeSpaceIsRefusedWhole() throws Exception {
        send(12, 3, 0);     // aux1 open
        send(12, 10, 100);
        mixer.pgm_flush();
        // 64 periods at once; the reads below must all be zero, which shows that no part of the
        // write was taken.
        int tooBig = 64 * size;
        assertFalse(mixer.aux1_write(tooBig, 0, pcm(tooBig, 1000)));
        for (short s : next(5, mixer::pgm_available_to_read, mixer::pgm_read)) { assertEquals(0, s); }
    }

    @Test
    public void releasedMixerRefusesWrites() {
        mixer.release();
        // After release, a write throws instead of returning false.
        assertThrows(IllegalStateException.class, () -> mixer.mp1_write(size, 0, pcm(size, 1000)));
    }

    @Test
    public void ttsTextReachesProgram() throws Exception {
        new TtsDevice(RuntimeEnvironment.getApplication(), bus, mixer);
        mixer.pgm_flush();
        bus.post(new Msg("test", 13, 0, "hello world"));
        send(13, 10, 100);
        int peak = 0;
        for (short s : next(10, mixer::pgm_available_to_read, mixer::pgm_read)) { peak = Math.max(peak, Math.abs(s)); }
        // Speech samples are not constant, so only a peak above 4000 is checked.
        assertTrue("peak " + peak, peak > 4000);
    }
}
