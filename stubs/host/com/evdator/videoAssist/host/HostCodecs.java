/*
 * Stand-in for the device's media codecs, which the host lacks: an H.264 (video/avc) and an AAC
 * (audio/mp4a-latm) encoder and decoder, listed in MediaCodecList. They pass their input bytes
 * through unchanged (Robolectric's ShadowMediaCodec). An H.264 encoder fed by its input surface
 * encodes as a device would, but with token pictures: its output format carries csd-0 (an SPS
 * for the configured size) and csd-1 (a PPS); the first frame drawn on the surface (an EGL window
 * surface over it, swapped, faked by Robolectric's ShadowEGL14) comes out as a codec-config buffer
 * (SPS and PPS) and an IDR slice, each later one as an IDR slice every i-frame interval and
 * otherwise a non-IDR slice, all Annex-B and stamped with the frame's EGL presentation time.
 * Installed through src/test/resources/robolectric.properties (this shadow, HostCodecs$Egl and
 * HostCodecs$EglExt) and HostApplication (install).
 */
package com.evdator.videoAssist.host;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecInfo.CodecProfileLevel;
import android.media.MediaFormat;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowEGL14;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * MediaCodec with an input surface, which feeds an H.264 encoder the frames swapped onto it.
 */
@Implements(MediaCodec.class)
public class HostCodecs extends ShadowMediaCodec {
    private static final byte[] PPS = {0, 0, 0, 1, 0x68, (byte) 0xce, 0x3c, (byte) 0x80};
    private static final byte[] IDR = {0, 0, 0, 1, 0x65, (byte) 0x88, (byte) 0x84, 0x21};
    private static final byte[] NON_IDR = {0, 0, 0, 1, 0x41, (byte) 0x9a, 0x02, 0x21};
    /** Encoders by their input surface, and then by the EGL window surface made on it. */
    private static final Map<Object, HostCodecs> encoders = Collections.synchronizedMap(new IdentityHashMap<>());

    private byte[] sps;
    private int keyFrameInterval;   // in frames
    private int frames;
    private long presentationUs;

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

    /** Only H.264 encoders get frames from the surface; the output format gets the SPS and PPS. */
    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(0));
        MediaFormat format = getOutputFormat();
        if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(format.getString(MediaFormat.KEY_MIME))) {
            sps = sps(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT));
            keyFrameInterval = format.getInteger(MediaFormat.KEY_FRAME_RATE) * format.getInteger(MediaFormat.KEY_I_FRAME_INTERVAL);
            format.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(PPS));
            encoders.put(surface, this);
        }
        return surface;
    }

    /** Encodes the frame just swapped onto the input surface. */
    private void frameDrawn() {
        if (frames == 0) {
            byte[] config = new byte[sps.length + PPS.length];
            System.arraycopy(sps, 0, config, 0, sps.length);
            System.arraycopy(PPS, 0, config, sps.length, PPS.length);
            output(config, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
        }
        boolean key = frames++ % Math.max(keyFrameInterval, 1) == 0;
        output(key ? IDR : NON_IDR, key ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
    }

    /** Passes data through the codec as an output buffer; dropped while no input buffer is free. */
    private void output(byte[] data, int flags) {
        int index = native_dequeueInputBuffer(0);
        if (index >= 0) {
            getBuffer(true, index).put(data);
            native_queueInputBuffer(index, 0, data.length, presentationUs, flags);
        }
    }

    /** Baseline SPS (level 4.0, POC type 2) for a width x height picture, cropped from whole macroblocks. */
    private static byte[] sps(int width, int height) {
        int mbWidth = (width + 15) / 16, mbHeight = (height + 15) / 16;
        boolean crop = mbWidth * 16 != width || mbHeight * 16 != height;
        StringBuilder bits = new StringBuilder();
        for (int v : new int[]{0, 0, 2, 1}) ue(bits, v);     // SPS id, log2 max frame num - 4, POC type, ref frames
        ue(bits.append('0'), mbWidth - 1);
        ue(bits, mbHeight - 1).append("11").append(crop ? '1' : '0');
        if (crop) ue(ue(ue(ue(bits, 0), (mbWidth * 16 - width) / 2), 0), (mbHeight * 16 - height) / 2);
        bits.append("01");                                   // no VUI, stop bit
        while (bits.length() % 8 != 0) bits.append('0');
        ByteBuffer out = ByteBuffer.allocate(8 + bits.length() / 8).put(new byte[]{0, 0, 0, 1, 0x67, 0x42, (byte) 0xc0, 40});
        for (int i = 0; i < bits.length(); i += 8) out.put((byte) Integer.parseInt(bits.substring(i, i + 8), 2));
        return out.array();
    }

    /** Appends value as an Exp-Golomb code. */
    private static StringBuilder ue(StringBuilder bits, int value) {
        String code = Integer.toBinaryString(value + 1);
        return bits.append("0".repeat(code.length() - 1)).append(code);
    }

    /** EGL: swapping a window surface made on an encoder's input surface hands the frame to it. */
    @Implements(EGL14.class)
    public static class Egl extends ShadowEGL14 {
        @Implementation
        protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
            EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
            HostCodecs encoder = encoders.remove(window);
            if (encoder != null) encoders.put(surface, encoder);
            return surface;
        }

        @Implementation
        protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
            HostCodecs encoder = encoders.get(surface);
            if (encoder != null) encoder.frameDrawn();
            return true;
        }

        @Implementation
        protected static boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
            encoders.remove(surface);
            return true;
        }
    }

    /** EGL extension: the presentation time set on an encoder's window surface stamps its next frame. */
    @Implements(EGLExt.class)
    public static class EglExt {
        @Implementation
        protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nsecs) {
            HostCodecs encoder = encoders.get(surface);
            if (encoder != null) encoder.presentationUs = nsecs / 1000;
            return true;
        }
    }
}
