/*
 * Stands in for ExoPlayer's RTSP module (RtspMediaSource), which no served package provides for
 * ExoPlayer 2.19. An rtsp:// address plays through a ProgressiveMediaSource whose DataSource is an
 * RTSP session (OPTIONS, DESCRIBE, SETUP with RTP interleaved over TCP, PLAY) and whose Extractor
 * turns the H.264 (RFC 6184) and AAC (RFC 3640, AAC-hbr) RTP packets into samples.
 */
package com.google.android.exoplayer2.source.rtsp;

import android.net.Uri;
import android.util.Base64;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.audio.AacUtil;
import com.google.android.exoplayer2.extractor.Extractor;
import com.google.android.exoplayer2.extractor.ExtractorInput;
import com.google.android.exoplayer2.extractor.ExtractorOutput;
import com.google.android.exoplayer2.extractor.PositionHolder;
import com.google.android.exoplayer2.extractor.SeekMap;
import com.google.android.exoplayer2.extractor.TrackOutput;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultLoadErrorHandlingPolicy;
import com.google.android.exoplayer2.upstream.TransferListener;
import com.google.android.exoplayer2.util.CodecSpecificDataUtil;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.NalUnitUtil;
import com.google.android.exoplayer2.util.ParsableByteArray;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Unlike ExoPlayer's RtspMediaSource, which is itself a MediaSource, this class only holds
 * Factory, whose createMediaSource returns a ProgressiveMediaSource, so a session is one load that
 * plays from the start.
 */
public final class RtspMediaSource {

    private RtspMediaSource() {
    }

    public static final class Factory {
        /** RTP always runs interleaved over the RTSP connection (TCP); UDP is not offered. */
        public Factory setForceUseRtpTcp(boolean forceUseRtpTcp) {
            return this;
        }

        public ProgressiveMediaSource createMediaSource(MediaItem mediaItem) {
            return new ProgressiveMediaSource.Factory(RtspDataSource::new, () -> new Extractor[]{new RtpExtractor()})
                    .setLoadErrorHandlingPolicy(new DefaultLoadErrorHandlingPolicy() {
                        // A session cannot be resumed mid-stream, so any load error ends playback.
                        @Override
                        public long getRetryDelayMsFor(LoadErrorInfo loadErrorInfo) {
                            return C.TIME_UNSET;
                        }
                    })
                    .createMediaSource(mediaItem);
        }
    }

