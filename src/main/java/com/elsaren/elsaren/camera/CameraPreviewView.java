/*
 * Shows a live camera preview inside a React Native view. The first layout pass adds a TextureView
 * that fills the view. Once its surface exists and the CAMERA permission is granted, the first
 * camera is opened; its open callback builds a preview request aimed at that surface and starts a
 * capture session, whose configured callback turns the request into a repeating one. previewSize,
 * cameraDevice and captureRequestBuilder are shared between these steps and are filled in that
 * order. Destroying the surface closes the camera, and a new surface repeats the sequence.
 */
package com.elsaren.elsaren.camera;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;

import com.facebook.react.uimanager.ThemedReactContext;

import java.util.Collections;

public class CameraPreviewView extends ViewGroup implements TextureView.SurfaceTextureListener {
    TextureView textureView;
    private CameraDevice cameraDevice;
    private final ThemedReactContext reactContext;
    CaptureRequest.Builder captureRequestBuilder;
    /**
     * Runs after createCaptureSession in onOpened, so captureRequestBuilder is already set; a
     * failure to configure or to start repeating is ignored and leaves the preview empty.
     */
    CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(CameraCaptureSession session) {
            try {
                session.setRepeatingRequest(captureRequestBuilder.build(), null, null);
            } catch (Throwable ignored) {

            }
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {

        }
    };

    /**
     * First output size reported for SurfaceTexture; it is set before openCamera and read in
     * onOpened.
     */
    Size previewSize;
    CameraDevice.StateCallback cameraStateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            cameraDevice = camera;

            SurfaceTexture surfaceTexture = textureView.getSurfaceTexture();
            // The camera is only opened from onSurfaceTextureAvailable, but the texture may have
            // been destroyed while it was opening; then the camera is released at once.
            if (surfaceTexture == null) {
                camera.close();
                cameraDevice = null;
                return;
            }
            // The buffer size is set before the texture is wrapped in a Surface.
            surfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
            Surface previewSurface = new Surface(surfaceTexture);

            try {
                // A preview template with a single target; the session below is given the same
                // surface, since a request may only target surfaces that belong to its session.
                captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                captureRequestBuilder.addTarget(previewSurface);

                cameraDevice.createCaptureSession(Collections.singletonList(previewSurface), sessionStateCallback, null);
            } catch (Throwable ignored) {

            }
        }

        @Override
        public void onDisconnected(CameraDevice camera) {
            cameraDevice = null;
        }

        @Override
        public void onError(CameraDevice camera, int error) {
            cameraDevice = null;
        }

    };

    public CameraPreviewView(ThemedReactContext context) {
        super(context);
        reactContext = context;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The texture view is created on the first layout pass, and requestLayout asks for another
        // pass because the child was added during this one.
        if (textureView == null) {
            textureView = new TextureView(reactContext);
            textureView.setSurfaceTextureListener(this);
            textureView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            addView(textureView);
            requestLayout();
        }
        // The child fills this view on every pass, so its surface gets the view's size.
        textureView.layout(0, 0, r - l, b - t);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Without the permission the camera stays closed until another surface becomes available;
        // nothing here asks the user for it.
        if (ContextCompat.checkSelfPermission(reactContext, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        CameraManager manager = (CameraManager) reactContext.getSystemService(Context.CAMERA_SERVICE);
        try {
            // Takes the first camera id. An empty list or a missing configuration map throws, the
            // exception is swallowed below, and the view stays blank.
            String cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            StreamConfigurationMap streamConfigurationMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            // The first listed size is used as it is, without being matched to the view's width
            // and height.
            previewSize = streamConfigurationMap.getOutputSizes(SurfaceTexture.class)[0];
            manager.openCamera(cameraId, cameraStateCallback, null);
        } catch (Throwable ignored) {
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // The camera is released with its surface and opened again when a new one is available.
        if (cameraDevice != null) {
            cameraDevice.close();
            cameraDevice = null;
        }
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }
}
