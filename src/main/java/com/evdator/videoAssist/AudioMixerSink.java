package com.evdator.videoAssist;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.AuxEffectInfo;
import com.google.android.exoplayer2.util.MimeTypes;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * ExoPlayer audio sink of a media player slot (index 0 → MP1, 1 → MP2): decoded 16-bit PCM is
 * converted to the mixer's 48 kHz stereo (linear resampling, mono copied to both sides) and
 * written to the slot's mixer ring as room frees up while playing (the mixer always takes its
 * rings, so nothing is handed on while paused). The position is the media time of what has been
 * handed to the mixer.
 */
public class AudioMixerSink implements AudioSink {
    private final int index;
    private final AudioMixer audioMixer;
    private int sampleRate = 48000;
    private int channels = 2;
    // converted audio not yet written, in the mixer's format
    private ByteBuffer pending = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());
    private long startUs = C.TIME_UNSET;
    private long framesHanded = 0;
    private boolean endOfStream = false;
    private boolean playing = false;

    public AudioMixerSink(int index, AudioMixer audioMixer) {
        this.index = index;
        this.audioMixer = audioMixer;
    }

    @Override
    public void setListener(Listener listener) { }

    @Override
    public boolean supportsFormat(Format format) { return getFormatSupport(format) != SINK_FORMAT_UNSUPPORTED; }

    @Override
    public int getFormatSupport(Format format) {
        return MimeTypes.AUDIO_RAW.equals(format.sampleMimeType) && format.pcmEncoding == C.ENCODING_PCM_16BIT
                ? SINK_FORMAT_SUPPORTED_DIRECTLY : SINK_FORMAT_UNSUPPORTED;
    }

    @Override
    public long getCurrentPositionUs(boolean sourceEnded) {
        return startUs == C.TIME_UNSET ? CURRENT_POSITION_NOT_SET : startUs + framesHanded * 1000000L / 48000;
    }

    @Override
    public void configure(Format inputFormat, int specifiedBufferSize, int[] outputChannels) {
        sampleRate = inputFormat.sampleRate;
        channels = inputFormat.channelCount;
    }

    @Override
    public void play() { playing = true; }

    @Override
    public void handleDiscontinuity() { }

    /**
     * Converts a new buffer whole, then writes as much as the mixer takes; false (the same buffer
     * comes again) while some of it is still pending.
     */
    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs, int encodedAccessUnitCount) {
        if (!pending.hasRemaining()) {
            if (startUs == C.TIME_UNSET) { startUs = presentationTimeUs; }
            convert(buffer);
        }
        drain();
        return !pending.hasRemaining();
    }

    private void convert(ByteBuffer buffer) {
        ByteBuffer in = buffer.slice().order(ByteOrder.LITTLE_ENDIAN);
        int inFrames = in.remaining() / (2 * channels);
        int outFrames = (int) ((long) inFrames * 48000 / sampleRate);
        if (pending.capacity() < outFrames * 4) {
            pending = ByteBuffer.allocateDirect(outFrames * 4).order(ByteOrder.nativeOrder());
        }
        pending.clear();
        for (int k = 0; k < outFrames; k++) {
            double pos = (double) k * sampleRate / 48000;
            int i = (int) pos;
            int j = Math.min(i + 1, inFrames - 1);
            float f = (float) (pos - i);
            for (int c = 0; c < 2; c++) {
                int ch = Math.min(c, channels - 1);
                short a = in.getShort((i * channels + ch) * 2);
                short b = in.getShort((j * channels + ch) * 2);
                pending.putShort((short) (a + (b - a) * f));
            }
        }
        pending.flip();
        buffer.position(buffer.limit());
    }

    private void drain() {
        while (playing && pending.hasRemaining()) {
            int room = (index == 0 ? audioMixer.mp1_available_to_write() : audioMixer.mp2_available_to_write()) & ~3;
            int n = Math.min(pending.remaining(), room);
            if (n == 0) { return; }
            long ptsUs = getCurrentPositionUs(false);
            ByteBuffer chunk = pending.slice();
            if (!(index == 0 ? audioMixer.mp1_write(n, ptsUs, chunk) : audioMixer.mp2_write(n, ptsUs, chunk))) { return; }
            pending.position(pending.position() + n);
            framesHanded += n / 4;
        }
    }

    @Override
    public void playToEndOfStream() {
        drain();
        endOfStream = true;
    }

    @Override
    public boolean isEnded() { return endOfStream && !hasPendingData(); }

    /**
     * True while converted audio waits to be written or the slot's mixer ring still holds some.
     */
    @Override
    public boolean hasPendingData() {
        return pending.hasRemaining() || (index == 0 ? audioMixer.mp1_available_to_read() : audioMixer.mp2_available_to_read()) > 0;
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters playbackParameters) { }

    @Override
    public PlaybackParameters getPlaybackParameters() { return PlaybackParameters.DEFAULT; }

    @Override
    public void setSkipSilenceEnabled(boolean skipSilenceEnabled) { }

    @Override
    public boolean getSkipSilenceEnabled() { return false; }

    @Override
    public void setAudioAttributes(AudioAttributes audioAttributes) { }

    @Override
    public AudioAttributes getAudioAttributes() { return AudioAttributes.DEFAULT; }

    @Override
    public void setAudioSessionId(int audioSessionId) { }

    @Override
    public void setAuxEffectInfo(AuxEffectInfo auxEffectInfo) { }

    @Override
    public void enableTunnelingV21() { }

    @Override
    public void disableTunneling() { }

    @Override
    public void setVolume(float volume) { }

    @Override
    public void pause() { playing = false; }

    /**
     * Drops the pending audio and the slot's mixer ring; the position starts again from the next
     * buffer's time.
     */
    @Override
    public void flush() {
        pending.position(pending.limit());
        startUs = C.TIME_UNSET;
        framesHanded = 0;
        endOfStream = false;
        if (index == 0) { audioMixer.mp1_flush(); } else { audioMixer.mp2_flush(); }
    }

    @Override
    public void experimentalFlushWithoutAudioTrackRelease() { flush(); }

    @Override
    public void reset() { flush(); }
}