    /** The H.264 and AAC media of an SDP, in order, each as its attributes and fmtp parameters. */
    private static List<Map<String, String>> tracks(String sdp) {
        List<Map<String, String>> tracks = new ArrayList<>();
        Map<String, String> media = null;
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                tracks.add(media = new HashMap<>());
            } else if (media != null && line.startsWith("a=") && line.indexOf(':') > 0) {
                String name = line.substring(2, line.indexOf(':')), value = line.substring(line.indexOf(':') + 1);
                if (name.equals("rtpmap") || name.equals("fmtp")) value = value.substring(value.indexOf(' ') + 1);
                media.put(name, value);
                if (name.equals("fmtp")) {
                    for (String parameter : value.split(";")) {
                        int eq = parameter.indexOf('=');
                        if (eq > 0) media.put(parameter.substring(0, eq).trim().toLowerCase(), parameter.substring(eq + 1).trim());
                    }
                }
            }
        }
        // Media of any other payload format are dropped here, where ExoPlayer's RTSP module also
        // plays H.265, AC-3 and several other formats.
        tracks.removeIf(t -> !t.getOrDefault("rtpmap", "").toUpperCase().matches("(H264|MPEG4-GENERIC)/.*"));
        return tracks;
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') line.append((char) c);
        }
        return line.toString();
    }

    /**
     * An RTSP session. Reading gives the SDP (after its length as 4 bytes) and then the
     * interleaved frames ('$', channel, 16-bit length, RTP packet); track i comes on channel 2i.
     */
    private static final class RtspDataSource implements DataSource {
        private Uri uri;
        private Socket socket;
        private InputStream in;
        private OutputStream out;
        private int cseq;
        private String session, contentBase;
        private byte[] header;
        private int headerPosition;

        @Override
        public void addTransferListener(TransferListener transferListener) {
        }

        @Override
        public long open(DataSpec dataSpec) throws IOException {
            uri = dataSpec.uri;
            socket = new Socket();
            socket.connect(new InetSocketAddress(uri.getHost(), uri.getPort() < 0 ? 554 : uri.getPort()), 8000);
            in = new BufferedInputStream(socket.getInputStream());
            out = socket.getOutputStream();
            String url = uri.toString();
            request("OPTIONS", url, "");
            String sdp = request("DESCRIBE", url, "Accept: application/sdp\r\n");
            String base = contentBase == null ? url : contentBase;
            List<Map<String, String>> tracks = tracks(sdp);
            for (int i = 0; i < tracks.size(); i++) {
                String control = tracks.get(i).getOrDefault("control", "");
                request("SETUP", control.startsWith("rtsp://") ? control : base + (base.endsWith("/") ? "" : "/") + control,
                        "Transport: RTP/AVP/TCP;unicast;interleaved=" + 2 * i + "-" + (2 * i + 1) + "\r\n");
            }
            request("PLAY", base, "Range: npt=0.000-\r\n");
            byte[] sdpBytes = sdp.getBytes();
            header = ByteBuffer.allocate(4 + sdpBytes.length).putInt(sdpBytes.length).put(sdpBytes).array();
            return C.LENGTH_UNSET;
        }

        /** Sends a request and returns the body of its response; any status but 200 fails. */
        private String request(String method, String url, String headers) throws IOException {
            out.write((method + " " + url + " RTSP/1.0\r\nCSeq: " + ++cseq + "\r\n"
                    + (session == null ? "" : "Session: " + session + "\r\n") + headers + "\r\n").getBytes());
            String status = readLine(in);
            int length = 0;
            for (String line; !(line = readLine(in)).isEmpty(); ) {
                String name = line.substring(0, line.indexOf(':')).trim().toLowerCase(), value = line.substring(line.indexOf(':') + 1).trim();
                if (name.equals("session")) session = value.split(";")[0];
                if (name.equals("content-base")) contentBase = value;
                if (name.equals("content-length")) length = Integer.parseInt(value);
            }
            byte[] body = new byte[length];
            new DataInputStream(in).readFully(body);
            // Any status but 200 ends the load, a 401 challenge included, which ExoPlayer's RTSP
            // client answers with Basic or Digest credentials taken from the user info of the URI.
            if (!status.contains(" 200 ")) throw new IOException(method + " " + url + ": " + status);
            return new String(body);
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (headerPosition < header.length) {
                int n = Math.min(length, header.length - headerPosition);
                System.arraycopy(header, headerPosition, buffer, offset, n);
                headerPosition += n;
                return n;
            }
            int n = in.read(buffer, offset, length);
            return n < 0 ? C.RESULT_END_OF_INPUT : n;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public void close() throws IOException {
            if (socket != null) socket.close();
            socket = null;
        }
    }

    /** Reads what RtspDataSource gives: tracks from the SDP, samples from the RTP packets. */
    private static final class RtpExtractor implements Extractor {
        private ExtractorOutput output;
        private List<Track> tracks;
        private final byte[] packet = new byte[65535];
        private long baseUs = C.TIME_UNSET;     // time of the first packet, which becomes time 0

        @Override
        public boolean sniff(ExtractorInput input) {
            return true;
        }

        @Override
        public void init(ExtractorOutput output) {
            this.output = output;
        }

        @Override
        public int read(ExtractorInput input, PositionHolder seekPosition) throws IOException {
            if (tracks == null) {
                input.readFully(packet, 0, 4);
                byte[] sdp = new byte[ByteBuffer.wrap(packet).getInt()];
                input.readFully(sdp, 0, sdp.length);
                tracks = new ArrayList<>();
                for (Map<String, String> media : tracks(new String(sdp))) {
                    String[] rtpmap = media.get("rtpmap").split("/");     // H264/90000 or MPEG4-GENERIC/48000/2
                    boolean video = rtpmap[0].equalsIgnoreCase("H264");
                    TrackOutput trackOutput = output.track(tracks.size(), video ? C.TRACK_TYPE_VIDEO : C.TRACK_TYPE_AUDIO);
                    trackOutput.format(video ? h264Format(media) : aacFormat(media));
                    tracks.add(new Track(trackOutput, video, Integer.parseInt(rtpmap[1])));
                }
                output.endTracks();
                // The stream cannot seek here, unlike ExoPlayer's RtspMediaSource, which takes the
                // duration from the SDP range and seeks by sending PLAY with a new Range.
                output.seekMap(new SeekMap.Unseekable(C.TIME_UNSET));
                return RESULT_CONTINUE;
            }
            if (!input.readFully(packet, 0, 4, true)) return RESULT_END_OF_INPUT;
            if (packet[0] != '$') throw ParserException.createForMalformedContainer("not an interleaved frame", null);
            int channel = packet[1] & 0xff, length = ((packet[2] & 0xff) << 8) | (packet[3] & 0xff);
            input.readFully(packet, 0, length);
            if (channel % 2 == 0 && channel / 2 < tracks.size()) tracks.get(channel / 2).packet(length);
            return RESULT_CONTINUE;
        }

        private static Format h264Format(Map<String, String> media) {
            List<byte[]> initializationData = new ArrayList<>();
            for (String parameterSet : media.get("sprop-parameter-sets").split(",")) {
                byte[] nal = Base64.decode(parameterSet, Base64.DEFAULT);
                initializationData.add(CodecSpecificDataUtil.buildNalUnit(nal, 0, nal.length));
            }
            byte[] sps = initializationData.get(0);
            NalUnitUtil.SpsData spsData = NalUnitUtil.parseSpsNalUnit(sps, 4, sps.length);
            return new Format.Builder().setSampleMimeType(MimeTypes.VIDEO_H264)
                    .setCodecs(CodecSpecificDataUtil.buildAvcCodecString(spsData.profileIdc, spsData.constraintsFlagsAndReservedZero2Bits, spsData.levelIdc))
                    .setWidth(spsData.width).setHeight(spsData.height).setPixelWidthHeightRatio(spsData.pixelWidthHeightRatio)
                    .setInitializationData(initializationData).build();
        }

        private static Format aacFormat(Map<String, String> media) throws ParserException {
            byte[] config = Util.getBytesFromHexString(media.get("config"));
            AacUtil.Config aacConfig = AacUtil.parseAudioSpecificConfig(config);
            return new Format.Builder().setSampleMimeType(MimeTypes.AUDIO_AAC).setCodecs(aacConfig.codecs)
                    .setSampleRate(aacConfig.sampleRateHz).setChannelCount(aacConfig.channelCount)
                    .setInitializationData(Collections.singletonList(config)).build();
        }

        @Override
        public void seek(long position, long timeUs) {
        }

        @Override
        public void release() {
        }

        private final class Track {
            private final TrackOutput output;
            private final boolean video;
            private final int clockRate;
            private final ByteArrayOutputStream accessUnit = new ByteArrayOutputStream();
            private long accessUnitTimeUs;
            private boolean keyFrame;

            Track(TrackOutput output, boolean video, int clockRate) {
                this.output = output;
                this.video = video;
                this.clockRate = clockRate;
            }

            /** Takes the RTP packet of the given length from the start of the packet buffer. */
            void packet(int length) {
                boolean marker = (packet[1] & 0x80) != 0;
                // ExoPlayer maps each track's RTP time with the rtptime of the PLAY response's
                // RTP-Info; here the first packet received, of whichever track, becomes time zero
                // for all tracks.
                long timeUs = (ByteBuffer.wrap(packet, 4, 4).getInt() & 0xffffffffL) * 1000000 / clockRate;
                if (baseUs == C.TIME_UNSET) baseUs = timeUs;
                timeUs -= baseUs;
                int offset = 12 + 4 * (packet[0] & 0x0f);      // after the CSRCs
                if (video) h264(offset, length, timeUs, marker);
                else aac(offset, length, timeUs);
            }

            /** Single NAL unit, STAP-A and FU-A packets; an access unit ends at the marker or a new time stamp. */
            private void h264(int offset, int end, long timeUs, boolean marker) {
                if (accessUnit.size() > 0 && timeUs != accessUnitTimeUs) sample();
                accessUnitTimeUs = timeUs;
                int type = packet[offset] & 0x1f;
                if (type == 24) {
                    for (int i = offset + 1; i + 2 < end; i += 2 + (((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff)))
                        nalUnit(i + 2, ((packet[i] & 0xff) << 8) | (packet[i + 1] & 0xff));
                } else if (type == 28) {
                    if ((packet[offset + 1] & 0x80) != 0) {
                        accessUnit.write(NalUnitUtil.NAL_START_CODE, 0, 4);
                        accessUnit.write((packet[offset] & 0xe0) | (packet[offset + 1] & 0x1f));
                        keyFrame |= (packet[offset + 1] & 0x1f) == 5;
                    }
                    accessUnit.write(packet, offset + 2, end - offset - 2);
                } else {
                    nalUnit(offset, end - offset);
                }
                if (marker) sample();
            }

            private void nalUnit(int offset, int length) {
                accessUnit.write(NalUnitUtil.NAL_START_CODE, 0, 4);
                accessUnit.write(packet, offset, length);
                keyFrame |= (packet[offset] & 0x1f) == 5;
            }

            private void sample() {
                byte[] data = accessUnit.toByteArray();
                output.sampleData(new ParsableByteArray(data), data.length);
                output.sampleMetadata(accessUnitTimeUs, keyFrame ? C.BUFFER_FLAG_KEY_FRAME : 0, data.length, 0, null);
                accessUnit.reset();
                keyFrame = false;
            }

            /** AU headers of 16 bits (13-bit size, 3-bit index); one AAC frame is 1024 samples. */
            private void aac(int offset, int end, long timeUs) {
                int count = (((packet[offset] & 0xff) << 8) | (packet[offset + 1] & 0xff)) / 16;
                int data = offset + 2 + 2 * count;
                for (int i = 0; i < count; i++) {
                    int size = (((packet[offset + 2 + 2 * i] & 0xff) << 8) | (packet[offset + 3 + 2 * i] & 0xff)) >> 3;
                    ParsableByteArray frame = new ParsableByteArray(packet, end);
                    frame.setPosition(data);
                    output.sampleData(frame, size);
                    output.sampleMetadata(timeUs + i * 1024 * 1000000L / clockRate, C.BUFFER_FLAG_KEY_FRAME, size, 0, null);
                    data += size;
                }
            }
        }
    }
}
