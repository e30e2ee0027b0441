/*
 * Stand-in for the device's two cameras, which the host lacks: a back and a front camera, seen
 * through both Camera2 (CameraManager) and Camera1 (android.hardware.Camera), with 16:9 preview
 * sizes, digital zoom and AE/AWB locks; a Camera2 capture request template gives the locks off, as
 * a device's templates do. They deliver no frames. Installed through
 * src/test/resources/robolectric.properties (this shadow and HostCameras$Device) and
 * HostApplication (install).
 */
package com.evdator.videoAssist.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureRequest;
import android.util.Range;
import android.util.Size;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowCameraDeviceImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Camera1 side: the parameters of an opened camera report zoom and the AE/AWB locks as supported.
 */
@Implements(Camera.class)
public class HostCameras extends ShadowCamera {

    /** Fits the host with camera "0"/0 facing back and camera "1"/1 facing front. */
    static void install(Context context) {
        CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        shadowOf(cameraManager).addCamera("0", characteristics(CameraCharacteristics.LENS_FACING_BACK));
        shadowOf(cameraManager).addCamera("1", characteristics(CameraCharacteristics.LENS_FACING_FRONT));

        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
    }

    @SuppressWarnings("unchecked")
    private static CameraCharacteristics characteristics(int facing) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
                new Range[]{new Range<>(15, 30), new Range<>(30, 30)});
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(640, 480))
                .addOutputSize(new Size(1280, 720))
                .addOutputSize(new Size(1920, 1080))
                .build());
        shadow.set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 4.0f);
        shadow.set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, new Rect(0, 0, 4000, 3000));
        shadow.set(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AWB_MODE_AUTO});
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_MODES, new int[]{CameraMetadata.CONTROL_AE_MODE_ON});
        shadow.set(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE, true);
        return characteristics;
    }

    @Implementation
    @Override
    protected Camera.Parameters getParameters() {
        Camera.Parameters parameters = super.getParameters();
        if (parameters.get("zoom-supported") == null) {
            // Robolectric keeps string values apart from the int values of set(String, int).
            parameters.set("zoom-supported", "true");
            parameters.set("max-zoom", 30);
            parameters.set("zoom", 0);
            parameters.set("auto-exposure-lock-supported", "true");
            parameters.set("auto-exposure-lock", "false");
            parameters.set("auto-whitebalance-lock-supported", "true");
            parameters.set("auto-whitebalance-lock", "false");
            ShadowCamera.ShadowParameters shadow = Shadow.extract(parameters);
            shadow.initSupportedPreviewSizes();
            shadow.addSupportedPreviewSize(640, 480);
            shadow.addSupportedPreviewSize(1280, 720);
            shadow.addSupportedPreviewSize(1920, 1080);
        }
        return parameters;
    }

    /**
     * Camera2 side: a capture request starts from the template's defaults, AE and AWB unlocked.
     */
    @Implements(className = "android.hardware.camera2.impl.CameraDeviceImpl", isInAndroidSdk = false)
    public static class Device extends ShadowCameraDeviceImpl {
        @Implementation
        @Override
        protected CaptureRequest.Builder createCaptureRequest(int templateType) {
            CaptureRequest.Builder builder = super.createCaptureRequest(templateType);
            builder.set(CaptureRequest.CONTROL_AE_LOCK, false);
            builder.set(CaptureRequest.CONTROL_AWB_LOCK, false);
            return builder;
        }
    }
}
