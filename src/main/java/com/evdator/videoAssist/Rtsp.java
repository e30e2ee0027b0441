/*
 * Serves encoded H.264 video and AAC audio to RTSP clients through the RtspServer library on a
 * given port. Callers start and stop the server, hand over SPS and PPS through onSpsPpsRtp, and
 * then feed samples to getH264DataRtp and sendAudio. All connection callbacks are left empty.
 */
package com.evdator.videoAssist;

import android.media.MediaCodec;

import com.pedro.rtsp.utils.ConnectCheckerRtsp;
import com.pedro.rtspserver.RtspServer;

import java.nio.ByteBuffer;

public class Rtsp implements ConnectCheckerRtsp {
    private static final String TAG = "Rtsp";
    private final RtspServer rtspServer;
    private static final boolean VERBOSE = false;

    public Rtsp(int rtspPort) {
        rtspServer = new RtspServer(this, rtspPort);
        // Audio is fixed at 48000 Hz stereo here, so the AAC passed to sendAudio has to match
        // those settings.
        rtspServer.setStereo(true);
        rtspServer.setSampleRate(48000);
    }

    public void startStreaming() {
        rtspServer.startServer();
    }

    public void stopStreaming() {
        rtspServer.stopServer();
    }

    public int getNumClients() {
        return rtspServer.getNumClients();
    }

    private void setAuthorization(String user, String password) {
        rtspServer.setAuth(user, password);
    }

    @Override
    public void onConnectionStartedRtsp(String rtspUrl) {
    }

    @Override
    public void onConnectionSuccessRtsp() {
    }

    @Override
    public void onConnectionFailedRtsp(String reason) {
    }

    @Override
    public void onNewBitrateRtsp(long bitrate) {
    }

    @Override
    public void onDisconnectRtsp() {
    }

    @Override
    public void onAuthErrorRtsp() {
    }

    @Override
    public void onAuthSuccessRtsp() {
    }

    public void onSpsPpsRtp(ByteBuffer sps, ByteBuffer pps) {
        // A duplicate shares the bytes but has its own position and limit, so the server's reads
        // do not move the caller's buffers. The third argument is the VPS, which is null because
        // H.264 has none.
        ByteBuffer newSps = sps.duplicate();
        ByteBuffer newPps = pps.duplicate();
        rtspServer.setVideoInfo(newSps, newPps, null);
    }

    public void getH264DataRtp(ByteBuffer h264Buffer, MediaCodec.BufferInfo info) {
        rtspServer.sendVideo(h264Buffer, info);
    }

    public void sendAudio(ByteBuffer aacBuffer, MediaCodec.BufferInfo info) {
        rtspServer.sendAudio(aacBuffer, info);
    }
}
