/*
 * Stand-in for WindowSurface of the unpublished grafika sample (com.android.grafika.gles): an EGL
 * window surface over an Android Surface, here the video encoder's input surface.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.view.Surface;

/**
 * EGL window surface that draws into a Surface; each swapBuffers hands one frame to its consumer.
 */
public class WindowSurface extends EglSurfaceBase {
    private Surface surface;
    private final boolean releaseSurface;

    /**
     * @param releaseSurface when true, release() also releases the Surface
     */
    public WindowSurface(EglCore eglCore, Surface surface, boolean releaseSurface) {
        super(eglCore);
        this.surface = surface;
        this.releaseSurface = releaseSurface;
        eglSurface = EGL14.eglCreateWindowSurface(eglCore.display, eglCore.config, surface, new int[]{EGL14.EGL_NONE}, 0);
        if (eglSurface == null || EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
            throw new RuntimeException("eglCreateWindowSurface failed");
        }
    }

    /** Posts the frame drawn since the last swap to the Surface. */
    public void swapBuffers() {
        EGL14.eglSwapBuffers(eglCore.display, eglSurface);
    }

    /** Stamps the next frame posted by swapBuffers, in nanoseconds. */
    public void setPresentationTime(long nsecs) {
        EGLExt.eglPresentationTimeANDROID(eglCore.display, eglSurface, nsecs);
    }

    public void release() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
        if (releaseSurface && surface != null) {
            surface.release();
        }
        surface = null;
    }
}
