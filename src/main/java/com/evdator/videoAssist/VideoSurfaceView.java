/*
 * Turns touches on a video mixing overlay into control messages on a Guava EventBus, and keeps the
 * displayed clock and level information in step with the renderer. The constructor fixes layout,
 * paths and the prelisten mode from preferences and sets up an OpenGL ES 2.0 surface. init must
 * run first: it stores the bus, cache and NSD helper, creates the GLVideoRenderer once, starts a
 * polling loop on the UI thread that posts durations, positions, alpha and record time and redraws
 * the graticule, and installs the touch handler. The touch handler and the polling loop share
 * faderId, the prelisten flags and the recording flag. rxMessage, once this view is registered on
 * the bus, updates the recording flag from RECORD messages posted by other modules.
 */
package com.evdator.videoAssist;

import android.app.Activity;
import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import org.apache.commons.io.FilenameUtils;

import uk.co.senab.bitmapcache.BitmapLruCache;

/**
 * A GLSurfaceView whose drawing is done by GLVideoRenderer. This class only configures the
 * surface, polls the renderer's textures and maps touch points to the button rectangles that the
 * renderer's graticule texture exposes.
 */
public class VideoSurfaceView extends GLSurfaceView {

    private static final boolean VERBOSE = false;

    private static final String TAG = VideoSurfaceView.class.getSimpleName();

    private EventBus eventBus;
    private BitmapLruCache cache;
    private NsdHelper nsdHelper;
    private final Context context;
    private final String videoPath;
    private final String graphicPath;
    private String mp1Filename;
    private String mp2Filename;
    /**
     * Last graphic chosen in the CG open dialog. It is always a base name, because openInCg1 does
     * no stream handling.
     */
    private String cg1Filename;
    private GLVideoRenderer renderer;
    /**
     * Layout code read once from Preferences. It decides which of the four per-source flag sets in
     * the touch handler can be true: TABLET, PHONE or REMOTE_SERVER.
     */
    private final int layout;
    /**
     * When false, switching one source's prelisten on posts MONITOR 0 for the other three sources
     * and clears their flags, so at most one prelisten is on at a time.
     */
    private boolean multiplePrelisten = false;
    /**
     * Prelisten toggles for camera, MP1, MP2 and AUX1. Only this view's touch handler flips them,
     * so they are not updated if another module changes a monitor level.
     */
    private boolean camPrelisten = false;
    private boolean mp1Prelisten = false;
    private boolean mp2Prelisten = false;
    private boolean aux1Prelisten = false;
    /**
     * Fader grabbed by the last ACTION_DOWN: Msg.MIC, Msg.MP1 or Msg.MP2, or -1 for none.
     * ACTION_MOVE reads it to pick the level to post, and the polling loop polls every 100 ms
     * while it is set and every 500 ms otherwise.
     */
    private int faderId = -1;
    /**
     * Whether a recording is running, as far as this view knows. The record button flips it, and
     * rxMessage overwrites it from RECORD START or STOP messages.
     */
    private boolean recording = false;

    /**
     * Each preference is read through a new Preferences instance. The layout and paths are final,
     * so later preference changes only take effect in a new view.
     */
    public VideoSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.layout = new Preferences(context).layout();
        this.videoPath = new Preferences(context).videoPath();
        this.graphicPath = new Preferences(context).graphicsPath();

        this.multiplePrelisten = new Preferences(context).multiplePrelisten();

