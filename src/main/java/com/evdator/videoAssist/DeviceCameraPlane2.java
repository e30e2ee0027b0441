/*
 * Runs a Camera2 device whose preview frames feed the SurfaceTexture inherited from OESTexture,
 * and is driven by messages arriving on a Guava EventBus. onMessage queues camera commands, and a
 * Runnable on a private HandlerThread drains them in passes 100 ms apart, calling open, close,
 * setZoom and the lock setters. openCamera chooses a lens and preview size. Camera callbacks on
 * the same handler then build a record-template request, post the zoom, AWB and AE state back on
 * the bus, and start a repeating request; isOpen becomes true only once that session is
 * configured. The options dialog changes zoom and locks directly, each setter reports the new
 * state on the bus, and release() leaves the bus and stops the thread.
 */
package com.evdator.videoAssist;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.preference.PreferenceManager;
import android.util.Range;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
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

@SuppressLint("MissingPermission")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
@SuppressWarnings("NullableProblems")
public class DeviceCameraPlane2 extends OESTexture {
    /**
     * TAG is both the handler thread's name and the module stamped on every posted Msg; onMessage
     * drops messages whose module contains it, so the plane never reacts to its own posts.
     */
    private final String TAG = "DeviceCameraPlane2";
    private static final boolean VERBOSE = false;
    /**
     * Delay between drain passes of the command queue, and so the retry period for commands
     * waiting on an open camera.
     */
    private final int COMMAND_PROCESSING_INTERVAL_MS = 100;

    private final Context context;
    private final VideoSurfaceView glview;
    private final EventBus eventBus;
    private final int width;
    private final int height;
    private final Preferences preferences;

    private final TakeOptions takeOptions;
    /**
     * LENS_FACING value of the lens last opened. It is -1 after close, so a CLOSE command then
     * posts no per-lens close message.
     */
    private int facing = -1;
    /**
     * Seek bar units: hundredths of zoom beyond 1.0. It is -1 when the lens has no digital zoom
     * (maximum factor at most 1) and after close.
     */
    private int zoomPosition = 0;
    /**
     * Seek bar maximum, set on each open as (maxzoom - 1) * 100 truncated; a maximum factor of 4.0
     * gives 300. It stays -1 until a camera has opened.
     */
    private int zoomMaximum = -1;
    /**
     * Both locks use three values for the UI: 1 locked, 0 unlocked, -1 unavailable or unknown.
     */
    private int autoExposureLock = -1;
    private int autoWhiteBalanceLock = -1;
    /**
     * Set true only in onConfigured, after the repeating preview request has started, and false in
     * close; queued zoom and lock commands wait for it.
     */
    private boolean isOpen = false;
    private CameraDevice cameraDevice;
    /**
     * The one builder every later change goes through; zoom and locks set fields on it and rebuild
     * the repeating request, so settings made earlier carry over.
     */
    private CaptureRequest.Builder previewRequestBuilder;
    private CameraCaptureSession cameraCaptureSession;
    private final CameraManager cameraManager;
    /**
     * Shared by the bus thread, which appends in onMessage, and the handler thread, which reads
     * and removes while draining; the synchronized wrapper makes each single call atomic.
     */
    private final List<Msg> messages = Collections.synchronizedList(new ArrayList<>());

    private HandlerThread backgroundThread;
    private Handler backgroundHandler;
    {
        // Runs before the constructor body, so backgroundHandler exists before the plane registers
        // on the bus and before any camera callback is scheduled on it.
        startBackgroundThread();
    }

