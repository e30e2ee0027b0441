/*
 * Stand-in for EglSurfaceBase of the unpublished grafika sample (com.android.grafika.gles): what
 * window and offscreen EGL surfaces have in common.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;
import android.opengl.EGLSurface;

/**
 * An EGL surface made on an EglCore.
 */
public class EglSurfaceBase {
    protected final EglCore eglCore;
    protected EGLSurface eglSurface;

    protected EglSurfaceBase(EglCore eglCore) {
        this.eglCore = eglCore;
    }

    /**
     * Makes the core's context current on this thread, drawing to and reading from this surface.
     */
    public void makeCurrent() {
        if (!EGL14.eglMakeCurrent(eglCore.display, eglSurface, eglSurface, eglCore.context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }
}
