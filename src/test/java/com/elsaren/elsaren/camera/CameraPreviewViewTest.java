/*
 * Tests that the RCTCameraView preview opens camera 0 through camera2 only when CAMERA is granted,
 * picks a preview size, and closes the device when its surface is destroyed. preview registers a
 * fake camera with 640x480 and 320x240 outputs, creates the view through UIManagerModule, lays it
 * out and gives it a SurfaceTexture. RecordingSession then captures the repeating request the view
 * sends into the repeating field.
 */
package com.elsaren.elsaren.camera;

import android.Manifest;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.view.Surface;

import java.util.List;
import android.util.Size;

import com.elsaren.elsaren.Js;
import com.facebook.react.uimanager.UIManagerModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraPreviewViewTest {
    /**
     * Set by RecordingSession when the view starts its repeating preview. It stays null when no
     * session was configured, because each test runs on a new instance.
     */
    private CaptureRequest repeating;

    /**
     * Registers camera 0, creates the view with tag 5 at 300x400, hands it a surface texture, and
     * idles so the camera can open before a session is configured.
     */
    private CameraPreviewView preview(Js js) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(characteristics).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(new Size(640, 480)).addOutputSize(new Size(320, 240)).build());
        shadowOf((CameraManager) js.activity.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        CameraPreviewView view = (CameraPreviewView) js.module(UIManagerModule.class).createView(5, "RCTCameraView");
        view.layout(0, 0, 300, 400);
        view.layout(0, 0, 300, 400);
        SurfaceTexture texture = new SurfaceTexture(false);
        view.textureView.setSurfaceTexture(texture);
        // Called directly so that the view reacts as if the texture had just become available.
        view.onSurfaceTextureAvailable(texture, 300, 400);
        Js.idle();
        // A non-null builder means the view got far enough to ask for a capture session.
        if (view.captureRequestBuilder != null) {
            // Robolectric's camera device posts onConfigured only to a given handler, so the test
            // configures the session the app asked for, as the system would.
            view.sessionStateCallback.onConfigured(new RecordingSession());
        }
        return view;
    }

    @Test
    public void grantedCameraStartsAPreviewOfItsFirstSize() {
        Js js = new Js();
        shadowOf(js.activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        CameraPreviewView view = preview(js);
        assertEquals(1, view.getChildCount());
        assertEquals(300, view.textureView.getWidth());
        assertEquals(400, view.textureView.getHeight());
        // The first size in the stream map, 640x480, is chosen over the smaller 320x240.
        assertEquals(new Size(640, 480), view.previewSize);
        assertNotNull(view.captureRequestBuilder);
        assertNotNull(repeating);

        // The device is kept so the test can check it after the surface is gone.
        CameraDevice device = ReflectionHelpers.getField(view, "cameraDevice");
        // Destroying the surface must close the device, and a closed camera2 device throws
        // IllegalStateException from createCaptureRequest.
        view.onSurfaceTextureDestroyed(view.textureView.getSurfaceTexture());
        assertThrows(IllegalStateException.class, () -> device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW));
    }

    @Test
    public void withoutCameraPermissionNothingOpens() {
        Js js = new Js();
        shadowOf(js.activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        CameraPreviewView view = preview(js);
        assertEquals(1, view.getChildCount());
        // With the permission denied, the texture view child still exists, but no size is chosen
        // and no preview starts.
        assertNull(view.previewSize);
        assertNull(repeating);
    }

    /**
     * A minimal CameraCaptureSession that only records the repeating request. Every other
     * operation does nothing and getDevice returns null, which is enough for the onConfigured path
     * the view takes.
     */
    private class RecordingSession extends CameraCaptureSession {
        /**
         * Returns 1 as the sequence id.
         */
        @Override public int setRepeatingRequest(CaptureRequest request, CaptureCallback listener, Handler handler) { repeating = request; return 1; }
        @Override public CameraDevice getDevice() { return null; }
        @Override public void prepare(Surface surface) { }
        @Override public void prepare(int maxCount, Surface surface) { }
        @Override public void tearDown(Surface surface) { }
        @Override public void finalizeOutputConfigurations(List<OutputConfiguration> configs) { }
        @Override public int capture(CaptureRequest request, CaptureCallback listener, Handler handler) { return 0; }
        @Override public int captureBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) { return 0; }
        @Override public int setRepeatingBurst(List<CaptureRequest> requests, CaptureCallback listener, Handler handler) { return 0; }
        @Override public void stopRepeating() { }
        @Override public void abortCaptures() { }
        @Override public boolean isReprocessable() { return false; }
        @Override public Surface getInputSurface() { return null; }
        @Override public void close() { }
    }
}
