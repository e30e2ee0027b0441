/*
 * Drives a device camera through the legacy android.hardware.Camera API and streams its preview
 * into the OES texture held by the superclass, so the GL view can draw it. Commands arrive as Msg
 * events on a Guava EventBus. onMessage filters them by device, queues them in a synchronized list
 * and posts a runnable to a private HandlerThread, which handles at most one command per pass and
 * reposts itself after 50 ms while commands remain. Opening picks a camera by facing, sets preview
 * size and frame rate, and reports zoom, exposure-lock and white-balance-lock state on the bus; it
 * then creates the surface texture on the GL thread and attaches it on the background thread, and
 * only then does isOpen become true, so queued setting messages wait until that point. A dialog
 * changes the locks and zoom directly, and take options can be saved to and restored from default
 * shared preferences.
 */
package com.evdator.videoAssist;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.common.eventbus.EventBus;
import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Uses the superclass fields ready, textureUpdated and surfaceTexture and its
 * createSurfaceTexture/releaseSurfaceTexture methods; both of those methods are only run through
 * glview.queueEvent, so they execute on the GL thread.
 */
public class DeviceCameraPlane1 extends OESTexture {

    private final static String TAG = "DeviceCameraPlane1";
    private static final boolean   VERBOSE = false;
    /**
     * After each handled command the queue pass waits this long before reposting, so commands run
     * at most once per 50 ms.
     */
    private final int COMMAND_PROCESSING_INTERVAL_MS = 50                           ;// 'time' between messaging command processing
    private final Context context;
    private final VideoSurfaceView glview;
    private final EventBus eventBus;
    private final int width;
    private final int height;
    /**
     * Camera fps ranges are scaled by 1000, so this is 30 fps; only a fixed range of exactly
     * [30000, 30000] is ever selected.
     */
    private final int preferedFps = 30000 ;
    private final boolean useDefaultPreviewSize = false ;
    /**
     * Synchronized because onMessage adds on the thread the bus delivers on, while the background
     * handler reads and removes; arrival order is kept and gives command order.
     */
    private final List<Msg> messages = Collections.synchronizedList(new ArrayList<>());
    private final Preferences   preferences     ;
    private final TakeOptions takeOptions       ;
    private Camera camera = null                ;
    /**
     * -1 while no camera is open, otherwise the CAMERA_FACING_* value it was opened with; close
     * resets it.
     */
    private int facing = -1                     ;
    /**
     * zoomPosition and zoomMaximum are Camera zoom indexes, -1 when zoom is unsupported; the two
     * lock fields below are 1 locked, 0 unlocked, -1 unsupported.
     */
    private int zoomPosition = -1               ;
    private int zoomMaximum = -1                ;
    private int autoExposureLock = -1           ;
    private int autoWhiteBalanceLock = -1       ;
    /**
     * Set true only after the preview texture is attached on the background thread, not when
     * Camera.open returns.
     */
    private boolean isOpen = false              ;
    private HandlerThread   backgroundThread    ;
    private Handler         backgroundHandler   ;

    /**
     * The background thread and handler are created before eventBus.register, because onMessage
     * posts to backgroundHandler as soon as the first message is delivered.
     */
    public DeviceCameraPlane1(Context context, final VideoSurfaceView glview, final EventBus eventBus, int width, int height) {
        this.context    = context   ;
        this.glview     = glview    ;           // needed for SurfaceTexture access
        this.eventBus   = eventBus  ;
        this.width      = width     ;
        this.height     = height    ;
        backgroundThread = new HandlerThread("DeviceCameraThread")   ;
        backgroundThread.start()                                     ; 
        backgroundHandler = new Handler(backgroundThread.getLooper()); 
        preferences = new Preferences(context)                      ;
        takeOptions = new TakeOptions(context, eventBus, Msg.CAM)   ;
        eventBus.register(this)                                     ;
    }

