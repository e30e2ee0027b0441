/*
 * Stand-in for the device's MP4 muxer (MediaMuxer), which the host lacks: Robolectric's own muxer
 * only appends the sample bytes to the file. This one writes an MP4 file (ftyp, mdat, moov) with
 * jcodec's MP4 muxer: an H.264 track (avcC from the format's csd-0 SPS and csd-1 PPS; Annex-B
 * samples stored length-prefixed) and an AAC track (esds from the format's csd-0, or else the
 * AAC-LC AudioSpecificConfig of its sample rate and channel count). Each sample is kept at its
 * presentation time and lasts until the track's next one; codec-config buffers are not samples.
 * Installed through src/test/resources/robolectric.properties.
 */
package com.evdator.videoAssist.host;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import org.jcodec.codecs.aac.AACConts;
import org.jcodec.codecs.aac.ADTSParser;
import org.jcodec.codecs.mpeg4.mp4.EsdsBox;
import org.jcodec.common.AudioFormat;
import org.jcodec.common.Codec;
import org.jcodec.common.MuxerTrack;
import org.jcodec.common.VideoCodecMeta;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Size;
import org.jcodec.containers.mp4.muxer.CodecMP4MuxerTrack;
import org.jcodec.containers.mp4.muxer.MP4Muxer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

@Implements(MediaMuxer.class)
public class HostMuxer {
    private SeekableByteChannel out;
    private MP4Muxer muxer;
    private final List<Track> tracks = new ArrayList<>();

    /** A track and its last sample, held until the next one gives its duration. */
    private static class Track {
        MuxerTrack track;
        ByteBuffer parameterSets;   // H.264 SPS and PPS, put before the first sample
        Packet last;
        long duration;
    }

    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = NIOUtils.writableChannel(new File(path));
        muxer = MP4Muxer.createMP4MuxerToChannel(out);
    }

    @Implementation
    protected synchronized int addTrack(MediaFormat format) {
        Track track = new Track();
        String mime = format.getString(MediaFormat.KEY_MIME);
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime)) {
            Size size = new Size(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            track.track = muxer.addVideoTrack(Codec.H264, VideoCodecMeta.createSimpleVideoCodecMeta(size, ColorSpace.YUV420));
            ByteBuffer sps = format.getByteBuffer("csd-0"), pps = format.getByteBuffer("csd-1");
            track.parameterSets = ByteBuffer.allocate(sps.remaining() + pps.remaining()).put(sps.duplicate()).put(pps.duplicate());
            track.parameterSets.flip();
        } else if (MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime)) {
            int rate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE), channels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            CodecMP4MuxerTrack audio = muxer.addCompressedAudioTrack(Codec.AAC, new AudioFormat(rate, 16, channels, true, false));
            ByteBuffer config = format.containsKey("csd-0") ? format.getByteBuffer("csd-0").duplicate()
                    : ADTSParser.adtsToStreamInfo(new ADTSParser.Header(2, channels, 1, 1, rateIndex(rate), 0));
            audio.getEntries().get(0).add(EsdsBox.createEsdsBox(config, 0x40, 0, 0, 0, audio.getTrackId()));
            track.track = audio;
        } else {
            throw new IllegalArgumentException("unsupported track " + mime);
        }
        tracks.add(track);
        return tracks.size() - 1;
    }

    private static int rateIndex(int rate) {
        for (int i = 0; i < AACConts.AAC_SAMPLE_RATES.length; i++) {
            if (AACConts.AAC_SAMPLE_RATES[i] == rate) return i;
        }
        throw new IllegalArgumentException("unsupported sample rate " + rate);
    }

    @Implementation
    protected void start() {
    }

    @Implementation
    protected synchronized void writeSampleData(int index, ByteBuffer data, MediaCodec.BufferInfo info) throws IOException {
        if (out == null) throw new IllegalStateException("muxer stopped");
        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0 || info.size == 0) return;
        Track track = tracks.get(index);
        ByteBuffer sample = data.duplicate();
        sample.limit(info.offset + info.size).position(info.offset);
        boolean first = track.last == null && track.parameterSets != null;
        ByteBuffer copy = ByteBuffer.allocate((first ? track.parameterSets.remaining() : 0) + info.size);
        if (first) copy.put(track.parameterSets);
        copy.put(sample).flip();
        if (track.last != null) {
            track.duration = info.presentationTimeUs - track.last.getPts();
            track.last.setDuration(track.duration);
            track.track.addFrame(track.last);
        }
        track.last = Packet.createPacket(copy, info.presentationTimeUs, 1000000, 0, 0,
                (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 || track.parameterSets == null
                        ? Packet.FrameType.KEY : Packet.FrameType.INTER, null);
    }

    /** Stores each track's last sample (lasting as long as the one before it) and the movie header. */
    @Implementation
    protected synchronized void stop() throws IOException {
        if (out == null) throw new IllegalStateException("muxer not started or already stopped");
        for (Track track : tracks) {
            if (track.last == null) continue;
            track.last.setDuration(track.duration);
            track.track.addFrame(track.last);
        }
        muxer.finish();
        out.close();
        out = null;
    }

    /** stop has closed the file. */
    @Implementation
    protected void release() {
    }
}
