/*
 * Wraps a native audio mixer, loaded from "audiomixer2", that is reached through the handle
 * streamPtr. The constructor opens the native stream at 48000 Hz with 960-frame bursts, registers
 * on the EventBus and sets native device 0 to state 2. Players write into mp1, mp2, aux1 and tts,
 * while callers read the pgm mix and per-player mix-minus feeds. Bus messages map a Msg device to
 * native index 0 (MIC), 1 (MP1), 2 (MP2), 3 (AUX1) or 4 (TTS), and its item to a level, state or
 * monitoring call. bufferSize is 4 bytes per frame × 960 = 3840, and bufferDurationUs(3840) =
 * 3840/2/2 = 960 frames × about 20.833 µs ≈ 20000 µs.
 */
package com.evdator.videoAssist;

import android.content.Context;
import android.media.AudioManager;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.io.IOException;
import java.nio.ByteBuffer;

// audio mixer for message bus
public class AudioMixer {
    public static final String TAG = "AudioMixer2";
    private static final boolean VERBOSE = false;

    /**
     * The native handle, where 0 means closed. It is set once by the constructor and cleared by
     * release, and every guarded method checks it before use.
     */
    private long streamPtr;
    private final EventBus bus;
    /**
     * One sample period at 48000 Hz in microseconds: 1000000 / 48000 ≈ 20.833. bufferDurationUs
     * multiplies a frame count by it.
     */
    final static  float periodUs = (1.0f / 48000.0f) * 1000000f;

    // state
    private final Object mixerFence = new Object();

    // level
    private int mp1Level = 0;
    private int mp2Level = 0;
    private int ttsLevel = 0;
    private int aux1Level = 0;

    static { System.loadLibrary("audiomixer2"); }

