/*
 * Wraps the platform text-to-speech engine as a speaker driven by the event bus. Its synthesized
 * audio is passed to an AudioMixer instead of being heard directly. The constructor picks the
 * engine, rate and pitch from Preferences, installs a progress listener that forwards each audio
 * chunk to the mixer, and registers on the EventBus; release() unregisters and shuts the engine
 * down. Play requests arrive as TTS PLAY messages and act as a toggle: a request that comes while
 * speaking stops the speech instead of starting new text.
 */
package com.evdator.videoAssist;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.speech.tts.Voice;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class TtsDevice extends TextToSpeech{
    private static final String TAG = "TtsDevice";
    private static final boolean VERBOSE = false;
    private Context context;
    private EventBus eventBus;
    private int sampleRate;
    private int audioFormat;
    private int channelCount;

    /**
     * Collects the names of the installed engines as reported by the base class.
     */
    public List<String> getTtsEngines() {
        List<String> rv = new ArrayList<>();
        for (EngineInfo engine : this.getEngines())
            rv.add(engine.name);
        return rv;
    }

    public List<String> getTtsLanguages() {
        List<String> rv = new ArrayList<>();
        for (Locale  locale : this.getAvailableLanguages())
            rv.add(locale.getLanguage());
        return rv;
    }

    public List<String> getTtsVoices() {
        List<String> rv = new ArrayList<>();

        for (Voice v : this.getVoices())
            rv.add(v.toString());
        return rv;
    }

    public TtsDevice(Context ctx, EventBus eb, AudioMixer audioMixer) {
        // A failed init is reported in a snackbar; the cast means ctx must be an Activity.
        super(ctx,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status != TextToSpeech.SUCCESS)
                            UiThread.snackbar((Activity)ctx, "TTS Initialization failed, status=" + status);
                    }
                },
                new Preferences(ctx).ttsEngine());
        setSpeechRate(new Preferences(ctx).ttsSpeed());
        setPitch(new Preferences(ctx).ttsPitch());
        context = ctx;
        eventBus = eb;

        getTtsEngines();

        setOnUtteranceProgressListener(new UtteranceProgressListener() {
            /**
             * Called when an utterance has started synthesizing; remembers the audio format.
             */
            @Override
            public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int format, int channels) {
                // Records the sample rate, encoding and channel count of the utterance being
                // synthesized.
                sampleRate = sampleRateInHz;
                audioFormat = format;
                channelCount = channels;
            }
            /**
             * Called on the synthesis thread when a range of the utterance has been synthesized;
             * hands a copy of the audio to the audio-mixer.
             */
            @Override
            public void onAudioAvailable(String utteranceId, byte[] bytes) {
                // Each chunk is cloned, so the mixer gets its own array apart from the buffer
                // passed to the callback.
                audioMixer.tts_write(bytes.clone());
            }

            @Override
            public void onDone(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
            }

            @Override
            public void onStart(String utteranceId) {
            }
        });

        // audio attributes for the tts output
        setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build()
        );

        // register for TTS messages on the event bus
        eventBus.register(this);
    }

    /**
     * After shutdown this instance can no longer speak, and it leaves the bus.
     */
    public void release() {
        // Unregistering first keeps new PLAY messages from reaching an engine that is shutting
        // down.
        eventBus.unregister(this);
        stop();
        shutdown();
    }

    @Subscribe
    public void rxMessage(Msg msg) {
        // Messages this class posts, such as the LEVEL 0 below, carry its class name as module and
        // are skipped.
        if (msg.module() != null && msg.module().equals(this.getClass().getName()))
            return; // ignore messages posted by this class

        if (msg.device() == Msg.TTS)
            if (msg.item() == Msg.PLAY) {
                // PLAY while speaking works as stop: it posts LEVEL 0 for device TTS, halts speech
                // and drops the new text.
                if (isSpeaking()) {
                    eventBus.post(new Msg(this.getClass().getName(), Msg.TTS, Msg.LEVEL, 0L));
                    stop();
                    return;
                }

                Bundle params = new Bundle();
                // Volume 0 silences the engine's own playback; the audio still arrives through
                // onAudioAvailable and goes to the mixer.
                params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, 0);
                stop(); // stop new message

                // QUEUE_FLUSH drops anything still queued; every utterance uses the same id.
                speak(msg.sValue(), TextToSpeech.QUEUE_FLUSH,
                        params,
                        "utteranceId");
            }
    }
}