        // GLSurfaceView needs the client version and config chooser set before setRenderer, which
        // happens later in init. Moving these calls after init would break surface creation.
        setEGLContextClientVersion(2);
        // Asks for 8 bits each of red, green, blue and alpha, with no depth buffer and no stencil
        // buffer.
        setEGLConfigChooser(8, 8, 8, 8, 0, 0);
        // Keeps the EGL context, and so the renderer's GL textures, across pause where the device
        // allows it. A device may still lose the context.
        setPreserveEGLContextOnPause(true);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        super.surfaceChanged(holder, format, w, h);
    }

    /**
     * These lifecycle overrides only delegate to GLSurfaceView. The hosting activity still has to
     * forward its own onPause and onResume here so the GL thread pauses and resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        super.surfaceCreated(holder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        super.surfaceDestroyed(holder);
    }

    /**
     * Must be called once before the view is used, because the touch listener and the polling loop
     * only exist after it runs. videoFiles is only used if no renderer exists yet. A second call
     * keeps the first renderer but posts another MIC PLAY, starts a second polling loop and
     * replaces the touch listener.
     */
    public void init(final EventBus eventBus, BitmapLruCache cache, NsdHelper nsdHelper, Files videoFiles) {
        this.eventBus = eventBus;
        this.cache = cache;
        this.nsdHelper = nsdHelper;

        // GLSurfaceView throws if setRenderer is called twice, so the renderer is only created
        // when none exists.
        if (renderer == null) {
            renderer = new GLVideoRenderer(context,videoFiles, this, eventBus);
            setRenderer(renderer);
        }

        // Half a second after init, asks the bus to start microphone playback. Inside this
        // anonymous Runnable, getClass() is the Runnable's own class, so the module name sent is
        // that inner class name rather than VideoSurfaceView.
        postDelayed(new Runnable() {
            public void run() {
                eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.PLAY));
            }
        }, 500);

        // Self-rescheduling poll on the UI thread. Every tick it republishes renderer state so
        // other modules' clocks and meters follow the textures. Nothing is posted, not even the
        // record time, until the graticule texture exists and its source is open.
        postDelayed(new Runnable() {
            public void run() {

                if (renderer != null) {
                    // don't draw the video view if the textures haven't been set up yet
                    if (renderer.graticuleTexture != null && renderer.graticuleTexture.isSourceOpen()) {

                        // intial sync of the clock information
                        if (renderer.clip1Texture != null) {
                            // sync clip 1 duration
                            eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.DURATION, renderer.clip1Texture.getDuration()));
                        }
                        // Durations are posted for both clips before either position is sent, so a
                        // receiver gets each clip's length before its current time within the same
                        // tick.
                        if (renderer.clip2Texture != null) {
                            // sync clip 2 duration
                            eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.DURATION, renderer.clip2Texture.getDuration()));
                        }

                        if (renderer.clip1Texture != null) {
                            // sync clip 1 runtime
                            eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.POSITION, renderer.clip1Texture.getPosition()));
                        }
                        if (renderer.clip2Texture != null) {
                            // sync clip 2 runtime
                            eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.POSITION, renderer.clip2Texture.getPosition()));
                        }

                        // The three CG messages use the same null check separately. All three are
                        // sent together when the CG texture exists, and none are sent when it does
                        // not.
                        if (renderer.cgTexture != null) {
                            // sync cg duration
                            eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.DURATION, renderer.cgTexture.duration()));
                        }
                        if (renderer.cgTexture != null) {
                            // sync cg runtime
                            eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.POSITION, renderer.cgTexture.position()));
                        }

                        if (renderer.cgTexture != null) {
                            // sync dsk alpha
                            eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.ALPHA, renderer.dskAlpha()));
                        }

                        // sync the recorder runtime
                        eventBus.post(new Msg(getClass().getName(), Msg.RECORD, Msg.POSITION, renderer.currentRecordTimeMs()));

                        // The graticule is redrawn at the polling rate: twice a second normally,
                        // and ten times a second while a fader is held.
                        renderer.graticuleTexture.draw();
                    }
                }

                // Rescheduling happens outside the null checks, so the loop never stops once
                // started. For example, with faderId at Msg.MP1 the next tick comes after 100 ms;
                // after faderId returns to -1 it comes after 500 ms.
                postDelayed(this, faderId == -1 ? 500 : 100);
            }
        }, 500);

        // The listener returns true for every event, so this view consumes all touches. A later
        // ACTION_MOVE or ACTION_UP in the same gesture is therefore delivered here.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // For each source, flag 1 is the tablet layout, flag 2 is the phone layout
                // previewing that source alone, flag 3 is the phone layout in multiview, and flag
                // 4 is the remote server layout. The flag without a number tells whether the
                // texture is open. In multiview only the prelisten, take and CG super buttons
                // respond, because the other buttons test flags 1, 2 and 4 only.
                boolean camera1Rect1 = renderer.cameraTexture != null && (layout == Preferences.TABLET);
                boolean camera1Rect2 = renderer.cameraTexture != null && (layout == Preferences.PHONE) && (renderer.previewSource == Msg.CAM);
                boolean camera1Rect3 = renderer.cameraTexture != null && (layout == Preferences.PHONE) && (renderer.previewSource == Msg.MULTIVIEW);
                boolean camera1Rect4 = renderer.cameraTexture != null && (layout == Preferences.REMOTE_SERVER);
                boolean camera1Rect = renderer.cameraTexture != null && renderer.cameraTexture.isOpen();
                boolean clip1Rect1 = renderer.clip1Texture != null && (layout == Preferences.TABLET);
                boolean clip1Rect2 = renderer.clip1Texture != null && (layout == Preferences.PHONE) && (renderer.previewSource == Msg.MP1);
                boolean clip1Rect3 = renderer.clip1Texture != null && (layout == Preferences.PHONE) && (renderer.previewSource == Msg.MULTIVIEW);
                boolean clip1Rect4 = renderer.clip1Texture != null && (layout == Preferences.REMOTE_SERVER);
                boolean clip1Rect = renderer.clip1Texture != null && renderer.clip1Texture.isOpen();
                boolean clip2Rect1 = renderer.clip2Texture != null && (layout == Preferences.TABLET);
                boolean clip2Rect2 = renderer.clip2Texture != null && (layout == Preferences.PHONE) && (renderer.previewSource == Msg.MP2);
                boolean clip2Rect3 = renderer.clip2Texture != null && (layout == Preferences.PHONE) && (renderer.previewSource == Msg.MULTIVIEW);
                boolean clip2Rect4 = renderer.clip2Texture != null && (layout == Preferences.REMOTE_SERVER);
                boolean clip2Rect = renderer.clip2Texture != null && renderer.clip2Texture.isOpen();
                boolean cgRect1 = renderer.cgTexture != null && (layout == Preferences.TABLET);
                boolean cgRect2 = renderer.cgTexture != null && (layout == Preferences.PHONE) && (renderer.previewSource == Msg.CG);
                boolean cgRect3 = renderer.cgTexture != null && ((layout == Preferences.PHONE) && (renderer.previewSource == Msg.MULTIVIEW));
                boolean cgRect4 = renderer.cgTexture != null && (layout == Preferences.REMOTE_SERVER);
                boolean cgRect = renderer.cgTexture != null && renderer.cgTexture.isOpen();

                // Each set of take options is null when its texture is absent. The take branches
                // below check the options of the other sources for null before reading their audio
                // settings.
                TakeOptions camTakeOptions = renderer.cameraTexture != null ? renderer.cameraTexture.getTakeOptions() : null;
                TakeOptions mp1TakeOptions = renderer.clip1Texture != null ? renderer.clip1Texture.getTakeOptions() : null;
                TakeOptions mp2TakeOptions = renderer.clip2Texture != null ? renderer.clip2Texture.getTakeOptions() : null;
                TakeOptions cgTakeOptions = renderer.cgTexture != null ? renderer.cgTexture.getTakeOptions() : null;

                float x = event.getX();
                float y = event.getY();

                // Without the graticule there are no button rectangles to test against, so the
                // touch is swallowed.
                if (renderer != null && renderer.graticuleTexture == null) {
                    // graticule missing so don't do anything
                    return true;
                }

                // Only a fader grabbed on ACTION_DOWN reacts to moves. The level is computed from
                // y alone against that fader's rectangle, so dragging sideways out of the
                // rectangle still changes the level.
                if (event.getAction() == MotionEvent.ACTION_MOVE) {

                    switch (faderId) {
                        case Msg.MIC:
                            // For example, a drag that started on the camera level rectangle keeps
                            // posting MIC LEVEL with the value faderToLevel derives from the
                            // finger's current y, on every move event.
                            eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.LEVEL, renderer.graticuleTexture.faderToLevel(renderer.graticuleTexture.cam1AudioLevelRect, y)));
                            break;
                        case Msg.MP1:
                            eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.LEVEL, renderer.graticuleTexture.faderToLevel(renderer.graticuleTexture.mp1AudioLevelRect, y)));
                            break;
                        case Msg.MP2:
                            eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.LEVEL, renderer.graticuleTexture.faderToLevel(renderer.graticuleTexture.mp2AudioLevelRect, y)));
                            break;
                    }

                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

                    // Cleared on each new press, so a fader is only held if this press lands on a
                    // level rectangle. The reset only happens on ACTION_DOWN, so after the finger
                    // lifts, the fast 100 ms polling continues until the next press.
                    faderId = -1;

                    // Source areas are tested in the order camera, MP1, MP2, CG, and the first
                    // outer rectangle containing the point wins. Within an area, the else-if chain
                    // fires only the first button that matches, so the order of the tests matters
                    // where button rectangles overlap.
                    if ((camera1Rect1 || camera1Rect2 || camera1Rect3 || camera1Rect4) && renderer.graticuleTexture.getCam1Rect().contains(x, y)) {
                        if ((camera1Rect1 || camera1Rect2 || camera1Rect4) && renderer.graticuleTexture.cam1CloseRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.CAM, Msg.CLOSE));
                        } else if ((camera1Rect1 || camera1Rect2 || camera1Rect4) && renderer.graticuleTexture.cam1FrontOpenRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.FRONT_CAM, Msg.OPEN));
                        } else if ((camera1Rect1 || camera1Rect2 || camera1Rect4) && renderer.graticuleTexture.cam1BackOpenRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.BACK_CAM, Msg.OPEN));
                        } else if (renderer.graticuleTexture.cam1PrelistenRect.contains(x, y)) {
                            if (eventBus != null) {
                                camPrelisten = !camPrelisten;
                                // Switching on sends MONITOR 100 for this source. For example,
                                // with MP1 prelisten on and multiplePrelisten false, a tap here
                                // posts MIC 100 and then MP1, MP2 and AUX1 at 0. Switching off
                                // only zeroes this source.
                                if (camPrelisten) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.MONITOR, 100L));
                                    if (!multiplePrelisten) {
                                        eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.MONITOR, 0L));
                                        mp1Prelisten = false;
                                        eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.MONITOR, 0L));
                                        mp2Prelisten = false;
                                        eventBus.post(new Msg(getClass().getName(), Msg.AUX1, Msg.MONITOR, 0L));
                                        aux1Prelisten = false;
                                    }
                                } else {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.MONITOR, 0L));
                                }
                            }
                        } else if ((camera1Rect1 || camera1Rect2 || camera1Rect3 || camera1Rect4) && camera1Rect && renderer.graticuleTexture.getCam1TakeRect().contains(x, y)) {
                            // For take audio, an option value of 2 leaves this source's level
                            // untouched. A value of 1 on another source keeps that source's level
                            // instead of zeroing it.
                            if (camTakeOptions.getAudioOptions() != 2) {
                                // fade up the cam1 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.LEVEL, camTakeOptions.getAudioLevel()));
                            }
                            if (mp1TakeOptions != null && mp1TakeOptions.getAudioOptions() != 1) {
                                // turn off the mp1 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.LEVEL, 0L));
                            }
                            if (mp2TakeOptions != null && mp2TakeOptions.getAudioOptions() != 1) {
                                // turn off the mp2 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.LEVEL, 0L));
                            }
                            // For take video, an option value of 2 skips the take, a value of 1
                            // sends TAKE with the argument 6, and any other value sends a plain
                            // TAKE.
                            if (camTakeOptions.getVideoOptions() != 2) {
                                if (camTakeOptions.getVideoOptions() == 1) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.CAM, Msg.TAKE, 6L));
                                } else {
                                    eventBus.post(new Msg(getClass().getName(), Msg.CAM, Msg.TAKE));
                                }
                            }
                        } else if ((camera1Rect1 || camera1Rect2 || camera1Rect4) && camera1Rect && renderer.graticuleTexture.cam1OptionsRect.contains(x, y)) {
                            renderer.cameraTexture.cameraOptionsDialog();
                        } else if ((camera1Rect1 || camera1Rect2 || camera1Rect4) && camera1Rect && renderer.graticuleTexture.cam1TakeOptionsRect.contains(x, y)) {
                            renderer.cameraTexture.showTakeOptionsDialog();
                        } else if ((camera1Rect1 || camera1Rect2 || camera1Rect4) && renderer.graticuleTexture.cam1AudioLevelRect.contains(x, y)) {
                            // Grabs the camera fader. Levels are then posted only by the
                            // ACTION_MOVE events that follow, not by this press.
                            faderId = Msg.MIC;
                        }

                    } else if ((clip1Rect1 || clip1Rect2 || clip1Rect3 || clip1Rect4) && renderer.graticuleTexture.getMp1Rect().contains(x, y)) {
                        if ((clip1Rect1 || clip1Rect2 || clip1Rect4) && renderer.graticuleTexture.mp1OpenRect.contains(x, y)) {
                            openInMediaPlayer1();
                        } else if (renderer.graticuleTexture.mp1PrelistenRect.contains(x, y)) {
                            if (eventBus != null) {
                                mp1Prelisten = !mp1Prelisten;
                                if (mp1Prelisten) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.MONITOR, 100L));
                                    if (!multiplePrelisten) {
                                        eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.MONITOR, 0L));
                                        camPrelisten = false;
                                        eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.MONITOR, 0L));
                                        mp2Prelisten = false;
                                        eventBus.post(new Msg(getClass().getName(), Msg.AUX1, Msg.MONITOR, 0L));
                                        aux1Prelisten = false;
                                    }
                                } else {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.MONITOR, 0L));
                                }
                            }
                        } else if ((clip1Rect1 || clip1Rect2 || clip1Rect4) && renderer.graticuleTexture.mp1PlayRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.PLAY));
                        } else if ((clip1Rect1 || clip1Rect2 || clip1Rect4) && renderer.graticuleTexture.mp1CloseRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.CLOSE));
                        } else if ((clip1Rect1 || clip1Rect2 || clip1Rect4) && clip1Rect && renderer.graticuleTexture.mp1OptionsRect.contains(x, y)) {
                            renderer.clip1Texture.showPlayerOptionDialog();
                        } else if ((clip1Rect1 || clip1Rect2 || clip1Rect3 || clip1Rect4) && clip1Rect && renderer.graticuleTexture.getMp1TakeRect().contains(x, y)) {
                            // Starts MP1 playback before the levels and the take are switched.
                            // This PLAY is sent even when the take options suppress the video
                            // take.
                            eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.PLAY));
                            if (camTakeOptions != null && camTakeOptions.getAudioOptions() != 1) {
                                // turn off the cam1 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.LEVEL, 0L));
                            }
                            if (mp1TakeOptions != null && mp1TakeOptions.getAudioOptions() != 2) {
                                // fade up the mp1 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.LEVEL, mp1TakeOptions.getAudioLevel()));
                            }
                            if (mp2TakeOptions != null && mp2TakeOptions.getAudioOptions() != 1) {
                                // turn off the mp2 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.LEVEL, 0L));
                            }
                            // An audio-only clip never sends a video take, but its audio levels
                            // are still switched above.
                            if (!renderer.clip1Texture.audioOnly() && mp1TakeOptions != null && mp1TakeOptions.getVideoOptions() != 2) {
                                if (mp1TakeOptions.getVideoOptions() == 1) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.TAKE, 6L));
                                } else {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.TAKE));
                                }
                            }
                        } else if ((clip1Rect1 || clip1Rect2 || clip1Rect4) && clip1Rect && renderer.graticuleTexture.mp1TakeOptionsRect.contains(x, y)) {
                            renderer.clip1Texture.showTakeOptionsDialog();
                        } else if ((clip1Rect1 || clip1Rect2 || clip1Rect4) && renderer.graticuleTexture.mp1AudioLevelRect.contains(x, y)) {
                            faderId = Msg.MP1;
                        }

                    } else if ((clip2Rect1 || clip2Rect2 || clip2Rect3 || clip2Rect4) && renderer.graticuleTexture.getMp2Rect().contains(x, y)) {
                        // Mirrors the MP1 area for player 2, with MP2 as the source that is raised
                        // and MP1 among the sources that are zeroed.
                        if ((clip2Rect1 || clip2Rect2 || clip2Rect4) && renderer.graticuleTexture.mp2OpenRect.contains(x, y)) {
                            openInMediaPlayer2();
                        } else if (renderer.graticuleTexture.mp2PrelistenRect.contains(x, y)) {
                            if (eventBus != null) {
                                mp2Prelisten = !mp2Prelisten;
                                if (mp2Prelisten) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.MONITOR, 100L));
                                    if (!multiplePrelisten) {
                                        eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.MONITOR, 0L));
                                        camPrelisten = false;
                                        eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.MONITOR, 0L));
                                        mp1Prelisten = false;
                                        eventBus.post(new Msg(getClass().getName(), Msg.AUX1, Msg.MONITOR, 0L));
                                        aux1Prelisten = false;
                                    }
                                } else {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.MONITOR, 0L));
                                }
                            }
                        } else if ((clip2Rect1 || clip2Rect2 || clip2Rect4) && renderer.graticuleTexture.mp2PlayRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.PLAY));
                        } else if ((clip2Rect1 || clip2Rect2 || clip2Rect4) && renderer.graticuleTexture.mp2CloseRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.CLOSE));
                        } else if ((clip2Rect1 || clip2Rect2 || clip2Rect4) && clip2Rect && renderer.graticuleTexture.mp2OptionsRect.contains(x, y)) {
                            renderer.clip2Texture.showPlayerOptionDialog();
                        } else if ((clip2Rect1 || clip2Rect2 || clip2Rect3 || clip2Rect4) && clip2Rect && renderer.graticuleTexture.getMp2TakeRect().contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.PLAY));
                            if (camTakeOptions != null && camTakeOptions.getAudioOptions() != 1) {
                                // turn off the cam1 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.LEVEL, 0L));
                            }
                            if (mp1TakeOptions != null && mp1TakeOptions.getAudioOptions() != 1) {
                                // turn off the mp1 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.LEVEL, 0L));
                            }
                            if (mp2TakeOptions != null && mp2TakeOptions.getAudioOptions() != 2) {
                                // fade up the mp2 audio
                                eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.LEVEL, mp2TakeOptions.getAudioLevel()));
                            }
                            if (!renderer.clip2Texture.audioOnly() && mp2TakeOptions != null && mp2TakeOptions.getVideoOptions() != 2) {
                                if (mp2TakeOptions.getVideoOptions() == 1) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.TAKE, 6L));
                                } else {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.TAKE));
                                }
                            }
                        } else if ((clip2Rect1 || clip2Rect2 || clip2Rect4) && clip2Rect && renderer.graticuleTexture.mp2TakeOptionsRect.contains(x, y)) {
                            renderer.clip2Texture.showTakeOptionsDialog();
                        } else if ((clip2Rect1 || clip2Rect2 || clip2Rect4) && renderer.graticuleTexture.mp2AudioLevelRect.contains(x, y)) {
                            faderId = Msg.MP2;
                        }

                    } else if ((cgRect1 || cgRect2 || cgRect3 || cgRect4) && renderer.graticuleTexture.getCg1Rect().contains(x, y)) {
                        // The CG area sends no audio messages. Super and take both use the same
                        // video-option mapping as the other sources, but super sends KEY and,
                        // unlike take, does not require the CG texture to be open.
                        if ((cgRect1 || cgRect2 || cgRect4) && renderer.graticuleTexture.cg1OpenRect.contains(x, y)) {
                            openInCg1();
                        } else if ((cgRect1 || cgRect2 || cgRect4) && renderer.graticuleTexture.cg1CloseRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.CLOSE));
                        } else if ((cgRect1 || cgRect2 || cgRect3 || cgRect4) && renderer.graticuleTexture.getCg1SuperRect().contains(x, y)) {
                            if (cgTakeOptions != null && cgTakeOptions.getVideoOptions() != 2) {
                                if (cgTakeOptions.getVideoOptions() == 1) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.KEY, 6L));
                                } else {
                                    eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.KEY));
                                }
                            }
                        } else if ((cgRect1 || cgRect2 || cgRect4) && renderer.graticuleTexture.cg1NextRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.NEXT));
                        } else if ((cgRect1 || cgRect2 || cgRect4) && renderer.graticuleTexture.cg1PrevRect.contains(x, y)) {
                            eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.PREV));
                        } else if ((cgRect1 || cgRect2 || cgRect3 || cgRect4) && cgRect && renderer.graticuleTexture.getCg1TakeRect().contains(x, y)) {
                            if (cgTakeOptions != null && cgTakeOptions.getVideoOptions() != 2) {
                                if (cgTakeOptions.getVideoOptions() == 1) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.TAKE, 6L));
                                } else {
                                    eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.TAKE));
                                }
                            }
                        } else if ((cgRect1 || cgRect2 || cgRect4) && cgRect && renderer.graticuleTexture.cg1TakeOptionsRect.contains(x, y)) {
                            renderer.cgTexture.showTakeOptionsDialog();
                        }
                    }

                } else if (renderer.graticuleTexture.getPgmRect().contains(x, y)) {
                    // the program buttons react on touch actions other than down and move
                    if (renderer.graticuleTexture.pgmRecRect.contains(x, y)) {
                        if (eventBus != null) {
                            // The local flag decides which command is sent. If another module
                            // changes the recording state without rxMessage receiving it, the next
                            // tap sends the same command again.
                            recording = !recording;
                            if (recording) {
                                eventBus.post(new Msg(getClass().getName(), Msg.RECORD, Msg.START));
                            } else {
                                eventBus.post(new Msg(getClass().getName(), Msg.RECORD, Msg.STOP));
                                // make sure aux1 isn't switched to prelisten
                                aux1Prelisten = false;
                                eventBus.post(new Msg(getClass().getName(), Msg.AUX1, Msg.MONITOR, 0L));
                            }
                        }
                    } else if (renderer.graticuleTexture.pgmSnapRect.contains(x, y)) {
                        if (eventBus != null) {
                            eventBus.post(new Msg(getClass().getName(), Msg.PGM, Msg.GRAB));
                            // The cast requires this view to be inflated with an Activity as its
                            // context. Any other context throws ClassCastException when the
                            // snapshot button is tapped.
                            UiThread.snackbar((Activity)context, "Program snapshot");
                        }
                    } else if (renderer.graticuleTexture.aux1PreListenRect.contains(x, y)) {
                        if (eventBus != null) {
                            aux1Prelisten = !aux1Prelisten;
                            // Unlike the other prelisten toggles, switching AUX1 on first posts
                            // AUX1 OPEN before MONITOR 100.
                            if (aux1Prelisten) {
                                eventBus.post(new Msg(getClass().getName(), Msg.AUX1, Msg.OPEN));
                                eventBus.post(new Msg(getClass().getName(), Msg.AUX1, Msg.MONITOR, 100L));
                                if (!multiplePrelisten) {
                                    eventBus.post(new Msg(getClass().getName(), Msg.MIC, Msg.MONITOR, 0L));
                                    camPrelisten = false;
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.MONITOR, 0L));
                                    mp1Prelisten = false;
                                    eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.MONITOR, 0L));
                                    mp2Prelisten = false;
                                }
                            } else {
                                eventBus.post(new Msg(getClass().getName(), Msg.AUX1, Msg.MONITOR, 0L));
                            }
                        }
                    }
                }

                return true;
            }
        });
    }

    /**
     * Delegates to the renderer created by init, so init must have run before this is called.
     */
    public void destroy() {
        renderer.destroy();
    }

    /**
     * Lets the user pick a file, or a stream through the NSD helper, for media player 1, filtered
     * to the supported video types. The choice is only applied in the callback, after the dialog
     * returns a selection.
     */
    private void openInMediaPlayer1() {
        OpenDialog dialog = new OpenDialog(context, nsdHelper, cache, Utils.getSupportedVideoFiles(), new OpenDialog.SelectedCallback() {
            public void onSelect(String selected) {
                // The scheme tests ignore case. A file path is reduced to its base name, so
                // "/sdcard/video/clip.mp4" becomes "clip" and player 1 receives no directory or
                // extension.
                if (selected.toLowerCase().contains("juice://")) {
                    // the user has picked a juice stream
                    mp1Filename = selected;
                } else if (selected.toLowerCase().contains("rtsp://")) {
                    // the user has picked an rtsp stream
                    mp1Filename = selected;
                } else {
                    mp1Filename = FilenameUtils.getBaseName(selected);
                }
                eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.OPEN, mp1Filename));

                if (mp1Filename.contains("rtsp://")) {
                    eventBus.post(new Msg(getClass().getName(), Msg.MP1, Msg.PLAY));
                }
            }
        });

        // default to the last opened path/filename
        if (Utils.exists(mp1Filename)) {
            dialog.Default_File_Name = FilenameUtils.getName(mp1Filename);
            dialog.chooseFile(FilenameUtils.getFullPath(mp1Filename));
        } else {
            dialog.Default_File_Name = mp1Filename;
            dialog.chooseFile(videoPath);
        }
    }


    /**
     * Same flow as openInMediaPlayer1, but it stores the choice in mp2Filename and posts to MP2.
     */
    private void openInMediaPlayer2() {
        OpenDialog dialog = new OpenDialog(context, nsdHelper, cache, Utils.getSupportedVideoFiles(), new OpenDialog.SelectedCallback() {
            public void onSelect(String selected) {
                if (selected.toLowerCase().contains("juice://")) {
                    // the user has picked a juice stream
                    mp2Filename = selected;
                } else if (selected.toLowerCase().contains("rtsp://")) {
                    // the user has picked an rtsp stream
                    mp2Filename = selected;
                } else {
                    mp2Filename = FilenameUtils.getBaseName(selected);
                }
                eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.OPEN, mp2Filename));

                if (mp2Filename.contains("rtsp://")) {
                    eventBus.post(new Msg(getClass().getName(), Msg.MP2, Msg.PLAY));
                }
            }
        });

        // default to the last opened path/filename
        if (Utils.exists(mp2Filename)) {
            dialog.Default_File_Name = FilenameUtils.getName(mp2Filename);
            dialog.chooseFile(FilenameUtils.getFullPath(mp2Filename));
        } else {
            dialog.Default_File_Name = mp2Filename;
            dialog.chooseFile(videoPath);
        }
    }

    /**
     * Picks a graphic for the CG source from graphicPath, filtered to the supported graphic types.
     * No NSD helper is passed, and the choice is always reduced to its base name.
     */
    private void openInCg1() {
        OpenDialog dialog = new OpenDialog(context, null, cache, Utils.getSupportedGraphicFiles(), new OpenDialog.SelectedCallback() {
            public void onSelect(String selected) {
                cg1Filename = FilenameUtils.getBaseName(selected);
                eventBus.post(new Msg(getClass().getName(), Msg.CG, Msg.OPEN, cg1Filename));
            }
        });

        // default to the last opened path/filename
        if (Utils.exists(cg1Filename)) {
            dialog.Default_File_Name = FilenameUtils.getName(cg1Filename);
            dialog.chooseFile(FilenameUtils.getFullPath(cg1Filename));
        } else {
            dialog.Default_File_Name = cg1Filename;
            dialog.chooseFile(graphicPath);
        }
    }

    @Subscribe
    public void rxMessage(Msg msg) {
        // Only messages whose module equals this class's name are skipped. Posts from the
        // anonymous listeners and runnables above carry their inner class names. If the bus
        // delivers those here, a RECORD START or STOP from the record button sets recording to the
        // value it was just toggled to.
        if (msg.module() != null && msg.module().equals(getClass().getName())) {
            // ignore our own messages
            return;
        }

        // Only RECORD START and STOP change any state here; every other device and item is
        // ignored. For example, a RECORD STOP from another module while recording is true sets it
        // to false, so the next tap on the record button sends START.
        switch (msg.device()) {
            case Msg.RECORD:
                switch (msg.item()) {
                    case Msg.START:
                        recording = true;
                        break;
                    case Msg.STOP:
                        recording = false;
                        break;
                }
                break;
        }
    }

}
