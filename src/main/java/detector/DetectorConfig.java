/*
 * Plain camera settings that DetectorView reads: which camera to use and the preview size.
 */
package detector;

/**
 * 相机预览配置
 */
public class DetectorConfig {
    /**
     * "1"前置，"0"后置，同Camera.CameraInfo.CAMERA_FACING_*
     */
    public String cameraFacing;
    public int previewWidth;
    public int previewHeight;
}