    /**
     * Camera state callbacks, capture session callbacks and queue drain passes all run on this one
     * looper, so they never overlap each other.
     */
    private void startBackgroundThread() {
        backgroundThread = new HandlerThread(TAG);
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());
    }

    /**
     * quitSafely also drops delayed messages not yet due, so a drain pass scheduled with
     * postDelayed never runs after release. If join is interrupted, both fields keep pointing at
     * the quitting thread.
     */
    private void stopBackgroundThread() {
        backgroundThread.quitSafely();
        try {
            backgroundThread.join();
            backgroundThread = null;
            backgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to the keys that restoreState reads; apply() commits to disk asynchronously.
     */
    private void saveState() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
        editor.putInt("camVideoOptions", takeOptions.getVideoOptions());
        editor.putInt("camAudioOptions", takeOptions.getAudioOptions());
        editor.putInt("camAudioLevel", takeOptions.getAudioLevel());
        editor.apply();
    }

    /**
     * Absent keys give options 0 and audio level 100. Called from open on every lens change while
     * persistence is on.
     */
    private void restoreState() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        takeOptions.setVideoOptions(sp.getInt("camVideoOptions", 0));
        takeOptions.setAudioOptions(sp.getInt("camAudioOptions", 0));
        takeOptions.setAudioLevel(sp.getInt("camAudioLevel", 100));
    }

    @SuppressLint("MissingPermission")
    private void close() {
        releaseSurfaceTexture();
        isOpen = false;
        ready = false;
        facing = -1;
        textureUpdated = false;
        zoomPosition = -1;
        previewRequestBuilder = null;

        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
    }

    /**
     * The bus is left first, and close() runs while the handler thread still exists. quitSafely
     * then lets any already-due messages finish before join returns.
     */
    public void release() {
        eventBus.unregister(this);
        close();
        stopBackgroundThread();
    }

    /**
     * Shares the instance monitor with open, so a check made from open's own thread re-enters the
     * lock.
     */
    public synchronized boolean isOpen() {
        return isOpen;
    }

    @SuppressLint("MissingPermission")
    private synchronized void open(int face) {
        if (isOpen()) {
            if (facing == face) {
                return;
            }

            close();
        }

        facing = face;
        openCamera(face, width, height);

        if (preferences.persistentTakeOptions()) {
            restoreState();
        }
    }

    /**
     * Returns false when setting the zoom failed, for example with no camera open.
     */
    private boolean zoom(float factor) {
        try {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());
        Float maxzoom = (characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));

        // A factor outside 1..maxzoom leaves the crop region unchanged yet still returns true.
        if (factor >= 1.0f && factor <= maxzoom) {
            Rect source = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);

            int tmpSizeW = (int) (source.width() / maxzoom);
            int tmpSizeH = (int) (source.height() / maxzoom);
            int diffSizeW = source.width() - tmpSizeW;
            int diffSizeH = source.height() - tmpSizeH;
            // With a 4000x3000 array and maxzoom 4: tmpSize is 1000x750 and diff is 3000x2250.
            // Factor 2.5 gives borderW 3000*1.5/3/2 = 750 and borderH 562 (562.5 truncated), so
            // the crop is 750,562 to 3250,2438.
            int borderW = (int) (diffSizeW * (factor - 1) / (maxzoom - 1) / 2);
            int borderH = (int) (diffSizeH * (factor - 1) / (maxzoom - 1) / 2);

            Rect desiredRegion = new Rect(borderW, borderH, source.width() - borderW, source.height() - borderH);
            previewRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, desiredRegion);
            cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        }
        return true;

        } catch (Exception e) {}
        return false;
    }

    /**
     * Linear scan that stops at the first match; an empty array gives false.
     */
    private boolean isModeInList(int value, int[] list) {
        boolean inList = false;

        for (int item : list) {
            if (value == item) {
                inList = true;
                break;
            }
        }

        return inList;
    }


    @SuppressLint("MissingPermission")
    private void openCamera(int facing, int requestedWidth, int requestedHeight) {
        try {
            String[] cameraIds = cameraManager.getCameraIdList();

            for (String cameraId : cameraIds) {
                CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

                // LENS_FACING comes back as an Integer and is unboxed to compare with the int
                // facing.
                if (characteristics.get(CameraCharacteristics.LENS_FACING) != facing) {
                    continue;
                }

                Range<Integer>[] ranges = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                for (Range<Integer> range : ranges) {}

                // Holds the smallest qualifying height seen so far; MAX_VALUE lets the first
                // qualifying size win.
                int minimalSize = Integer.MAX_VALUE;
                int widthSelected = -1;
                int heightSelected = -1;

                StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                Size[] sizes = map.getOutputSizes(SurfaceTexture.class);

                // smallest 16:9 size that is at least the requested height
                for (Size size : sizes) {
                    if (Utils.aspectRatio(size.getWidth(), size.getHeight()) == 9) {
                        // Requested height 720 with 1920x1080, 1280x720 and 640x360 on offer:
                        // 640x360 is too short and 1280x720 beats 1080, so 1280x720 is chosen.
                        if (size.getHeight() >= requestedHeight) {
                            if (size.getHeight() < minimalSize) {
                                widthSelected = size.getWidth();
                                heightSelected = size.getHeight();
                                minimalSize = size.getHeight();
                            }
                        }
                    }
                }

                // Used when no size passes both tests, for example a requested height above every
                // listed 16:9 size.
                if (widthSelected == -1) {
                    widthSelected = 1280;
                    heightSelected = 720;
                }

                textureUpdated = false;
                // A new texture is made on each open. setDefaultBufferSize makes the camera stream
                // frames at the chosen size instead of the texture's default.
                surfaceTexture = createSurfaceTexture();
                surfaceTexture.setDefaultBufferSize(widthSelected, heightSelected);

                // Device callbacks run on backgroundHandler, in order with the queue drain passes.
                cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
                    @Override
                    public void onOpened(CameraDevice camera) {
                        cameraDevice = camera;

                        try {
                            // TEMPLATE_RECORD sets the starting values; the AWB and AE lock states
                            // reported below are read from this template's defaults.
                            previewRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);

                            // inform the UI about the zoom
                            Float maxzoom = (characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM));
                            // A maximum of 1.0 gives 0, and the branch below then marks zoom as
                            // unavailable with -1.
                            zoomMaximum = ((int) ((maxzoom - 1) * 100));

                            if (maxzoom <= 1.0f) {
                                // not for us to change
                                zoomPosition = -1;
                            } else {
                                zoomPosition = 0;
                            }

                            // Posts the starting zoom so the UI resets its position for the new
                            // lens.
                            eventBus.post(new Msg(TAG, Msg.CAM, Msg.ZOOM, zoomPosition));

                            // inform the UI about the AWB lock
                            try {
                                int[] modes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES);

                                // AWB_MODE_AUTO is set only when the lens lists it; otherwise the
                                // lock is reported as 0.
                                if (modes != null && isModeInList(CameraMetadata.CONTROL_AWB_MODE_AUTO, modes)) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_MODE, CaptureRequest.CONTROL_AWB_MODE_AUTO);
                                    // get returns a Boolean; a null unboxes to a
                                    // NullPointerException, which the catch turns into -1.
                                    autoWhiteBalanceLock = previewRequestBuilder.get(CaptureRequest.CONTROL_AWB_LOCK) ? 1 : 0;
                                } else {
                                    // not for us to change
                                    autoWhiteBalanceLock = 0;
                                }
                            } catch (Exception e) {
                                autoWhiteBalanceLock = -1;
                            }

                            eventBus.post(new Msg(TAG, Msg.CAM, Msg.AWB, autoWhiteBalanceLock));

                            // inform the UI about the AE lock
                            try {
                                int[] aeModes = characteristics.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES);

                                // AE lock is reported only when AE_MODE_ON is supported and the
                                // lens says the lock is available; every other case reports -1.
                                if (aeModes != null && isModeInList(CameraMetadata.CONTROL_AE_MODE_ON, aeModes)) {
                                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                                    if (characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE)) {
                                        autoExposureLock = previewRequestBuilder.get(CaptureRequest.CONTROL_AE_LOCK) ? 1 : 0;
                                    } else {
                                        // not for us to change
                                        autoExposureLock = -1;
                                    }
                                } else {
                                    // not for us to change
                                    autoExposureLock = -1;
                                }
                            }

                            catch (Exception e) {
                                autoExposureLock = -1;
                            }

                            eventBus.post(new Msg(TAG, Msg.CAM, Msg.AE, autoExposureLock));

                            // lock is the monitor inherited from OESTexture. The three fields are
                            // written together under it, so a reader holding the same lock sees
                            // them change at once.
                            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                                @Override
                                public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                                    synchronized (lock) {
                                        textureUpdated = true;
                                        timeUpdated = System.nanoTime();
                                        ready = true;
                                    }
                                }
                            });
                            // The same Surface is the request's target and the session's only
                            // output, as Camera2 requires every request target to be a configured
                            // output.
                            Surface previewSurface = new Surface(surfaceTexture);
                            previewRequestBuilder.addTarget(previewSurface);

                            // Session callbacks also run on backgroundHandler.
                            cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), new CameraCaptureSession.StateCallback() {
                                @Override
                                public void onConfigured(CameraCaptureSession session) {
                                    cameraCaptureSession = session;
                                    // close() nulls cameraDevice. If the plane closed while the
                                    // session was being configured, the preview is not started and
                                    // isOpen stays false.
                                    if (cameraDevice == null) {
                                        return;
                                    }

                                    try {
                                        // Finally, we start displaying the camera preview.
                                        CaptureRequest previewRequest = previewRequestBuilder.build();
                                        cameraCaptureSession.setRepeatingRequest(previewRequest, null, null);
                                        // From here the drain passes stop skipping zoom and lock
                                        // commands.
                                        isOpen = true;
                                    } catch (CameraAccessException e) {}
                                }

                                @Override
                                public void onConfigureFailed(CameraCaptureSession session) {
                                    // Closing only the session leaves the device open but isOpen
                                    // false, so queued commands keep waiting.
                                    session.close();
                                }
                            }, backgroundHandler);
                        } catch (Exception e) {
                            // no preview can start on this device, so it is closed again
                            close();
                        }
                    }

                    // Both close the plane too, so isOpen and facing no longer claim the dead
                    // device and the next open of either lens opens it afresh.
                    @Override
                    public void onDisconnected(CameraDevice camera) {
                        camera.close();
                        close();
                    }

                    @Override
                    public void onError(CameraDevice camera, int error) {
                        camera.close();
                        close();
                    }
                }, backgroundHandler);

                break;
            }
        } catch (CameraAccessException ignored) {}
    }

    public DeviceCameraPlane2(Context context, VideoSurfaceView glview, EventBus eventBus, int requestedWidth, int requestedHeight) {
        // width and height are kept as the requested preview size and passed to openCamera on
        // every open.
        this.context = context;
        this.glview = glview;
        this.eventBus = eventBus;
        width = requestedWidth;
        height = requestedHeight;
        preferences = new Preferences(context);
        takeOptions = new TakeOptions(context, eventBus, Msg.CAM);
        surfaceTexture = createSurfaceTexture();
        // After this line, messages from other modules start queuing commands onto
        // backgroundHandler.
        eventBus.register(this);

        cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    }

    @Subscribe
    public void onMessage(final Msg msg) {
        // A null module is accepted; only messages stamped with this plane's TAG are skipped.
        if (msg.module() != null && msg.module().contains(TAG)) {
            return;
        }

        // Only the generic camera device and the two lens devices are queued; every other device
        // is ignored.
        if (msg.device() != Msg.CAM && msg.device() != Msg.FRONT_CAM && msg.device() != Msg.BACK_CAM) {
            return;
        }

        // Every accepted message posts its own drain pass, so several passes can be pending at
        // once; each one stops rescheduling itself when the queue is empty.
        messages.add(msg);

        // Each run takes the first queued message it can act on, removes it, then runs again after
        // COMMAND_PROCESSING_INTERVAL_MS. Zoom and lock commands stay queued, are passed over and
        // retried at that interval until isOpen() is true. Messages that match no branch are
        // dropped.
        backgroundHandler.post(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messages.size(); i++) {
                    Msg msg = messages.get(i);

                    // An OPEN aimed at the generic CAM device matches neither branch and falls
                    // through to the removal at the bottom of the loop.
                    if (msg.item() == Msg.OPEN) {
                        int device = msg.device();

                        if (device == Msg.FRONT_CAM) {
                            open(CameraCharacteristics.LENS_FACING_FRONT);
                            messages.remove(i);
                            backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS);
                            return;
                        }

                        if (device == Msg.BACK_CAM) {
                            open(CameraCharacteristics.LENS_FACING_BACK);
                            messages.remove(i);
                            backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS);
                            return;
                        }
                    } else

                    if (msg.item() == Msg.CLOSE) {
                        if (msg.device() == Msg.CAM) {
                            // Before closing, tells the MIC module to set level and monitor to 0
                            // and announces which lens is closing.
                            eventBus.post(new Msg(TAG, Msg.MIC, Msg.LEVEL, 0L));
                            eventBus.post(new Msg(TAG, Msg.MIC, Msg.MONITOR, 0L));

                            // facing is read here because close() below resets it to -1.
                            if (facing == CameraCharacteristics.LENS_FACING_FRONT) {
                                eventBus.post(new Msg(TAG, Msg.FRONT_CAM, Msg.CLOSE));
                            } else
                            if (facing == CameraCharacteristics.LENS_FACING_BACK) {
                                eventBus.post(new Msg(TAG, Msg.BACK_CAM, Msg.CLOSE));
                            }

                            close();
                            messages.remove(i);
                            backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS);
                            return;
                        }
                    } else

                    if (msg.item() == Msg.ZOOM) {
                        if (msg.device() == Msg.CAM) {
                            if (isOpen()) {
                                setZoom((int) msg.lValue());
                                messages.remove(i);
                            } else {
                                // continue leaves the command queued and moves on to the next one;
                                // the end of the pass then reschedules, so it is retried one
                                // interval later.
                                continue;
                            }

                            backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS);
                            return;
                        }
                    } else

                    if (msg.item() == Msg.AE) {
                        if (msg.device() == Msg.CAM) {
                            if (isOpen()) {
                                setAutoExposureLock((int) msg.lValue());
                                messages.remove(i);
                            } else {
                                continue;
                            }

                            backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS);
                            return;
                        }
                    } else

                    if (msg.item() == Msg.AWB) {
                        if (msg.device() == Msg.CAM) {
                            if (isOpen()) {
                                setAutoWhiteBalanceLock((int) msg.lValue());
                                messages.remove(i);
                            } else {
                                continue;
                            }

                            backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS);
                            return;
                        }
                    }

                    // Drops a message no branch acted on. The i-- keeps the loop on the element
                    // that shifted into slot i.
                    messages.remove(i--);
                }

                // Reached only when every remaining message is waiting on isOpen; they are retried
                // each interval for as long as they stay queued.
                if (!messages.isEmpty()) {
                    backgroundHandler.postDelayed(this, COMMAND_PROCESSING_INTERVAL_MS);
                }
            }
        });
    }

    public void showTakeOptionsDialog() {
        // Options are saved only when the dialog is confirmed and persistence is on; cancelling
        // keeps the dialog's changes in takeOptions but not on disk.
        takeOptions.show("CAM take options",
                new TakeOptions.Callback() {
                    @Override
                    public void response(boolean ok) {
                        if (ok && preferences.persistentTakeOptions()) {
                            saveState();
                        }
                    }
                }
        );
    }

    /**
     * Returns the live object, so changes made by callers are what saveState later persists.
     */
    public TakeOptions getTakeOptions() {
        return takeOptions;
    }

    private void setZoom(int progress) {
        // Progress is hundredths of extra zoom: 0 gives factor 1.0 and 250 gives factor 3.5.
        // A zoom that failed keeps the last position.
        if (zoom(1.0f + ((float) progress) / 100.f))
            zoomPosition = progress;
        // keep the UI synced with the camera
        eventBus.post(new Msg(TAG, Msg.CAM, Msg.ZOOM, zoomPosition));
    }

    /**
     * The selection is stored before the attempt, so on success the posted value is the selection
     * as given; 0 unlocks and any other value locks. -1 is posted when the lens has no AE lock or
     * the call throws, for example with no session.
     */
    private void setAutoExposureLock(int selection) {
        try {
            CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraDevice.getId());

            autoExposureLock = selection;
            if (characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE)) {
                if (selection == 0) {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, false);
                } else {
                    previewRequestBuilder.set(CaptureRequest.CONTROL_AE_LOCK, true);
                }

                cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
            } else {
                autoExposureLock = -1;
            }
        }

        catch (Exception e) {
            autoExposureLock = -1;
        }

        // keep the UI synced with the camera
        eventBus.post(new Msg(TAG, Msg.CAM, Msg.AE, autoExposureLock));
    }

    /**
     * Unlike AE, lock availability is not checked here; any failure, such as a missing builder or
     * session, reports -1.
     */
    private void setAutoWhiteBalanceLock(int selection) {
        try {
            autoWhiteBalanceLock = selection;
            if (selection == 0) {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            } else {
                previewRequestBuilder.set(CaptureRequest.CONTROL_AWB_LOCK, true);
            }

            cameraCaptureSession.setRepeatingRequest(previewRequestBuilder.build(), null, null);
        }

        catch (Exception e) {
            autoWhiteBalanceLock = -1;
        }

        // keep the UI synced with the camera
        eventBus.post(new Msg(TAG, Msg.CAM, Msg.AWB, autoWhiteBalanceLock));
    }

    /**
     * Builds the dialog from the state fields as they are when it opens; it does not listen to
     * later bus updates.
     */
    public void cameraOptionsDialog() {
        // 27 dp and 8 dp converted to pixels; at density 2.0 they give 54 and 16.
        final int layoutLeftRight = (int) (27.0f * context.getResources().getDisplayMetrics().density);
        final int layoutTopBottom = (int) (8.0f * context.getResources().getDisplayMetrics().density);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle("CAM options");

        // Create LinearLayout
        LinearLayout layoutV = new LinearLayout(context);
        layoutV.setPadding(layoutLeftRight, layoutLeftRight, layoutLeftRight, layoutLeftRight);
        layoutV.setOrientation(LinearLayout.VERTICAL);

        LinearLayout daeAwbLayout = new LinearLayout(context);
        LinearLayout.LayoutParams parms = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        daeAwbLayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams parmsCheckBox = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
        parmsCheckBox.gravity = Gravity.CENTER_VERTICAL;
        final CheckBox autoExposureLockCheckbox = new CheckBox(context);
        autoExposureLockCheckbox.setLayoutParams(parms);
        autoExposureLockCheckbox.setText("Lock Auto Exposure");
        // Both 0 and the unavailable value -1 show as unchecked.
        autoExposureLockCheckbox.setChecked(autoExposureLock <= 0 ? false : true);
        autoExposureLockCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Calls the setter straight away, bypassing the message queue and its wait for
                // isOpen.
                setAutoExposureLock(isChecked ? 1 : 0);
            }
        });
        // Replaces the parms set above with the weighted parameters, so the two checkboxes share
        // the row equally.
        autoExposureLockCheckbox.setLayoutParams(parmsCheckBox);

        final CheckBox autoWhiteBalanceLockCheckbox = new CheckBox(context);
        autoWhiteBalanceLockCheckbox.setText("Lock Auto White Balance");
        autoWhiteBalanceLockCheckbox.setChecked(autoWhiteBalanceLock <= 0 ? false : true);
        autoWhiteBalanceLockCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                setAutoWhiteBalanceLock(isChecked ? 1 : 0);
            }
        });
        autoWhiteBalanceLockCheckbox.setLayoutParams(parmsCheckBox);

        daeAwbLayout.addView(autoExposureLockCheckbox);
        daeAwbLayout.addView(autoWhiteBalanceLockCheckbox);

        LinearLayout zoomLayout = new LinearLayout(context);
        zoomLayout.setOrientation(LinearLayout.HORIZONTAL);
        zoomLayout.setGravity(Gravity.CENTER_VERTICAL);
        zoomLayout.setPadding(0, layoutTopBottom, 0, 0);

        LinearLayout.LayoutParams childParams =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        final TextView zoomBarTextview = new TextView(context);
        final SeekBar zoomBar = new SeekBar(context);
        // Range and position come from the last camera open, in hundredths of extra zoom.
        zoomBar.setMax(zoomMaximum);
        zoomBar.setProgress(zoomPosition);
        // %03d pads to three digits, so progress 5 shows as Zoom (005).
        zoomBarTextview.setText(String.format("Zoom (%03d)", zoomBar.getProgress()));
        zoomBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar zoomBar, int progress, boolean fromUser) {
                        zoomBarTextview.setText(String.format("Zoom (%03d)", progress));
                        // Runs on every progress change, user-made or not, and applies the zoom
                        // live.
                        setZoom(progress);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar zoomBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar zoomBar) {}
                });

        zoomLayout.addView(zoomBarTextview);
        zoomLayout.addView(zoomBar, childParams);

        layoutV.addView(daeAwbLayout);
        layoutV.addView(zoomLayout);

        // A null listener makes OK just dismiss the dialog; every change has already been applied.
        builder.setPositiveButton("Ok", null);

        builder.setView(layoutV);

        AlertDialog alertDialog = builder.create();
        // Clearing FLAG_DIM_BEHIND leaves the window behind the dialog undimmed while the settings
        // change.
        alertDialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        alertDialog.show();
    }
}
