/*
 * Surface view that owns one legacy Camera while attached and streams its preview frames to the
 * detector. The camera is opened in onAttachedToWindow, bound to the surface and started in
 * surfaceCreated, stopped in surfaceDestroyed, and released in onDetachedFromWindow. Preview
 * starts only if the camera is already open when the surface is created. Each frame goes straight
 * to feedFrame, with the sensor's orientation as the rotation.
 */
package detector;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.liveness.FaceLiveDetector;

/**
 * 相机预览：打开cameraFacing对应的相机，预览尺寸为previewHeight x previewWidth(传感器为横向)，
 * 每一帧NV21数据按相机的安装角度送入FaceLiveDetector.feedFrame，离开窗口时释放相机。
 */
public class DetectorView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private static final String TAG = "DetectorView";

    /**
     * Read on every frame, so a change takes effect with the next frame.
     */
    public boolean mirrored;

    private final FaceLiveDetector detector;
    private final DetectorConfig config;
    private Camera camera;
    /**
     * The sensor's mounting angle from CameraInfo.orientation (0, 90, 180 or 270), passed as the
     * frame rotation.
     */
    private int rotation;

    public DetectorView(Context context, FaceLiveDetector detector, DetectorConfig config) {
        super(context);
        this.detector = detector;
        this.config = config;
        getHolder().addCallback(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // cameraFacing must hold an integer string; null or any other text makes parseInt throw
        // here.
        int facing = Integer.parseInt(config.cameraFacing);
        Camera.CameraInfo info = new Camera.CameraInfo();
        // The loop ends as soon as camera is set. If Camera.open throws, camera stays null and the
        // next camera with the same facing is tried; if none opens, no preview ever starts.
        for (int id = 0; id < Camera.getNumberOfCameras() && camera == null; id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                try {
                    camera = Camera.open(id);
                    rotation = info.orientation;
                    Camera.Parameters parameters = camera.getParameters();
                    // Width and height are passed swapped because the sensor is landscape;
                    // previewWidth 480 and previewHeight 640 request a 640x480 preview.
                    parameters.setPreviewSize(config.previewHeight, config.previewWidth);
                    camera.setParameters(parameters);
                    camera.setPreviewCallback(this);
                } catch (RuntimeException e) {
                    Log.e(TAG, "open camera " + id + " failed", e);
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (camera != null) {
            // Clears the callback before stopping, so no frame reaches the detector from a camera
            // that is being released.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (camera != null) {
            try {
                camera.setPreviewDisplay(holder);
                camera.startPreview();
            } catch (Exception e) {
                Log.e(TAG, "start preview failed", e);
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Uses the same swapped size as setPreviewSize and always passes format 0.
        detector.feedFrame(data, config.previewHeight, config.previewWidth, 0, rotation, mirrored);
    }
}
