/*
 * Turns GL texture frames into H.264 and audio mixer output into AAC with MediaCodec, and hands
 * each encoded buffer to the overridable writeSampleData. startEncoder fixes a shared clock origin
 * and starts up to two worker threads. A looper thread owns an EGL context shared with the caller,
 * draws each posted texture into the video codec's input surface and drains that codec. A polling
 * thread reads full mixer buffers into the audio codec and drains it. Both threads stamp data with
 * ptsUs, call addTrack when their codec reports its output format, and go through the synchronized
 * writeSampleData, so calls from the two tracks never run at once.
 */
package com.evdator.videoAssist;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.opengl.EGLContext;
import android.opengl.GLES20;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.FullFrameRect;
import com.android.grafika.gles.Texture2dProgram;
import com.android.grafika.gles.WindowSurface;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

/**
 * Encodes video (H.264) and audio (AAC).
 *
 * Call startEncoder, then frameAvailable for every new video frame. Video is encoded on its own
 * thread from a GL texture, audio is read from the AudioMixer and encoded on a separate thread.
 * Override the writeSampleData function to receive access to the encoded video and audio.
 *
 * Note:
 * Presentation timestamps for both audio and video are taken from the encoder clock (ptsUs)
 * at the time the data is submitted, not from the timestamps of the incoming frames.
 */
public class Encoder extends EncoderConfig
{
    // encoder configuration
    private final VideoConfig videoConfig;  // width, height, bit rate, I-frame interval, GL context
    private final AudioConfig audioConfig;  // channels, sample rate, bitrate, mixer, mixer output index

    /**
     * Track ids passed to writeSampleData, addTrack and isReady.
     */
    public static final int VIDEO = 0;
    public static final int AUDIO = 1;
    private static final String TAG = "Encoder";
    private static final boolean VERBOSE = false;

    /**
     * Each worker stays null when its config is null, and every use checks both the config and the
     * worker.
     */
    private TextureMovieEncoder textureMovieEncoder = null;
    private AudioEncoder audioEncoder = null;

    /**
     * Volatile because frameAvailable reads it on the caller's thread while startEncoder and
     * stopEncoder write it.
     */
    private volatile boolean is_encoding;

    /**
     * Set by addTrack, under this object's lock, once the matching codec reports its output
     * format. They are read back through isReady.
     */
    private boolean videoReady;
    private boolean audioReady;

    /**
     * Encoder constructor.
     *
     * @param videoConfig video config can be null for audio only
     * @param audioConfig audio config can be null for video only
     */
    public Encoder(VideoConfig videoConfig, AudioConfig audioConfig)
    {
        this.videoConfig = videoConfig;
        this.audioConfig = audioConfig;

        is_encoding = false;

        videoReady = false;
        audioReady = false;

        // Only configured tracks get a worker. With both configs null, start and stop do nothing
        // beyond setting the clock and the flag.
        if (videoConfig != null)
            textureMovieEncoder = new TextureMovieEncoder();

        if (audioConfig != null)
            audioEncoder = new AudioEncoder();
    }

    public void startEncoder()
    {
        // Set before either worker starts, so audio and video timestamps share one origin.
        startPtsUs = nowUs();

        if (videoConfig != null && textureMovieEncoder != null)
            textureMovieEncoder.startEncoder(videoConfig);
        if (audioConfig != null && audioEncoder != null)
            audioEncoder.startEncoder(audioConfig);

        // Set only after the workers are started, so frameAvailable posts nothing before the video
        // thread exists.
        is_encoding = true;
    }

    public void stopEncoder()
    {
        // Cleared first, so frameAvailable stops posting frames while the workers shut down.
        is_encoding = false;

        // The video stop returns at once with its work still queued. The audio stop blocks until
        // its thread has sent end-of-stream, drained and released its codec.
        if (videoConfig != null && textureMovieEncoder != null)
            textureMovieEncoder.stopEncoder();
        if (audioConfig != null && audioEncoder != null)
            audioEncoder.stopEncoder();
    }

    /**
     * Writes encoded data to output.
     *
     * Override to access encoded data.
     *
     * @param track VIDEO = 0 or AUDIO = 1
     * @param encodedData encoded data
     * @param bufferInfo buffer information
     */
    public synchronized void writeSampleData(int track, ByteBuffer encodedData, MediaCodec.BufferInfo bufferInfo)
    {
        
    }

