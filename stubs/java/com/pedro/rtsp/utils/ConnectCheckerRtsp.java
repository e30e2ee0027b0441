/*
 * Stands in for ConnectCheckerRtsp of the unpublished pedro RTSP server library: the callbacks
 * through which RtspServer reports its clients.
 */
package com.pedro.rtsp.utils;

public interface ConnectCheckerRtsp {
    /** A client asked to describe the stream at rtspUrl. */
    void onConnectionStartedRtsp(String rtspUrl);

    /** A client started playing. */
    void onConnectionSuccessRtsp();

    /** The server could not start. */
    void onConnectionFailedRtsp(String reason);

    /** Not reported by this stand-in. */
    void onNewBitrateRtsp(long bitrate);

    /** A client went away. */
    void onDisconnectRtsp();

    void onAuthErrorRtsp();

    void onAuthSuccessRtsp();
}
