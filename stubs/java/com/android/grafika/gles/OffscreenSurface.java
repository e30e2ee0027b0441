/*
 * Stand-in for OffscreenSurface of the unpublished grafika sample (com.android.grafika.gles): an
 * EGL pbuffer surface, for a context that draws nowhere visible.
 */
package com.android.grafika.gles;

import android.opengl.EGL14;

/**
 * Off-screen (pbuffer) EGL surface of a given size.
 */
public class OffscreenSurface extends EglSurfaceBase {
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        int[] attribs = {EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE};
        eglSurface = EGL14.eglCreatePbufferSurface(eglCore.display, eglCore.config, attribs, 0);
        if (eglSurface == null || EGL14.eglGetError() != EGL14.EGL_SUCCESS) {
            throw new RuntimeException("eglCreatePbufferSurface failed");
        }
    }

    /**
     * Destroys the pbuffer surface; the EglCore is released by its owner.
     */
    public void release() {
        EGL14.eglDestroySurface(eglCore.display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }
}
