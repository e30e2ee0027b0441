/*
 * Stand-in for the host's text-to-speech engine, a service the host lacks: init succeeds, and
 * speak synthesizes 60 ms of a 440 Hz tone per character of text, 24 kHz mono 16-bit, handed out
 * through the utterance progress listener (onStart, onBeginSynthesis, onAudioAvailable, onDone).
 */
package com.evdator.videoAssist.host;

import android.content.Context;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class HostTtsEngine extends ShadowTextToSpeech {
    private static final int RATE = 24000;

    @Override
    @Implementation
    protected void __constructor__(Context context, TextToSpeech.OnInitListener listener, String engine,
                                   String packageName, boolean useFallback) {
        super.__constructor__(context, listener, engine, packageName, useFallback);
        new Handler(Looper.getMainLooper()).post(() -> listener.onInit(TextToSpeech.SUCCESS));
    }

    @Override
    @Implementation
    protected int speak(CharSequence text, int queueMode, Bundle params, String utteranceId) {
        UtteranceProgressListener listener = getUtteranceProgressListener();
        if (listener == null) { return TextToSpeech.SUCCESS; }
        // Unlike TextToSpeech, whose callbacks come on another thread after speak has returned,
        // this stub runs every callback on the caller's thread before returning, ignores queueMode
        // and params, and synthesizes nothing when no listener is set.
        listener.onStart(utteranceId);
        listener.onBeginSynthesis(utteranceId, RATE, AudioFormat.ENCODING_PCM_16BIT, 1);
        int samples = text.length() * RATE * 60 / 1000;
        byte[] chunk = new byte[4096];
        for (int s = 0; s < samples; ) {
            int n = Math.min(chunk.length / 2, samples - s);
            for (int i = 0; i < n; i++, s++) {
                short v = (short) (8000 * Math.sin(2 * Math.PI * 440 * s / RATE));
                chunk[2 * i] = (byte) v;
                chunk[2 * i + 1] = (byte) (v >> 8);
            }
            listener.onAudioAvailable(utteranceId, n == chunk.length / 2 ? chunk : java.util.Arrays.copyOf(chunk, 2 * n));
        }
        listener.onDone(utteranceId);
        return TextToSpeech.SUCCESS;
    }
}
