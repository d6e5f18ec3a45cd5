/*
 * Builds synthetic camera input for the Robolectric tests. addCameras registers two cameras and
 * grants the camera permission. frame paints a face box into an upright 480x640 picture and stores
 * it as the 640x480 NV21 buffer the sensor would give. feed pushes one buffer into a DetectorView
 * and then runs whatever the main looper has queued. Tests call addCameras before starting the
 * activity, then alternate between building frames and feeding them.
 */
package com.dravelin.ivs.easy.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.hardware.Camera;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

import detector.DetectorView;

/**
 * Test frames: an upright 480x640 picture with a face box on a dark background, delivered as the
 * front camera (orientation 270) delivers it, a 640x480 NV21 sensor frame.
 */
public final class FaceFrames {

    public static final int SENSOR_WIDTH = 640;
    public static final int SENSOR_HEIGHT = 480;
    public static final int SKIN = 0xF0F0F0;
    private static final int BACKGROUND = 0x202020;

    private FaceFrames() {
    }

    /** Registers a back camera (orientation 90) and a front camera (orientation 270), as a phone has them, and lets the app use them. */
    public static void addCameras() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Clearing first means cameras added by an earlier test or call are not kept alongside
        // these two.
        ShadowCamera.clearCameraInfo();
        ShadowCamera.addCameraInfo(0, cameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, 90));
        ShadowCamera.addCameraInfo(1, cameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, 270));
    }

    private static Camera.CameraInfo cameraInfo(int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        return info;
    }

    /** A face box at (left, top) in the upright picture; its upper half in upperColor. Width 0 draws no face. */
    public static byte[] frame(int left, int top, int width, int height, int color, int upperColor) {
        int frameSize = SENSOR_WIDTH * SENSOR_HEIGHT;
        // NV21 is a full-size luma plane followed by one interleaved V/U pair per 2x2 block:
        // 640*480 = 307200 luma bytes plus 153600 chroma bytes, 460800 in all.
        byte[] nv21 = new byte[frameSize * 3 / 2];
        for (int sy = 0; sy < SENSOR_HEIGHT; sy++) {
            for (int sx = 0; sx < SENSOR_WIDTH; sx++) {
                // Rotating the sensor frame 270 degrees clockwise puts (sx, sy) upright at (sy, 639 - sx).
                int x = sy;
                // For example, sensor pixel (0, 0) lands upright at (0, 639), the bottom-left
                // corner, and (639, 479) lands at (479, 0), the top-right one.
                int y = SENSOR_WIDTH - 1 - sx;
                int rgb = BACKGROUND;
                if (x >= left && x < left + width && y >= top && y < top + height) {
                    // Rows from top up to top + height / 2 - 1 take upperColor; for the 300-high
                    // face at top 170 that is rows 170 to 319.
                    rgb = y < top + height / 2 ? upperColor : color;
                }
                int r = rgb >> 16 & 0xff;
                int g = rgb >> 8 & 0xff;
                int b = rgb & 0xff;
                // Luma uses the BT.601 weights, so SKIN (240 in each channel) gives 240 and
                // BACKGROUND gives 32; the byte cast keeps the low 8 bits.
                nv21[sy * SENSOR_WIDTH + sx] = (byte) (0.299f * r + 0.587f * g + 0.114f * b);
                // Chroma is sampled once per 2x2 block, at its top-left pixel, and the other three
                // pixels share it.
                if (sx % 2 == 0 && sy % 2 == 0) {
                    // Chroma row sy / 2 starts at frameSize + (sy / 2) * 640, and the pair for an
                    // even sx sits at offset sx, V first and then U, as NV21 orders them.
                    int uv = frameSize + sy / 2 * SENSOR_WIDTH + sx;
                    // For grey input such as SKIN the coefficients cancel, and both chroma bytes
                    // come out 128.
                    nv21[uv] = (byte) (0.5f * r - 0.419f * g - 0.081f * b + 128);
                    nv21[uv + 1] = (byte) (-0.169f * r - 0.331f * g + 0.5f * b + 128);
                }
            }
        }
        return nv21;
    }

    public static byte[] face(int left, int top) {
        return frame(left, top, 240, 300, SKIN, SKIN);
    }

    /** Hands a frame to the camera view's preview callback, waits for the detection thread to answer and idles the main looper. */
    public static void feed(DetectorView view, byte[] nv21) throws InterruptedException {
        view.onPreviewFrame(nv21, null);
        ShadowLooper mainLooper = shadowOf(Looper.getMainLooper());
        // The detection thread's answer arrives as a message on the main looper, so this polls
        // every 2 ms until one is queued or 200 ms pass; the looper is idled either way, so a
        // frame with no answer costs at most 200 ms.
        long deadline = System.currentTimeMillis() + 200;
        while (mainLooper.isIdle() && System.currentTimeMillis() < deadline) {
            Thread.sleep(2);
        }
        mainLooper.idle();
    }
}
