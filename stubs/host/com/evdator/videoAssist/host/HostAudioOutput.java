/*
 * Stand-in for the device's primary audio output, which the host lacks: it reports 48 kHz and
 * 960 frames per buffer, read through AudioManager.getProperty (AudioMixer).
 */
package com.evdator.videoAssist.host;

import android.media.AudioSystem;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

@Implements(value = AudioSystem.class, isInAndroidSdk = false)
public class HostAudioOutput extends ShadowAudioSystem {
    @Implementation
    protected static int getPrimaryOutputSamplingRate() { return 48000; }

    @Implementation
    protected static int getPrimaryOutputFrameCount() { return 960; }
}
