/*
 * Stand-in for the GPU and the display surface behind GLSurfaceView, which the host lacks. It
 * replaces GLSurfaceView's render thread (its EGL10 path cannot run here): a thread with an EGL14
 * context current (faked by Robolectric's ShadowEGL14/ShadowGLES20) calls the renderer as a
 * device would. Installed through src/test/resources/robolectric.properties.
 */
package com.evdator.videoAssist.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.opengl.GLSurfaceView;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.OffscreenSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.List;

/**
 * Render thread of a GLSurfaceView: once the view has a size, onSurfaceCreated, then
 * onSurfaceChanged with the view's size (again whenever it changes), then onDrawFrame about 30
 * times a second while the view is resumed. queueEvent runnables run on the same thread. The
 * thread ends when the view is detached or the run ends (HostApplication.afterTest).
 */
@Implements(GLSurfaceView.class)
public class HostGLSurfaceView extends ShadowGLSurfaceView {
    private static final long FRAME_NS = 33_333_333L;
    private static final List<HostGLSurfaceView> running = new ArrayList<>();

    @RealObject private GLSurfaceView view;
    private GLSurfaceView.Renderer renderer;
    private Thread thread;
    private final List<Runnable> events = new ArrayList<>();
    private boolean paused;
    private boolean exit;

    @Implementation
    protected void setRenderer(GLSurfaceView.Renderer renderer) {
        this.renderer = renderer;
        thread = new Thread(this::render, "GLThread (host)");
        synchronized (running) {
            running.add(this);
        }
        thread.start();
    }

    @Implementation
    protected void queueEvent(Runnable r) {
        synchronized (this) {
            events.add(r);
            notifyAll();
        }
    }

    @Implementation
    protected void onPause() {
        synchronized (this) {
            paused = true;
        }
    }

    @Implementation
    protected void onResume() {
        synchronized (this) {
            paused = false;
            notifyAll();
        }
    }

    @Implementation
    protected void onDetachedFromWindow() {
        stop();
        reflector(GLSurfaceViewReflector.class, view).onDetachedFromWindow();
    }

    /** Ends every render thread still running. */
    static void stopAll() {
        List<HostGLSurfaceView> views;
        synchronized (running) {
            views = new ArrayList<>(running);
        }
        for (HostGLSurfaceView v : views) {
            v.stop();
        }
    }

    private void stop() {
        synchronized (this) {
            exit = true;
            notifyAll();
        }
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(2000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        synchronized (running) {
            running.remove(this);
        }
    }

    private boolean readyToDraw(long nextFrame) {
        return !paused && view.getWidth() > 0 && view.getHeight() > 0 && System.nanoTime() >= nextFrame;
    }

    private void render() {
        // The stand-in shows nothing, so a 1x1 pbuffer only serves to make the context current.
        EglCore eglCore = new EglCore(null, 0);
        new OffscreenSurface(eglCore, 1, 1).makeCurrent();
        boolean created = false;
        int width = 0;
        int height = 0;
        long nextFrame = 0;
        try {
            while (true) {
                Runnable event = null;
                synchronized (this) {
                    while (!exit && events.isEmpty() && !readyToDraw(nextFrame)) {
                        wait(5);
                    }
                    if (exit) {
                        break;
                    }
                    if (!events.isEmpty()) {
                        event = events.remove(0);
                    }
                }
                if (event != null) {
                    event.run();
                    continue;
                }
                if (!created) {
                    renderer.onSurfaceCreated(null, null);
                    created = true;
                }
                if (view.getWidth() != width || view.getHeight() != height) {
                    width = view.getWidth();
                    height = view.getHeight();
                    renderer.onSurfaceChanged(null, width, height);
                }
                nextFrame = System.nanoTime() + FRAME_NS;
                renderer.onDrawFrame(null);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            eglCore.release();
        }
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }
}
