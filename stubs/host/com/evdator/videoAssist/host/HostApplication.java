/*
 * Stand-in for the device as a whole: every Robolectric run starts with the host's cameras
 * (HostCameras) and codecs (HostCodecs) fitted and ends with the GPU stand-in's render threads
 * (HostGLSurfaceView) stopped. Installed as the application by
 * src/test/resources/robolectric.properties.
 */
package com.evdator.videoAssist.host;

import android.app.Application;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

public class HostApplication extends Application implements TestLifecycleApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        HostCameras.install(this);
        HostCodecs.install();
    }

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        HostGLSurfaceView.stopAll();
    }
}
