/*
 * Stand-in for the GPU and the display surface behind GLSurfaceView, which the host lacks. It
 * replaces GLSurfaceView's render thread (its EGL10 path cannot run here): a thread with an EGL14
 * context current (faked by Robolectric's ShadowEGL14/ShadowGLES20) calls the renderer as a
 * device would; onPause returns once a frame or queued event in progress has ended, as a device's
 * does. Under native graphics (GraphicsMode NATIVE, as the start runs) it also stands in
 * for the buffer queue from a Surface made on a SurfaceTexture to that texture (HostGLSurfaceView$
 * TextureSurface): a canvas posted there signals the texture's new frame, as Robolectric's legacy
 * ShadowSurface does. Installed through src/test/resources/robolectric.properties (this shadow
 * and HostGLSurfaceView$TextureSurface).
 */
package com.evdator.videoAssist.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import com.android.grafika.gles.EglCore;
import com.android.grafika.gles.OffscreenSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowNativeSurface;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Static;

import java.lang.ref.WeakReference;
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
    private boolean busy;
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
            while (busy && thread != Thread.currentThread()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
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
                    busy = true;
                }
                if (event != null) {
                    event.run();
                    idle();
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
                idle();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            idle();
            eglCore.release();
        }
    }

    /** The render thread has ended its frame or event: a waiting onPause may return. */
    private synchronized void idle() {
        busy = false;
        notifyAll();
    }

    @ForType(GLSurfaceView.class)
    interface GLSurfaceViewReflector {
        @Direct
        void onDetachedFromWindow();
    }

    /**
     * Native graphics: a Surface made on a SurfaceTexture (which has no native buffer queue here)
     * lends a canvas and, when it is posted, tells the texture's OnFrameAvailableListener. Other
     * surfaces, and legacy graphics (Robolectric's ShadowSurface), are left as they are.
     */
    @Implements(value = Surface.class, shadowPicker = TextureSurface.Picker.class, isInAndroidSdk = false,
            callNativeMethodsByDefault = true)
    public static class TextureSurface extends ShadowNativeSurface {
        @RealObject private Surface surface;
        private SurfaceTexture texture;
        private Canvas locked;

        @Implementation
        protected void __constructor__(SurfaceTexture texture) {
            this.texture = texture;
            Shadow.invokeConstructor(Surface.class, surface, ClassParameter.from(SurfaceTexture.class, texture));
        }

        @Implementation
        protected Canvas lockCanvas(Rect dirty) {
            if (texture == null) {
                return reflector(SurfaceReflector.class, surface).lockCanvas(dirty);
            }
            if (locked != null) {
                throw new IllegalArgumentException("Surface was already locked");
            }
            locked = new Canvas();
            return locked;
        }

        @Implementation
        protected void unlockCanvasAndPost(Canvas canvas) {
            if (texture == null) {
                reflector(SurfaceReflector.class, surface).unlockCanvasAndPost(canvas);
                return;
            }
            if (canvas != locked) {
                throw new IllegalArgumentException("canvas was not locked on this surface");
            }
            locked = null;
            reflector(SurfaceTextureReflector.class).postEventFromNative(new WeakReference<>(texture));
        }

        public static class Picker extends GraphicsShadowPicker<Object> {
            public Picker() {
                super(ShadowSurface.class, TextureSurface.class);
            }
        }
    }

    @ForType(Surface.class)
    interface SurfaceReflector {
        @Direct
        Canvas lockCanvas(Rect dirty);

        @Direct
        void unlockCanvasAndPost(Canvas canvas);
    }

    @ForType(SurfaceTexture.class)
    interface SurfaceTextureReflector {
        @Static
        void postEventFromNative(WeakReference<SurfaceTexture> texture);
    }
}