    /**
     * Integer division truncates, for example 1_234_567_890 ns becomes 1_234_567 µs.
     */
    public synchronized long nowUs()
    {
        return System.nanoTime() / 1000;       // system nano seconds into microseconds
    }

    /**
     * Zero until startEncoder runs, so before that ptsUs returns the raw monotonic clock.
     */
    public long startPtsUs ;

    /**
     * Elapsed time since startEncoder. If start was at 10_000_000 µs and now is 10_033_000 µs, the
     * result is 33_000.
     */
    public synchronized long ptsUs()
    {
        return nowUs() - startPtsUs;
    }

    /**
     * Filled from the video codec's csd-0 and csd-1 on its first output format change. Each stays
     * null until then, and the video thread writes them without locking.
     */
    private ByteBuffer sps = null;
    private ByteBuffer pps = null;

    /**
     * Returns the buffer taken from the codec's output format, not a copy made here.
     */
    public ByteBuffer getSps()
    {
        return sps;
    }

    public ByteBuffer getPps()
    {
        return pps;
    }

    /**
     * Read as a column-major 4x4 matrix, it maps a texture coordinate (x, y) to (x, 1 - y). The
     * same array object is sent with every frame.
     */
    private static final float defaultSurfaceTransform[] =
    {
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, -1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 1.0f
    };

    /**
     * Inform encoder that a new video frame is available.
     *
     * @param TextureId GL texture id for the texture
     * @param timestampUs timestamp for the texture frame, not used; the encoder clock is used instead
     */
    public void frameAvailable(int TextureId, long timestampUs)
    {
        // The caller's timestamp is not forwarded. The encoder clock is read here instead and
        // later replaced by a fresh reading on the encoder thread.
        if (is_encoding && videoConfig != null && textureMovieEncoder != null)
            textureMovieEncoder.frameAvailable(TextureId, defaultSurfaceTransform, ptsUs());
    }

    /**
     * Marks a track ready only when that track is configured. A track id other than VIDEO or AUDIO
     * changes nothing, and the format is not stored.
     */
    public synchronized void addTrack(int track, MediaFormat format)
    {
        if (videoConfig!=null)
            if (track == VIDEO)
                videoReady = true;

        if (audioConfig!=null)
            if (track == AUDIO)
                audioReady = true;
    }

    /**
     * Returns false for a track that is not configured or an unknown id. For example, an
     * audio-only encoder returns false for VIDEO.
     */
    public boolean isReady(int track)
    {
        synchronized (this)
        {
            if (videoConfig != null)
                if (track == VIDEO)
                    return videoReady;

            if (audioConfig != null)
                if (track == AUDIO)
                    return audioReady;

            return false;
        }
    }

    /**
     * Owns one polling thread that moves audio from the mixer into the codec. startEncoder builds
     * the codec and blocks until the thread is running. stopEncoder ends the loop and waits for
     * the final drain and release.
     */
    public class AudioEncoder implements Runnable
    {
        private static final String TAG = "AudioEncoder";
        /**
         * Start handshake: run sets threadstart under this lock and notifies, and startEncoder
         * waits on it.
         */
        private final Object startFence = new Object();
        private boolean threadstart;

        private long accumulatedAudioPtsUs;
        private AudioEncoderCore audioEncoderCore;
        private AudioConfig config;
        /**
         * Loop condition for the audio thread. It is volatile so a clear from stopEncoder on
         * another thread is seen.
         */
        private volatile boolean encoding;
        /**
         * Kept so stopEncoder can join the thread it started.
         */
        private volatile Thread audioThread;

        /**
         * Audio encoder constructor.
         */
        public AudioEncoder() {}

        public void startEncoder(AudioConfig config)
        {
            this.config = config;

            try
            {
                // The codec is created and started on the caller's thread. An IOException from
                // creation is rethrown unchecked.
                audioEncoderCore = new AudioEncoderCore(config.channels, config.bitrate, config.sampleRate);
            }
            catch (IOException ioe)
            {
                throw new RuntimeException(ioe);
            }

            synchronized (startFence)
            {
                // A second start while the thread runs throws instead of starting another thread.
                if (encoding)
                    throw new IllegalStateException("AudioEncoder thread already running");

                threadstart = false;
                encoding = true;
                audioThread = new Thread(this, TAG);
                audioThread.setPriority(Thread.MAX_PRIORITY);
                audioThread.start();

                // Loops because wait can return early. An interrupt is ignored and the flag is
                // checked again.
                while (!threadstart)
                {
                    try
                    {
                        startFence.wait();
                    }
                    catch (InterruptedException ie)
                    { }
                }
            }
        }