    /**
     * quitSafely lets messages that are already due run before the looper ends, and join waits for
     * that. The fields are cleared only if the join was not interrupted.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely()                       ;
        try {
            backgroundThread.join()                         ;
            backgroundThread = null                         ;
            backgroundHandler = null                        ;
        } catch (InterruptedException e) {
            e.printStackTrace()                             ;
        }
    }

    /**
     * Values are written asynchronously by apply(); restoreState reads the same three keys back.
     */
    private void saveState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context) ;
        SharedPreferences.Editor editor = sp.edit()                             ;
        editor.putInt("camVideoOptions", takeOptions.getVideoOptions()          );
        editor.putInt("camAudioOptions", takeOptions.getAudioOptions()          );
        editor.putInt("camAudioLevel",   takeOptions.getAudioLevel()            );
        editor.apply()                                                          ;
    }

    /**
     * Keys not yet saved fall back to 0, 0 and an audio level of 100.
     */
    private void restoreState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context) ;
        takeOptions.setVideoOptions( sp.getInt("camVideoOptions", 0)            );
        takeOptions.setAudioOptions( sp.getInt("camAudioOptions", 0)            );
        takeOptions.setAudioLevel( sp.getInt("camAudioLevel", 100)              );
    }

    /**
     * The flags are cleared first so that queued zoom and lock messages stop being applied and
     * wait for the next open.
     */
    private void close() {
        isOpen = false                                                          ;
        ready   = false                                                         ;
        facing  = -1                                                            ;
        textureUpdated = false                                                 ;
        if (camera != null) {
            camera.stopPreview()                                                ;
            camera.release()                                                    ;
            camera = null                                                       ;
            // Posted to the GL thread because the texture belongs to the GL context; it only
            // happens when a camera was actually open.
            glview.queueEvent( new Runnable() { public void run() { releaseSurfaceTexture()       ;   } });
        }
    }

    /**
     * Leaves the bus, closes the camera, then stops the thread that processes camera messages.
     * This is meant as the final call on this object.
     */
    public void release() {
        // Unregistering first stops new messages from reaching onMessage before the handler is
        // nulled in stopBackgroundThread.
        eventBus.unregister(this)                                               ;
        close();
        stopBackgroundThread()                                                  ;
    }

    public boolean isOpen() {
        return isOpen                                                           ;
    }

    /**
     * Synchronized so open calls from different threads do not interleave. Reopening with the same
     * facing while open is a no-op; a different facing closes the current camera first.
     */
    private synchronized void open(int facing) {
        if (isOpen()) {
            if (this.facing == facing) return;
            close()                                                             ;
        }
        this.facing = facing                                                    ;
        openCamera(facing, width, height);
        // Saved take options are reapplied on every open when persistence is enabled.
        if (preferences.persistentTakeOptions()) restoreState()                 ;
    }

    /**
     * Opens the first camera whose facing matches; when none matches, Camera.open() falls back to
     * the first back-facing camera.
     */
    private void openCamera(int facing, int width, int height) {
        int numCameras = Camera.getNumberOfCameras();
        Camera.CameraInfo info = new Camera.CameraInfo()                        ;
        for (int i = 0; i < numCameras; i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                camera = Camera.open(i)                                         ;
                break;
            }
        }
        if (camera == null) {
            camera = Camera.open();
        }
        // Camera.open() returns null on a device with no back-facing camera, which ends up here.
        if (camera == null) {
            throw new RuntimeException("Unable to open camera");
        }

        // close the camera when it reports an error
        if (camera != null) camera.setErrorCallback(new Camera.ErrorCallback() {
            @Override
            public void onError(int error, Camera camera) {
                // A camera error closes and releases the device, so later zoom and lock messages
                // wait in the queue instead of touching it, and the next open starts afresh.
                close()                                                         ;
            }
        });

        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters()               ;
            List<Camera.Size> sizes = parameters.getSupportedPreviewSizes()     ;

            // debugging
            Log.i("DeviceCameraPlane1","preview sizes for camera " + facing)     ;
            for (Camera.Size s : sizes) {
            }
            int minFps = -1, maxFps = -1;
            List<int[]> fps = parameters.getSupportedPreviewFpsRange()          ;
            Log.i("DeviceCameraPlane1","frame rates for camera " + facing)       ;
            for (int[] i : fps) {
            }
            List<Integer> fmt = parameters.getSupportedPreviewFormats()         ;
            Log.i("DeviceCameraPlane1","preview formats for camera " + facing)   ;
            for (Integer i : fmt) {
            }
            // zoomMaximum later becomes the range of the zoom seek bar in cameraOptionsDialog.
            if (parameters.isZoomSupported()) {
                zoomMaximum = parameters.getMaxZoom()                           ;
            } else {
                zoomMaximum = -1                                                ;
            }
            //also perform default settings
            if (sizes != null) {
                // Keeps the size with the smallest height that is still at least the requested
                // height, among sizes for which Utils.aspectRatio returns 9. Example: requested
                // height 720 with qualifying heights 480, 720 and 1080 takes 720, because 480 is
                // too small and 1080 is not smaller. If none qualifies, height_final stays
                // MAX_VALUE and the camera's current preview size is kept.
                int width_final=-1, height_final=Integer.MAX_VALUE;
                for(Camera.Size s : sizes) {
                    if (Utils.aspectRatio(s.width,s.height) == 9) {
                        if (s.height >= height && s.height < height_final) {
                            height_final = s.height;
                            width_final = s.width;
                        }
                    }
                }
                if (height_final != Integer.MAX_VALUE) parameters.setPreviewSize(width_final, height_final);
            }
            // make framerate selection
            for (int[] range : fps) {
                minFps = range[0];
                maxFps = range[1];
                if (minFps == maxFps && minFps == preferedFps) parameters.setPreviewFpsRange(minFps,maxFps);
            }
            // Tells the camera that the preview feeds video recording.
            parameters.setRecordingHint(true);
            if (parameters.isZoomSupported()) {
                zoomPosition = parameters.getZoom()                             ;
            } else {
                zoomPosition = -1                                               ;
            }
            // These three reports let listeners sync to the fresh camera; their module is the full
            // class name, which onMessage then ignores.
            eventBus.post(new Msg(this.getClass().getName(), Msg.CAM, Msg.ZOOM, zoomPosition));
            if (parameters.isAutoExposureLockSupported()) {
                if (parameters.getAutoExposureLock()) {
                    autoExposureLock = 1                                        ;
                } else {
                    autoExposureLock = 0                                        ;
                }
            } else {
                autoExposureLock = -1                                           ;
            }
            eventBus.post(new Msg(this.getClass().getName(), Msg.CAM, Msg.AE, autoExposureLock));
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                if (parameters.getAutoWhiteBalanceLock()) {
                    autoWhiteBalanceLock = 1                                        ;
                } else {
                    autoWhiteBalanceLock = 0                                        ;
                }
            } else {
                autoWhiteBalanceLock = -1                                       ;
            }
            eventBus.post(new Msg(this.getClass().getName(), Msg.CAM, Msg.AWB, autoWhiteBalanceLock));
            // Size, frame rate and recording hint are all applied in this one call.
            camera.setParameters(parameters)                                    ;
            parameters.getPreviewSize()                                         ;
            int fpsRange[] = {0,0}                                              ;
            parameters.getPreviewFpsRange(fpsRange)                             ;
        }

        try {
            camera.setPreviewTexture(null);
            camera.startPreview()                                               ;
        } catch (Exception ex) {}

        // The texture is created on the GL thread, which owns the context, and is attached on the
        // background thread, so camera calls stay on the thread that processes commands. isOpen
        // becomes true only if the attach succeeds.
        glview.queueEvent( new Runnable() { public void run() {
            surfaceTexture = createSurfaceTexture()                             ;
            try {
                backgroundHandler.post( new Runnable() {
                    public void run() {
                        try {
                            camera.setPreviewTexture(surfaceTexture)            ;
                            isOpen = true                                       ;
                        } catch (Exception ex) {
                        }
                    }
                });
            } catch (Exception e) {

            }
        }});
    }

    /**
     * A request above getMaxZoom is ignored, but the current position is still reported. Example:
     * with max 60, a request of 75 leaves zoomPosition unchanged and posts that old value. Nothing
     * is posted while no camera is open.
     */
    private void setZoom(int zoom) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters()               ;
            if (parameters.isZoomSupported()) {
                if (zoom <= parameters.getMaxZoom()) {
                    parameters.setZoom(zoom)                                    ;
                    try {
                        camera.setParameters(parameters)                        ;
                        // Read back from the parameters, so the report carries the value the
                        // camera was given.
                        zoomPosition = parameters.getZoom()                     ;
                    } catch (Exception ex) {}
                }
            }
            eventBus.post(new Msg(TAG, Msg.CAM, Msg.ZOOM, zoomPosition));
        }
    }

    /**
     * Mode 1 locks; any other value unlocks. Unlike setZoom, a report is posted even with no
     * camera, carrying the last known value.
     */
    private void setAutoExposureLock(int mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters()               ;
            if (parameters.isAutoExposureLockSupported()) {
                parameters.setAutoExposureLock(mode == 1)                       ;
                camera.setParameters(parameters)                                ;
                autoExposureLock = (parameters.getAutoExposureLock() ? 1 : 0)   ;
            } else {
                autoExposureLock = -1                                           ;
            }
        }
        eventBus.post(new Msg(TAG, Msg.CAM, Msg.AE, autoExposureLock));
    }

    /**
     * Same rules as setAutoExposureLock: mode 1 locks, any other value unlocks, and the last known
     * value is reported even without a camera.
     */
    private void setAutoWhiteBalanceLock(int mode) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters()               ;
            if (parameters.isAutoWhiteBalanceLockSupported()) {
                parameters.setAutoWhiteBalanceLock(mode == 1)                   ;
                camera.setParameters(parameters)                                ;
                autoWhiteBalanceLock = (parameters.getAutoWhiteBalanceLock() ? 1 : 0);
            } else {
                autoWhiteBalanceLock = -1                                       ;
            }
        }
        eventBus.post(new Msg(TAG, Msg.CAM, Msg.AWB, autoWhiteBalanceLock));
    }

    /**
     * Runs on the thread the bus delivers on; all camera work is handed to the background handler.
     */
    @Subscribe
    public void onMessage(Msg msg) {
        // This class posts its own state reports on the same bus it listens to. They are dropped
        // here so that a zoom report (3, 16) does not loop back into setZoom. The check uses
        // contains() because the module is either TAG ("DeviceCameraPlane1") or the full class
        // name ("com.evdator.videoAssist.DeviceCameraPlane1"), and both hold the short name.
        if (msg.module() != null && msg.module().contains("DeviceCameraPlane1")) return;

        // only camera devices (3) and the two facing cameras (4, 5) are handled here
        switch (msg.device()) {
            case Msg.CAM:
            case Msg.FRONT_CAM:
            case Msg.BACK_CAM:
                break;
            default:
                return          ;
        }
        // Each accepted message posts one more pass, so several passes can be pending; each pass
        // handles at most one command.
        messages.add(msg)       ;
        backgroundHandler.post( new Runnable() { public void run() {
            // Every branch returns right after remove(p), so removing inside the loop never skips
            // an element. A setting waiting for the camera is passed over, and a message that
            // matches no branch is dropped.
            for (int p = 0; p < messages.size(); p++) {
                // Every pass rescans the list from the start, so the oldest runnable command is
                // handled first.
                Msg msg = messages.get(p)                                       ;

                // OPEN only acts for FRONT_CAM or BACK_CAM; an OPEN for CAM matches no branch and
                // is dropped below.
                if (msg.item() == Msg.OPEN) {
                    if (msg.device() == Msg.FRONT_CAM) {
                        open(Camera.CameraInfo.CAMERA_FACING_FRONT)             ;
                        messages.remove(p)                                      ;
                        backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS) ;
                        return                                                  ;
                    } else if (msg.device() == Msg.BACK_CAM) {
                        open(Camera.CameraInfo.CAMERA_FACING_BACK)              ;
                        messages.remove(p)                                      ;
                        backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS) ;
                        return                                                  ;
                    }
                } else if (msg.item() == Msg.CLOSE) {
                    // The front/back CLOSE report is posted before close(), because close() resets
                    // facing to -1, and that would leave no camera to name.
                    if (msg.device() == Msg.CAM) {
                        eventBus.post(new Msg(TAG, Msg.MIC, Msg.LEVEL, 0L))     ;
                        eventBus.post(new Msg(TAG, Msg.MIC, Msg.MONITOR, 0L))   ;
                        if (facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                            eventBus.post(new Msg(TAG, Msg.FRONT_CAM, Msg.CLOSE)) ;
                        } else if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                            eventBus.post(new Msg(TAG, Msg.BACK_CAM, Msg.CLOSE)) ;
                        }
                        close()                                                 ;
                        messages.remove(p)                                      ;
                        backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS) ;
                        return                                                  ;
                    }
                } else if (msg.item() == Msg.ZOOM) {
                    if (msg.device() == Msg.CAM) {
                        // While the camera is not yet open, continue leaves the message queued and
                        // moves on. Example: an OPEN followed by a ZOOM handles OPEN in the first
                        // pass. If the texture is not yet attached in the next pass, ZOOM is
                        // skipped, the list stays non-empty and the pass reposts itself after 50
                        // ms.
                        if (isOpen()) {
                            setZoom((int) msg.lValue())                         ;
                            messages.remove(p)                                  ;
                        } else continue                                         ;
                        backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS) ;
                        return                                                  ;
                    }
                } else if (msg.item() == Msg.AE) {
                    if (msg.device() == Msg.CAM) {
                        if (isOpen()) {
                            setAutoExposureLock((int) msg.lValue())             ;
                            messages.remove(p)                                  ;
                        } else continue                                         ;
                        backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS) ;
                        return                                                  ;
                    }
                } else if (msg.item() == Msg.AWB) {
                    if (msg.device() == Msg.CAM) {
                        if (isOpen()) {
                            setAutoWhiteBalanceLock((int) msg.lValue())         ;
                            messages.remove(p)                                  ;
                        } else continue                                         ;
                        backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS) ;
                        return                                                  ;
                    }
                }
                // Drops messages that match no branch; p-- keeps the index on the element that
                // shifted into position p.
                messages.remove(p--)                                            ;
            }
            // Reached only when no command was handled. Passes repeat only while something is
            // still waiting.
            if (!messages.isEmpty()) backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS) ;
        }}       )                                           ;
    }

    /**
     * Options are saved only when the user confirms and persistence is enabled.
     */
    public void showTakeOptionsDialog() {
        takeOptions.show("CAM take options", new TakeOptions.Callback() {
            public void response(boolean okay) {
                if (okay) if (preferences.persistentTakeOptions()) saveState()      ;
            }
        });
    }

    public TakeOptions getTakeOptions() {
        return takeOptions;
    }

    /**
     * Builds the dialog in code; as with any AlertDialog it must be shown on the UI thread.
     * Padding of 27 and 8 density-independent pixels is turned into pixels with the display
     * density.
     */
    public void cameraOptionsDialog() {
        float pad = context.getResources().getDisplayMetrics().density * 27     ;
        float dim = context.getResources().getDisplayMetrics().density * 8      ;
        AlertDialog.Builder builder = new AlertDialog.Builder(context)          ;
        builder.setTitle("CAM options")                                         ;

        LinearLayout linLay = new LinearLayout(context)                         ;

        linLay.setPadding((int) pad, (int) pad, (int) pad, (int) pad)           ;
        linLay.setOrientation(LinearLayout.VERTICAL)                            ;

        // -- create auto exposure and auto white balance layout
        LinearLayout horLay_check = new LinearLayout(context)                   ;

        LinearLayout.LayoutParams paramLinLayRowMatch = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        horLay_check.setOrientation(LinearLayout.HORIZONTAL)                    ;
        LinearLayout.LayoutParams lp_weight_center = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp_weight_center.gravity = Gravity.CENTER_VERTICAL                      ;
        CheckBox autoExposure = new CheckBox(context)                           ;
        autoExposure.setLayoutParams(paramLinLayRowMatch)                       ;
        autoExposure.setText("Lock Auto Exposure")                              ;
        // Only a lock value of 1 shows as checked, so both unsupported (-1) and unlocked (0)
        // appear unchecked.
        autoExposure.setChecked(autoExposureLock > 0)                           ;
        autoExposure.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Called directly on the UI thread, bypassing the message queue and its isOpen
                // check.
                setAutoExposureLock(isChecked?1:0)          ;
            }
        });
        // Replaces the params set above; weight 1 on both checkboxes splits the row evenly.
        autoExposure.setLayoutParams(lp_weight_center)                          ;

        CheckBox autoWhiteBalance = new CheckBox(context)                       ;
        autoWhiteBalance.setText("Lock Auto White Balance")                     ;
        autoWhiteBalance.setChecked(autoWhiteBalanceLock > 0)                   ;
        autoWhiteBalance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAutoWhiteBalanceLock(isChecked?1:0)      ;
            }
        });
        autoWhiteBalance.setLayoutParams(lp_weight_center)                      ;
        // first checkbox
        horLay_check.addView(autoExposure)                                      ;
        // second checkbox
        horLay_check.addView(autoWhiteBalance)                                  ;

        // -- create zoom layout
        LinearLayout horLay_zoom = new LinearLayout(context)                    ;
        horLay_zoom.setOrientation(LinearLayout.HORIZONTAL)                     ;
        horLay_zoom.setGravity(Gravity.CENTER_VERTICAL)                         ;

        horLay_zoom.setPadding(0, (int) dim, 0, 0)                              ;

        LinearLayout.LayoutParams linLayParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        final TextView zoomTitle = new TextView(context)                        ;

        final SeekBar zoomSeekBar = new SeekBar(context)                        ;
        // The bar range 0..zoomMaximum maps one to one onto the camera's zoom index.
        zoomSeekBar.setMax(zoomMaximum)                                         ;
        zoomSeekBar.setProgress(zoomPosition)                                   ;
        // %03d pads to three digits, e.g. progress 7 shows "Zoom (007)".
        zoomTitle.setText(String.format("Zoom (%03d)",zoomSeekBar.getProgress())) ;
        zoomSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                zoomTitle.setText(String.format("Zoom (%03d)",progress))        ;
                // setProgress above runs before this listener is attached, so opening the dialog
                // does not itself change the zoom.
                setZoom(progress)                                               ;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        horLay_zoom.addView(zoomTitle)                                          ;
        horLay_zoom.addView(zoomSeekBar, linLayParams)                          ;
        linLay.addView(horLay_check)                                            ;
        linLay.addView(horLay_zoom)                                             ;

        // A null listener just dismisses the dialog; every change has already been applied live.
        builder.setPositiveButton("Ok",null)                                    ;
        builder.setView(linLay)                                                 ;
        AlertDialog dialog = builder.create()                                   ;
        // Clearing FLAG_DIM_BEHIND keeps the camera preview behind the dialog at full brightness
        // while adjusting.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND) ;
        dialog.show()                                                           ;
    }

}
