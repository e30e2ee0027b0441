package com.evdator.videoAssist;

import android.media.MediaCodec;

import java.nio.ByteBuffer;

public class StreamerRtsp extends Encoder {
    private final static boolean VERBOSE = false;
    private final static String TAG = "StreamerRtsp";

    private final Rtsp rtsp;
    private volatile int keyFrameCount;

    public StreamerRtsp(EncoderConfig.VideoConfig videoConfig, EncoderConfig.AudioConfig audioConfig) {
        super(videoConfig, audioConfig);
        rtsp = new Rtsp(1935);
    }

    public void startStreaming() {
        // Resetting makes each new session drop audio again until its first key frame; it comes
        // before the start, so a key frame the encoder sends at once is counted.
        keyFrameCount = 0;
        super.startEncoder();
    }

    public void stopStreaming() {
        super.stopEncoder();
        rtsp.stopStreaming();
    }

    @Override
    public synchronized void writeSampleData(int type, ByteBuffer buf, MediaCodec.BufferInfo bufferInfo) {
        buf.position(bufferInfo.offset);
        buf.limit(bufferInfo.offset + bufferInfo.size);
        if (type == VIDEO) {
            // Any flag besides key-frame, such as codec config, is treated as setup: SPS/PPS are
            // sent and streaming starts, and no frame data is written.
            if ((bufferInfo.flags & (~MediaCodec.BUFFER_FLAG_KEY_FRAME)) != 0) {
                rtsp.onSpsPpsRtp(getSps(), getPps());
                rtsp.startStreaming();
            } else {
                rtsp.getH264DataRtp(buf, bufferInfo);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) keyFrameCount++;
            }
        } else if (type == AUDIO) {
            // Audio is dropped until at least one video key frame has been sent.
            if (keyFrameCount > 0) rtsp.sendAudio(buf, bufferInfo);
        }
    }
}
