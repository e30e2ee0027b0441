/*
 * Stand-in for the device's media codecs, which the host lacks: an H.264 (video/avc) and an AAC
 * (audio/mp4a-latm) encoder and decoder, listed in MediaCodecList. They pass their input bytes
 * through unchanged (Robolectric's ShadowMediaCodec); a video encoder's input surface is a real
 * Surface that takes frames and drops them. Installed through
 * src/test/resources/robolectric.properties (this shadow) and HostApplication (install).
 */
package com.evdator.videoAssist.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * MediaCodec with an input surface.
 */
@Implements(MediaCodec.class)
public class HostCodecs extends ShadowMediaCodec {

    /** Fits the host with the four codecs, by MIME type and by name. */
    static void install() {
        CodecProfileLevel[] avc = {
                level(CodecProfileLevel.AVCProfileBaseline, CodecProfileLevel.AVCLevel51),
                level(CodecProfileLevel.AVCProfileMain, CodecProfileLevel.AVCLevel51),
                level(CodecProfileLevel.AVCProfileHigh, CodecProfileLevel.AVCLevel51)};
        CodecProfileLevel[] aac = {level(CodecProfileLevel.AACObjectLC, 0), level(CodecProfileLevel.AACObjectHE, 0)};
        add("host.avc.encoder", MediaFormat.MIMETYPE_VIDEO_AVC, true, 512 * 1024, avc);
        add("host.avc.decoder", MediaFormat.MIMETYPE_VIDEO_AVC, false, 512 * 1024, avc);
        add("host.aac.encoder", MediaFormat.MIMETYPE_AUDIO_AAC, true, 64 * 1024, aac);
        add("host.aac.decoder", MediaFormat.MIMETYPE_AUDIO_AAC, false, 64 * 1024, aac);
    }

    private static CodecProfileLevel level(int profile, int level) {
        CodecProfileLevel profileLevel = new CodecProfileLevel();
        profileLevel.profile = profile;
        profileLevel.level = level;
        return profileLevel;
    }

    private static void add(String name, String mime, boolean encoder, int bufferSize, CodecProfileLevel[] levels) {
        CodecConfig config = new CodecConfig(bufferSize, bufferSize, (in, out) -> out.put(in));
        if (encoder) {
            addEncoder(mime, config);
            addEncoder(name, config);
        } else {
            addDecoder(mime, config);
            addDecoder(name, config);
        }

        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder
                .newBuilder().setIsEncoder(encoder).setProfileLevels(levels);
        if (mime.startsWith("video/")) {
            format.setInteger(MediaFormat.KEY_WIDTH, 1920);
            format.setInteger(MediaFormat.KEY_HEIGHT, 1080);
            capabilities.setColorFormats(new int[]{encoder
                    ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
        }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder()
                .setName(name)
                .setIsEncoder(encoder)
                .setIsSoftwareOnly(true)
                .setCapabilities(capabilities.setMediaFormat(format).build())
                .build());
    }

    @Implementation
    protected Surface createInputSurface() {
        return new Surface(new SurfaceTexture(0));
    }
}
