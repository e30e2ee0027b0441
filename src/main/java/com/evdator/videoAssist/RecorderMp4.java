/*
 * Records encoded samples into an MP4 file through Android's MediaMuxer. startRecording builds a
 * new Muxer for the file and then starts the base encoder. addTrack and writeSampleData forward
 * each track format and sample to that Muxer, and stopRecording stops the encoder before releasing
 * it. The Muxer starts only once a track exists for every stream whose config is non-null, because
 * MediaMuxer takes no tracks after start and no samples before it.
 */
package com.evdator.videoAssist;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public class RecorderMp4 extends Encoder {
    public static class Muxer {
        private static final String TAG = "Muxer";
        private static final int VIDEO = 0;
        private static final int AUDIO = 1;
        private MediaMuxer muxer;
        private final String fileName;
        private final EncoderConfig.VideoConfig videoConfig;
        private final EncoderConfig.AudioConfig audioConfig;
        /**
         * -1 means no track has been added for that stream yet; addTrack compares these with the
         * configs to decide when to start.
         */
        private int videoTrackIndex = -1;
        private int audioTrackIndex = -1;
        private boolean muxerStarted;

        public Muxer(String fileName, EncoderConfig.VideoConfig videoConfig,
                     EncoderConfig.AudioConfig audioConfig) throws IOException {
            this.fileName = fileName;
            this.videoConfig = videoConfig;
            this.audioConfig = audioConfig;
            muxer = new MediaMuxer(fileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxerStarted = false;
        }

        private void start() {
            muxer.start();
            muxerStarted = true;
        }

        public void stop() {
            muxer.stop();
            muxerStarted = false;
        }

        /**
         * track is VIDEO (0) or AUDIO (1), and any other value adds nothing. With both configs
         * set, a video format alone leaves audioTrackIndex at -1, so no branch matches; the later
         * audio format then makes the first branch start the muxer. With only video configured,
         * the second branch starts it on the video format.
         */
        synchronized public void addTrack(int track, MediaFormat format) {
            if (track == VIDEO) {
                videoTrackIndex = muxer.addTrack(format);
            } else if (track == AUDIO) {
                audioTrackIndex = muxer.addTrack(format);
            }
            if (videoConfig != null && videoTrackIndex != -1
                    && audioConfig != null && audioTrackIndex != -1) {
                start();
            } else if (videoConfig != null && videoTrackIndex != -1
                    && audioConfig == null && audioTrackIndex == -1) {
                start();
            } else if (videoConfig == null && videoTrackIndex == -1
                    && audioConfig != null && audioTrackIndex != -1) {
                start();
            }
        }

        /**
         * Samples that arrive before the muxer has started are dropped, since MediaMuxer refuses
         * writes before start.
         */
        synchronized public void writeSampleData(int track, ByteBuffer byteBuf,
                                                 MediaCodec.BufferInfo bufferInfo) {
            if (muxerStarted) {
                try {
                    if (track == VIDEO) {
                        muxer.writeSampleData(videoTrackIndex, byteBuf, bufferInfo);
                    }
                    if (track == AUDIO) {
                        muxer.writeSampleData(audioTrackIndex, byteBuf, bufferInfo);
                    }
                } catch (Exception e) {
                }
            }
        }

        /**
         * If stop throws, for instance when the muxer never started, the muxer is still released.
         * Any file left with zero bytes is deleted, so no empty recording stays behind.
         */
        public void releaseMuxer() {
            if (muxer != null) {
                try {
                    muxer.stop();
                    muxer.release();
                    muxer = null;
                } catch (Exception e) {
                    muxer.release();
                    muxer = null;
                    File file = new File(fileName); // remove zero byte files
                    if (file.exists() && file.length() == 0) {
                        file.delete();
                    }
                }
            }
        }
    }

    private static final String TAG = "RecorderMp4";
    private Muxer muxer;
    private static final boolean VERBOSE = false;
    private final EncoderConfig.VideoConfig videoConfig;
    private final EncoderConfig.AudioConfig audioConfig;

    public RecorderMp4(EncoderConfig.VideoConfig videoConfig, EncoderConfig.AudioConfig audioConfig) {
        super(videoConfig, audioConfig);
        this.videoConfig = videoConfig;
        this.audioConfig = audioConfig;
    }

    /**
     * The Muxer has to exist before the encoder starts, because addTrack and writeSampleData below
     * use it without a null check.
     */
    public void startRecording(File file) throws IOException {
        muxer = new Muxer(file.toString(), videoConfig, audioConfig);
        super.startEncoder();
    }

    public void stopRecording() {
        super.stopEncoder();
        muxer.releaseMuxer();
    }

    /**
     * The format goes to the base class first and then to the muxer, which may start once the last
     * configured track arrives.
     */
    @Override
    synchronized public void addTrack(int track, MediaFormat format) {
        super.addTrack(track, format);
        muxer.addTrack(track, format);
    }

    @Override
    synchronized public void writeSampleData(int track, ByteBuffer byteBuf, MediaCodec.BufferInfo bufferInfo) {
        muxer.writeSampleData(track, byteBuf, bufferInfo);
    }
}