        @Override
        public void run()
        {
            // Notify caller thread started
            synchronized (startFence)
            {
                // Runs before any mixer work, so startEncoder is released as soon as the thread is
                // alive.
                threadstart = true;
                startFence.notify();
            }

            // Flush out any data left from previous recording so audio should be fresh.
            config.audioMixer.pgm_flush();
            accumulatedAudioPtsUs = 0;

            // Polls the mixer with no sleep or wait between checks. It encodes only when at least
            // one whole mixer buffer is readable.
            while (encoding)
            {
                int buffer_bytes_available;

                // The index selects the source: 0 reads mp1_mix_minus, 1 reads mp2_mix_minus, and
                // any other value reads pgm. The same choice is made again in sendAudioToEncoder.
                if (config.index == 0)
                    buffer_bytes_available = config.audioMixer.mp1_mix_minus_available_to_read();
                else if (config.index == 1)
                    buffer_bytes_available = config.audioMixer.mp2_mix_minus_available_to_read();
                else
                    buffer_bytes_available = config.audioMixer.pgm_available_to_read();

                // Encode only once a full mixer buffer is available
                if (buffer_bytes_available >= config.audioMixer.bufferSize())
                {
                    // Draining first returns finished output buffers to the codec before more
                    // input is queued.
                    audioEncoderCore.drainEncoder();
                    sendAudioToEncoder(config.audioMixer.bufferSize(), false);
                }
            }

            // After the loop ends, a zero-length input flagged end-of-stream is queued, and the
            // final drain then runs until it sees that flag or no output is ready.
            sendAudioToEncoder(0, true);
            audioEncoderCore.drainEncoder();
            audioEncoderCore.releaseEncoder();
        }

        /**
         * Blocks the caller until run returns, so the codec has been released when this method
         * returns.
         */
        public void stopEncoder()
        {
            encoding = false;
            try { audioThread.join(); } catch (InterruptedException ie) {}
        }

        public void release()
        {
        }

        /**
         * Sends a chunk of audio to the encoder.
         *
         * This should be used whenever audio bytes become available. The chunk is timestamped
         * with the current encoder clock.
         *
         * @param buffer_size audio bytes sent to encoder, should be less than or equal to size of audio buffer
         *
         * @param end_of_stream true if this is the last call to send audio
         */
        private void sendAudioToEncoder(int buffer_size, boolean end_of_stream)
        {
            // send audio to encoder
            try
            {
                // Uses the array-based buffer API, which MediaCodec indexes with the value from
                // dequeueInputBuffer.
                ByteBuffer[] encoderInputBuffers = audioEncoderCore.encoder().getInputBuffers();
                // A timeout of 0 returns at once. With no free input buffer, nothing is read from
                // the mixer and nothing is queued on this call.
                int inputBufferIndex = audioEncoderCore.encoder().dequeueInputBuffer(0);
                if (inputBufferIndex >= 0)
                {
                    ByteBuffer inputBuffer = encoderInputBuffers[inputBufferIndex];
                    // Resets position and limit so the mixer writes from the start of the codec
                    // buffer.
                    inputBuffer.clear();

                    if (config.index == 0)
                        config.audioMixer.mp1_mix_minus_read(buffer_size, inputBuffer);
                    else if (config.index == 1)
                        config.audioMixer.mp2_mix_minus_read(buffer_size, inputBuffer);
                    else
                        config.audioMixer.pgm_read(buffer_size, inputBuffer);

                    // Timestamped with the encoder clock when the chunk is submitted, matching the
                    // time base used for video frames.
                    long audioPtsUs = ptsUs();
                    accumulatedAudioPtsUs += AudioMixer.bufferDurationUs(buffer_size);

                    // Submit the filled buffer into the codec for encoding
                    // Note: the elapsed time must be normalized to the beginning of recording
                    //       so that it matches up with the video presentation times
                    if (end_of_stream)
                        audioEncoderCore.encoder().queueInputBuffer(inputBufferIndex, 0, buffer_size, audioPtsUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    else
                        audioEncoderCore.encoder().queueInputBuffer(inputBufferIndex, 0, buffer_size, audioPtsUs, 0);
                }
            }
            catch (Throwable t) {}
        }
    }

