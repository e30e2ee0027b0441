package com.evdator.videoAssist;

import android.opengl.EGLContext;

public class EncoderConfig
{
    public static class AudioConfig
    {
        final int channels;
        final int bitrate;
        final int sampleRate;
        final AudioMixer audioMixer;
        /**
         * 0 selects the mp1 mix-minus, 1 selects the mp2 mix-minus, and any other value selects
         * pgm.
         */
        final int index;

        /**
         * The argument order is channels, sampleRate, bitrate, which differs from the field order.
         */
        public AudioConfig(int channels, int sampleRate, int bitrate, AudioMixer audioMixer, int index)
        {
            this.channels = channels;
            this.bitrate = bitrate;
            this.sampleRate = sampleRate;
            this.audioMixer = audioMixer;
            this.index = index;
        }
    }

    public static class VideoConfig
    {
        final int width;
        final int height;
        final int bitRate;
        final int iFrameInterval;
        /**
         * Source texture ids must belong to this context, because the encoder's EGL context shares
         * with it.
         */
        final EGLContext glContext;

        /**
         * Configures Encoder video options.
         *
         * @param width Width of encoded video
         *
         * @param height Height of encoded video
         *
         * @param bitRate Bit rate for video in bits per second, 8000000 for example
         *
         * @param iFrameInterval I frame every iFrameInterval seconds
         *
         * @param glContext EGL context shared with the source textures
         */
        public VideoConfig(int width, int height, int bitRate, int iFrameInterval, EGLContext glContext)
        {
            this.width = width;
            this.height = height;
            this.bitRate = bitRate;
            this.iFrameInterval = iFrameInterval;
            this.glContext = glContext;
        }
    }
}