    // constructor
    public  AudioMixer (Context context, int audioInputDevice, int audioOutputDevice, int microphoneGain, boolean muteMicMonitoring, EventBus bus) throws IOException {
        AudioManager audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // The device rate is stored, but the native stream below is opened at a fixed 48000 Hz.
        defaultSampleRate =  Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        // frames per buffer is parsed, but a fixed burst size is used
        Integer.parseInt(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        // 960 frames at 48000 Hz is 960 / 48000 = 0.02 s, the 20 ms burst.
        defaultFramesPerBurst = 960;
        this.bus = bus;
        // Registration comes before the open, so a failed open must unregister before throwing.
        // Otherwise the bus would keep a reference to a mixer that was never built.
        if (bus != null) { bus.register(this); }
        streamPtr = nativeOpen(audioInputDevice, audioOutputDevice, 48000, defaultFramesPerBurst, microphoneGain, muteMicMonitoring);
        if (streamPtr == 0) { if (bus != null) { bus.unregister(this); } throw new IOException("Unsupported audio parameters"); }
        // pgm starts in state 2
        nativeState(streamPtr, 0, 2);
    }

    // close; the handle is cleared so that later calls find the stream closed
    public void release() { if (streamPtr != 0) { nativeClose(streamPtr); if (bus != null) { bus.unregister(this); } } streamPtr = 0; }

    /**
     * Set only in the constructor, even though the fields are declared below it.
     */
    private int defaultSampleRate;
    // frames per burst, 20ms at 48k Hz
    private int defaultFramesPerBurst;

    // ------------------------------------------------------------------------------------------------------------------------------------------------------
    // JNI
    // native methods
    private native long nativeOpen(int audioInputDevice, int audioOutputDevice, int sampleRate, int framesPerBurst, int microphoneGain, boolean muteMicMonitoring);
    private native void nativeClose(long streamPtr);

    /**
     * States used by the bus handlers are 0 on STOP (and on CLOSE for MIC), 1 on OPEN and 2 on
     * PLAY. Device is one of the indexes 0 to 4.
     */
    private native void nativeState(long streamPtr, int device, int state);
    private native void nativeLevel(long streamPtr, int device, int level);
    private native void nativeMonitoring(long streamPtr, int device, int value);

    /**
     * Returns whether the read succeeded. pgm_read discards the result, so callers cannot tell a
     * short read.
     */
    private native boolean nativePgmRead(long streamPtr, int numFrames, ByteBuffer audioData);
    private native int nativePgmAvailableToRead(long streamPtr);
    private native void nativePgmFlush(long streamPtr);
    
    private native boolean nativeMp1Write(long streamPtr, int numFrames, ByteBuffer audioData);
    private native int nativeMp1AvailableToWrite(long streamPtr);
    private native int nativeMp1AvailableToRead(long streamPtr);
    /**
     * Reads the mix-minus feed for player 1 into the given buffer. The boolean result is dropped
     * by mp1_mix_minus_read.
     */
    private native boolean nativeMp1MixMinusRead(long streamPtr, int numFrames, ByteBuffer audioData);
    private native int nativeMp1MixMinusAvailableToRead(long streamPtr);
    private native void nativeMp1Flush(long streamPtr);

    private native boolean nativeMp2Write(long streamPtr, int numFrames, ByteBuffer audioData);
    private native int nativeMp2AvailableToWrite(long streamPtr);
    private native int nativeMp2AvailableToRead(long streamPtr);
    private native boolean nativeMp2MixMinusRead(long streamPtr, int numFrames, ByteBuffer audioData);
    private native int nativeMp2MixMinusAvailableToRead(long streamPtr);
    private native void nativeMp2Flush(long streamPtr);

    private native boolean nativeAux1Write(long streamPtr, int numFrames, ByteBuffer audioData);

    private native boolean nativeTtsWrite(long streamPtr, byte[] audioData);
    private native void nativeTtsFlush(long streamPtr);

    // java methods
    // pgm
    public synchronized void pgm_read(int frames, ByteBuffer audio) {
        // make sure stream is active
        if (streamPtr == 0) { throw new IllegalStateException("Stream closed."); }
        // Synchronized on the instance, so pgm reads from several threads do not overlap in the
        // native call.
        nativePgmRead(streamPtr, frames, audio);
    }

    /**
     * Unlike pgm_read, these calls pass the handle without the closed check, so they should be
     * used only while the stream is open.
     */
    public int pgm_available_to_read() { return nativePgmAvailableToRead(streamPtr); }
    public void pgm_flush() { nativePgmFlush(streamPtr); }

    // mp1
    public boolean mp1_write(int frames, long presentationTimeUs, ByteBuffer audio) {
        // make sure stream is active
        if (streamPtr == 0) { throw new IllegalStateException("Stream closed."); }
        // When the native buffer has room for fewer than frames, it returns false without writing
        // anything, so the caller can keep the data and try again.
        if (mp1_available_to_write() < frames) { return false; }
        else { return nativeMp1Write(streamPtr, frames, audio); }
    }

    public int mp1_available_to_write() { return nativeMp1AvailableToWrite(streamPtr); }
    public int mp1_available_to_read() { return nativeMp1AvailableToRead(streamPtr); }
    public int mp1_mix_minus_available_to_read() { return nativeMp1MixMinusAvailableToRead(streamPtr); }

    public void mp1_mix_minus_read(int frames, ByteBuffer audio) {
        // make sure stream is active
        if (streamPtr == 0) { throw new IllegalStateException("Stream closed."); }
        // The native result is dropped, so a failed read leaves the buffer as it was from the
        // caller's side.
        nativeMp1MixMinusRead(streamPtr, frames, audio);
    }

    public void mp1_flush() { nativeMp1Flush(streamPtr); }

    // mp2
    public boolean mp2_write(int frames, long presentationTimeUs, ByteBuffer audio) {
        // make sure stream is active
        if (streamPtr == 0) { throw new IllegalStateException("Stream closed."); }
        // The same space check as mp1: nothing is written unless all frames fit.
        if (mp2_available_to_write() < frames) { return false; }
        else { return nativeMp2Write(streamPtr, frames, audio); }
    }

    public int mp2_available_to_write() { return nativeMp2AvailableToWrite(streamPtr); }

    /**
     * These mp2 queries and reads hold the instance monitor, so they serialise with pgm_read and
     * the tts methods.
     */
    public synchronized int mp2_available_to_read() { return nativeMp2AvailableToRead(streamPtr); }
    public synchronized int mp2_mix_minus_available_to_read() { return nativeMp2MixMinusAvailableToRead(streamPtr); }

    public synchronized void mp2_mix_minus_read(int frames, ByteBuffer audio) {
        // make sure stream is active
        if (streamPtr == 0) { throw new IllegalStateException("Stream closed."); }
        nativeMp2MixMinusRead(streamPtr, frames, audio);
    }

    public synchronized void mp2_flush() { nativeMp2Flush(streamPtr); }

    // aux1
    public boolean aux1_write(int frames, long presentationTimeUs, ByteBuffer audio) {
        // make sure stream is active
        if (streamPtr == 0) { throw new IllegalStateException("Stream closed."); }
        // There is no space check here, so the native write's own result is what reports failure.
        return nativeAux1Write(streamPtr, frames, audio);
    }

    // tts
    public synchronized boolean tts_write(byte[] audio) {
        // make sure stream is active
        if (streamPtr == 0) { throw new IllegalStateException("Stream closed."); }
        // The TTS data is passed as a byte array with no frame count, so its length decides how
        // much is written.
        return nativeTtsWrite(streamPtr, audio);
    }

    public synchronized void tts_flush() { nativeTtsFlush(streamPtr); }

    // buffering
    // bytes
    public synchronized int bufferSize() { return 4 * defaultFramesPerBurst; }

    // latency
    public synchronized static long bufferDurationUs(final int size) { return (long)((size/2/2) * periodUs); }

    // ------------------------------------------------------------------------------------------------------------------------------------------------------
    // message bus
    @Subscribe
    public void onMessage(final Msg msg) {
        // if not active, return
        if (streamPtr == 0) { return; }

        // Only the listed items act for each device, and anything else is ignored. The long value
        // is cast to int, so only its low 32 bits reach the native call.
        switch (msg.device()) {
            // mp1
            case Msg.MP1:
                // level
                if (msg.item() == Msg.LEVEL) {
                    // Stores and sends the level in one expression. For example, lValue 75 sets
                    // mp1Level to 75 and passes 75 to native device 1.
                    synchronized (mixerFence) { nativeLevel(streamPtr, 1, mp1Level = (int)msg.lValue()); } }
                // mute
                else if (msg.item() == Msg.STOP) { synchronized (mixerFence) { nativeState(streamPtr, 1, 0); } }
                // unmute
                else if (msg.item() == Msg.OPEN) { synchronized (mixerFence) { nativeState(streamPtr, 1, 1); } }
                // disable
                else if (msg.item() == Msg.PLAY) { synchronized (mixerFence) { nativeState(streamPtr, 1, 2); } }
                // clear
                else if (msg.item() == Msg.CLOSE) { synchronized (mixerFence) { mp1Level = 0; nativeLevel(streamPtr, 1, 0); } }
                // monitoring
                else if (msg.item() == Msg.MONITOR) { synchronized (mixerFence) { nativeMonitoring(streamPtr, 1, (int)msg.lValue()); } }
                // CLOSE clears the level rather than changing the state, so a later LEVEL message
                // makes the source audible again.
                break;

            // mp2
            case Msg.MP2:
                // level
                if (msg.item() == Msg.LEVEL) { synchronized (mixerFence) { nativeLevel(streamPtr, 2, mp2Level = (int)msg.lValue()); } }
                // mute
                else if (msg.item() == Msg.STOP) { synchronized (mixerFence) { nativeState(streamPtr, 2, 0); } }
                // unmute
                else if (msg.item() == Msg.OPEN) { synchronized (mixerFence) { nativeState(streamPtr, 2, 1); } }
                // disable
                else if (msg.item() == Msg.PLAY) { synchronized (mixerFence) { nativeState(streamPtr, 2, 2); } }
                // clear
                else if (msg.item() == Msg.CLOSE) { synchronized (mixerFence) { mp2Level = 0; nativeLevel(streamPtr, 2, 0); } }
                // monitoring
                else if (msg.item() == Msg.MONITOR) { synchronized (mixerFence) { nativeMonitoring(streamPtr, 2, (int)msg.lValue()); } }

                // Same mapping as MP1, using native index 2.
                break;

            // pgm
            case Msg.MIC:
                // level
                if (msg.item() == Msg.LEVEL) { synchronized (mixerFence) { nativeLevel(streamPtr, 0, (int)msg.lValue()); } }
                // clear
                else if (msg.item() == Msg.CLOSE) { synchronized (mixerFence) { nativeState(streamPtr, 0, 0); } }
                // disable
                else if (msg.item() == Msg.PLAY) { synchronized (mixerFence) { nativeState(streamPtr, 0, 2); } }
                // monitoring
                else if (msg.item() == Msg.MONITOR) { synchronized (mixerFence) { nativeMonitoring(streamPtr, 0, (int)msg.lValue()); } }
                // MIC has no STOP or OPEN, and its CLOSE sets state 0 rather than level 0. Its
                // level is not stored in a field.
                break;

            // aux1
            case Msg.AUX1:
                // level
                if (msg.item() == Msg.LEVEL) {
                    // Same mapping as MP1, using native index 3 and storing into aux1Level.
                    synchronized (mixerFence) { nativeLevel(streamPtr, 3, aux1Level = (int)msg.lValue()); } }
                // mute
                else if (msg.item() == Msg.STOP) { synchronized (mixerFence) { nativeState(streamPtr, 3, 0); } }
                // unmute
                else if (msg.item() == Msg.OPEN) { synchronized (mixerFence) { nativeState(streamPtr, 3, 1); } }
                // disable
                else if (msg.item() == Msg.PLAY) { synchronized (mixerFence) { nativeState(streamPtr, 3, 2); } }
                // clear
                else if (msg.item() == Msg.CLOSE) { synchronized (mixerFence) { aux1Level = 0; nativeLevel(streamPtr, 3, 0); } }
                // monitoring
                else if (msg.item() == Msg.MONITOR) { synchronized (mixerFence) { nativeMonitoring(streamPtr, 3, (int)msg.lValue()); } }
                // TTS below uses native index 4.
                break;

            // tts
            case Msg.TTS:
                // level
                if (msg.item() == Msg.LEVEL) { synchronized (mixerFence) { nativeLevel(streamPtr, 4, ttsLevel = (int)msg.lValue()); } }
                // mute
                else if (msg.item() == Msg.STOP) { synchronized (mixerFence) { nativeState(streamPtr, 4, 0); } }
                // unmute
                else if (msg.item() == Msg.OPEN) { synchronized (mixerFence) { nativeState(streamPtr, 4, 1); } }
                // disable
                else if (msg.item() == Msg.PLAY) { synchronized (mixerFence) { nativeState(streamPtr, 4, 2); } }
                // clear
                else if (msg.item() == Msg.CLOSE) { synchronized (mixerFence) { ttsLevel = 0; nativeLevel(streamPtr, 4, 0); } }
                // monitoring
                else if (msg.item() == Msg.MONITOR) { synchronized (mixerFence) { nativeMonitoring(streamPtr, 4, (int)msg.lValue()); } }
                // A device outside the five cases leaves the switch without any native call.
                break;
        }
    }
}