    /**
     * Wraps one started AAC MediaCodec. drainEncoder runs on the audio thread and passes each
     * output buffer to the enclosing Encoder's addTrack or writeSampleData.
     */
    public class AudioEncoderCore
    {
        private static final String TAG = "AudioEncoderCore";
        private final static String MIME_TYPE = "audio/mp4a-latm"; // Advanced Audio Coding

        private MediaCodec audioEncoder;
        private final MediaCodec.BufferInfo bufferInfo;

        /**
         * Configures and starts the codec in one step, so encoder() returns a running codec right
         * after construction.
         */
        public AudioEncoderCore(int channelCount, int bitrate, int sampleRate) throws IOException
        {
            // Any channelCount other than 1 selects the stereo mask.
            int numChannels = AudioFormat.CHANNEL_IN_STEREO;                 // stereo
            if (channelCount == 1)
                numChannels = AudioFormat.CHANNEL_IN_MONO;                   // mono

            bufferInfo = new MediaCodec.BufferInfo();

            MediaFormat format = MediaFormat.createAudioFormat(MIME_TYPE, sampleRate, numChannels);

            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_SAMPLE_RATE, sampleRate);
            // Sets the channel count explicitly, replacing the value given to createAudioFormat.
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channelCount);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);

            // Throws IOException when no encoder for the MIME type can be created.
            // AudioEncoder.startEncoder rethrows it unchecked.
            audioEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            audioEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            audioEncoder.start();
        }

        public MediaCodec encoder()
        {
            return audioEncoder;
        }

        /**
         * Clearing the field makes a second call a no-op.
         */
        public void releaseEncoder()
        {
            if (audioEncoder != null)
            {
                audioEncoder.stop();
                audioEncoder.release();
                audioEncoder = null;
            }
        }

        /**
         * Pulls all output that is ready. It returns when the codec has nothing more within the
         * timeout, reports end-of-stream, or throws IllegalStateException.
         */
        public void drainEncoder()
        {
            // Each dequeue waits at most 2 ms for output.
            final int TIMEOUT_USEC = 2000;
            ByteBuffer[] encoderOutputBuffers = audioEncoder.getOutputBuffers();
            while (true)
            {
                int encoderStatus;
                try
                {
                    // An IllegalStateException from the codec ends the drain rather than
                    // propagating.
                    encoderStatus = audioEncoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                }
                catch (IllegalStateException ise)
                {
                    break;
                }

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    break;      // no output available yet
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    // Older MediaCodec can replace its output buffer array, and indexes must then
                    // refer to the new one.
                    encoderOutputBuffers = audioEncoder.getOutputBuffers();
                    continue;
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    // Marks the audio track ready. The format itself is not kept.
                    addTrack(AUDIO, audioEncoder.getOutputFormat());
                    continue;
                }
                else if (encoderStatus < 0)
                {
                    // unexpected status, ignore it
                    continue;
                }

                // A null entry for a valid index stops the audio thread with an exception.
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null)
                    throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");

                // Adjust the ByteBuffer values to match BufferInfo
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0)
                {
                    // Codec-config output is released but never passed to writeSampleData.
                    bufferInfo.size = 0;
                }

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    bufferInfo.size = 0;
                }

                // Any buffer stamped 0 µs is dropped as well, including real data stamped exactly
                // at the clock origin.
                if (bufferInfo.presentationTimeUs == 0)
                {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size > 0)
                {
                    // writeSampleData sees only the payload bytes. The buffer goes back to the
                    // codec right after the call, so an override must copy what it keeps.
                    encodedData.position(bufferInfo.offset);
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    writeSampleData(AUDIO, encodedData, bufferInfo);
                }

                // Each dequeued index is returned exactly once, whether or not it was written.
                audioEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Wraps one H.264 MediaCodec fed from a Surface rather than byte buffers. TextureMovieEncoder
     * renders into that surface and calls drainEncoder on its own thread.
     */
    public class VideoEncoderCore
    {
        private static final String TAG = "VideoEncoderCore";
        private final static String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
        /**
         * Passed to the codec as a rate setting. Actual frame timing comes from the presentation
         * times set on the surface.
         */
        private static final int FRAME_RATE = 30;            // 30fps

        private MediaCodec videoEncoder;
        private final MediaCodec.BufferInfo bufferInfo;
        private final Surface inputSurface;

        public VideoEncoderCore(int videoWidth, int videoHeight, int bitrate, int iFrameInterval) throws IOException
        {
            bufferInfo = new MediaCodec.BufferInfo();

            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, videoWidth, videoHeight);

            // Surface input mode, in which the codec takes frames from the surface that
            // createInputSurface returns.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval);
            // Requests Baseline profile at level 4, and the codec applies them as configuration.
            format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
            format.setInteger(MediaFormat.KEY_LEVEL, MediaCodecInfo.CodecProfileLevel.AVCLevel4);

            videoEncoder = MediaCodec.createEncoderByType(MIME_TYPE);
            videoEncoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            // MediaCodec requires createInputSurface after configure and before start.
            inputSurface = videoEncoder.createInputSurface();
            videoEncoder.start();
        }

        public Surface getInputSurface()
        {
            return inputSurface;
        }
        
        /**
         * Stops and releases the codec. Clearing the field makes a repeated call a no-op.
         */
        public void release()
        {
            if (videoEncoder != null)
            {
                videoEncoder.stop();
                videoEncoder.release();
                videoEncoder = null;
            }
        }

        /**
         * Same flow as the audio drain but with a timeout of 0, so it never waits. Buffers flagged
         * codec-config are not zeroed here, and only the zero-timestamp and end-of-stream checks
         * drop output.
         */
        public void drainEncoder()
        {
            ByteBuffer[] encoderOutputBuffers = videoEncoder.getOutputBuffers();
            while (true)
            {
                int encoderStatus;
                try
                {
                    encoderStatus = videoEncoder.dequeueOutputBuffer(bufferInfo, 0);
                }
                catch (IllegalStateException ise)
                {
                    break;
                }

                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER)
                {
                    break;      // no output available yet
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED)
                {
                    encoderOutputBuffers = videoEncoder.getOutputBuffers();
                    continue;
                }
                else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED)
                {
                    MediaFormat format = videoEncoder.getOutputFormat();

                    // H.264 codec-specific data: csd-0 holds the SPS and csd-1 the PPS. They are
                    // stored on the enclosing Encoder for getSps and getPps.
                    sps = format.getByteBuffer("csd-0");
                    pps = format.getByteBuffer("csd-1");

                    addTrack(VIDEO, format);
                    continue;
                }
                else if (encoderStatus < 0)
                {
                    // unexpected status, ignore it
                    continue;
                }

                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                int flags = bufferInfo.flags;

                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    bufferInfo.size = 0;
                }

                // As in the audio drain, a buffer stamped 0 µs is never written.
                if (bufferInfo.presentationTimeUs == 0)
                {
                    bufferInfo.size = 0;
                }

                if (bufferInfo.size > 0)
                {
                    // adjust the ByteBuffer values to match BufferInfo
                    encodedData.position(bufferInfo.offset);
                    // Limits the buffer to this sample's bytes. The buffer is valid only until
                    // releaseOutputBuffer below.
                    encodedData.limit(bufferInfo.offset + bufferInfo.size);

                    flags = bufferInfo.flags;

                    writeSampleData(VIDEO, encodedData, bufferInfo);
                }

                // Returns the buffer. The false argument means nothing is rendered, which suits an
                // encoder.
                videoEncoder.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                {
                    break;      // out of while
                }
            }
        }
    }

    /**
     * Runs a looper thread that owns all EGL and codec state. Every public call only posts
     * messages, which the thread handles in order: start builds the codec and EGL objects, texture
     * and frame messages draw into the codec surface, and stop drains and releases before quit
     * ends the loop.
     */
    public class TextureMovieEncoder implements Runnable
    {
        private static final String TAG = "TextureMovieEncoder";
        private static final int MSG_START_ENCODING = 0;
        private static final int MSG_STOP_ENCODING = 1;
        private static final int MSG_FRAME_AVAILABLE = 2;
        private static final int MSG_TEXTURE_ID = 3;
        private static final int MSG_QUIT = 6;

        /**
         * Guards ready and handler across the caller's thread and the encoder thread.
         */
        private final Object readyFence = new Object();
        private boolean ready = false;
        private volatile boolean encoding = false;

        /**
         * Volatile because the encoder thread creates it and caller threads post through it.
         */
        private volatile EncoderHandler handler;

        private EglCore eglCore;                        // core EGL state (display, context, config)
        private FullFrameRect fullScreen;               // fullscreen texture drawn to the surfaces (texture to input surface)
        private WindowSurface inputWindowSurface;       // output surface to send to the video encoder
        private VideoEncoderCore videoEncoder;          // video encoder engine
        /**
         * Last texture id set by a texture message. It is read only on the encoder thread.
         */
        private int TextureId;

        /**
         * Blocks until the new thread has built its handler, then queues the start request. Setup
         * itself finishes later on the encoder thread.
         */
        public void startEncoder(VideoConfig videoConfig)
        {
            synchronized (readyFence)
            {
                // A second start while encoding is ignored.
                if (encoding)
                    return;

                encoding = true;
                // A stopped thread may still run its looper, so its ready flag is not taken for
                // the new thread's.
                ready = false;

                new Thread(this, TAG).start();

                while (!ready)
                {
                    try
                    {
                        readyFence.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }

            // Posted after the wait, so handler belongs to the new thread. Frames posted after
            // this are queued behind the start request.
            handler.sendMessage(handler.obtainMessage(MSG_START_ENCODING, videoConfig));
        }

        /**
         * Returns without waiting. The stop and quit messages run after any frames already queued.
         */
        public void stopEncoder()
        {
            if (!encoding)
                return;

            encoding = false;

            handler.sendMessage(handler.obtainMessage(MSG_STOP_ENCODING));
            // Quit comes after stop, so the drain and release run before the loop ends.
            handler.sendMessage(handler.obtainMessage(MSG_QUIT));
            // We don't know when these will actually finish (or even start), so we return immediately.
        }

        /**
         * Notifies the encoder thread that a new frame is available.
         *
         * @param timestampUs Timestamp, in microseconds.
         */
        public synchronized void frameAvailable(int textureId, float[] transform, long timestampUs)
        {
            // Frames are dropped until the thread has a handler.
            synchronized (readyFence)
            {
                if (!ready)
                {
                    return;
                }
            }

            // Sent before the frame on the same queue, so the texture id is updated before that
            // frame is drawn.
            handler.sendMessage(handler.obtainMessage(MSG_TEXTURE_ID, textureId, 0, null));
            // A Message has only two int arguments, so the 64-bit timestamp is split. For
            // 0x1_8000_0000 this gives arg1 = 1 and arg2 = -2147483648.
            handler.sendMessage(handler.obtainMessage(MSG_FRAME_AVAILABLE, (int) (timestampUs >> 32), (int) timestampUs, transform));
        }

        @Override
        public void run()
        {
            // Gives this thread a looper, so the handler created next is bound to it.
            Looper.prepare();
            synchronized (readyFence)
            {
                handler = new EncoderHandler(this);
                ready = true;
                readyFence.notify();
            }
            // Blocks here handling messages until MSG_QUIT stops the looper.
            Looper.loop();

            synchronized (readyFence)
            {
                // A thread started since then keeps its own handler.
                if (handler != null && handler.getLooper() == Looper.myLooper())
                {
                    ready = false;
                    handler = null;
                }
            }
        }

        /**
         * Handles encoder state change requests.  The handler is created on the encoder thread.
         */
        private class EncoderHandler extends Handler
        {
            /**
             * A weak reference, so the handler does not keep the encoder alive.
             */
            private final WeakReference<TextureMovieEncoder> mWeakEncoder;

            public EncoderHandler(TextureMovieEncoder encoder)
            {
                mWeakEncoder = new WeakReference<>(encoder);
            }

            @Override
            public void handleMessage(Message inputMessage)
            {
                int what = inputMessage.what;
                Object obj = inputMessage.obj;

                TextureMovieEncoder encoder = mWeakEncoder.get();
                // If the encoder has been collected, the message is dropped.
                if (encoder == null)
                    return;

                switch (what)
                {
                    case MSG_START_ENCODING:
                        encoder.handleStartEncoding((VideoConfig)obj);
                        break;
                    case MSG_STOP_ENCODING:
                        encoder.handleStopEncoding();
                        break;
                    case MSG_FRAME_AVAILABLE:
                        // Masking the low word stops sign extension. -2147483648 becomes
                        // 0x80000000, and ORed with 1 << 32 it gives back 0x1_8000_0000.
                        long timestamp = (((long) inputMessage.arg1) << 32) |
                                (((long) inputMessage.arg2) & 0xffffffffL);
                        encoder.handleFrameAvailable((float[]) obj, timestamp);
                        break;
                    case MSG_TEXTURE_ID:
                        encoder.handleSetTexture(inputMessage.arg1);
                        break;
                    case MSG_QUIT:
                        // Ends Looper.loop in run. Messages still queued behind this one are not
                        // handled.
                        Looper.myLooper().quit();
                        break;
                    default:
                        // Any unknown message code throws on the encoder thread.
                        throw new RuntimeException("unhandled msg what=" + what);
                }
            }
        }

        /**
         * Runs on the encoder thread, so the EGL context made current during setup belongs to that
         * thread.
         */
        private void handleStartEncoding(VideoConfig videoConfig)
        {
            prepareEncoder(videoConfig.glContext, videoConfig.width, videoConfig.height, videoConfig.bitRate, videoConfig.iFrameInterval);
        }

        /**
         * Drains once without signalling end-of-stream, then frees the codec, surface, program and
         * EGL core.
         */
        private void handleStopEncoding()
        {
            videoEncoder.drainEncoder();
            releaseEncoder();
        }

        private void handleSetTexture(int tex_id)
        {
            this.TextureId = tex_id;
        }

        private void handleFrameAvailable(float[] transform, long timestampUs)
        {
            // Skips frames that arrive before setup or after release.
            if (eglCore == null || fullScreen == null || inputWindowSurface == null)
                return;

            // Draining first frees codec output before another frame is submitted.
            videoEncoder.drainEncoder();
            fullScreen.drawFrame(TextureId, transform);
            // ptsUs is read again here in microseconds and times 1000 gives nanoseconds, for
            // example 33_000 µs becomes 33_000_000 ns.
            inputWindowSurface.setPresentationTime(ptsUs() * 1000);
            // Swapping hands the drawn frame to the codec's input surface.
            inputWindowSurface.swapBuffers();
        }

        /**
         * Prepares the encoder and other resources for encoding frames.
         */
        private void prepareEncoder(EGLContext sharedContext, int width, int height, int bitRate, int iFrameInterval)
        {
            // Codec creation failure is rethrown unchecked on the encoder thread.
            try
            {
                videoEncoder = new VideoEncoderCore(width, height, bitRate, iFrameInterval);
            } catch (IOException ioe)
            {
                throw new RuntimeException(ioe);
            }

            // Sharing the caller's context lets this thread draw textures created there.
            // FLAG_RECORDABLE asks for a config usable with a codec input surface.
            eglCore = new EglCore(sharedContext, EglCore.FLAG_RECORDABLE);
            inputWindowSurface = new WindowSurface(eglCore, videoEncoder.getInputSurface(), true);
            // Binds the context and codec surface to this thread. The GL calls that follow and
            // every frame draw depend on it.
            inputWindowSurface.makeCurrent();

            // Built after makeCurrent, because compiling the shader program needs a current
            // context.
            fullScreen = new FullFrameRect(new Texture2dProgram(Texture2dProgram.ProgramType.TEXTURE_2D));

            // draw straight over the surface without blending
            GLES20.glDisable(GLES20.GL_BLEND);
        }

        /**
         * Frees the codec, the window surface and the program before the EGL core they were made
         * with. Each field is cleared, so a repeated call skips what is already gone.
         */
        private void releaseEncoder()
        {
            if (videoEncoder != null)
            {
                videoEncoder.release();
                videoEncoder = null;
            }
            if (inputWindowSurface != null)
            {
                inputWindowSurface.release();
                inputWindowSurface = null;
            }
            if (fullScreen != null)
            {
                fullScreen.release(false);
                fullScreen = null;
            }
            if (eglCore != null)
            {
                eglCore.release();
                eglCore = null;
            }
        }
    }
}
