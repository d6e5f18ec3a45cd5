package app.liveness;

/**
 * 检测配置，见FaceLiveDetector.applyConfig
 */
public class DetectOptions {
    public int headAngleLimit;
    public int yawAngleLimit;
    public int eyeCloseThreshold;
    public int mouthOpenThreshold;
    public int lightThreshold;
    public int blurThreshold;
    public boolean checkBlur;
    public boolean checkLight;
    public boolean checkMask;
    public boolean checkOcclusion;
    public boolean checkGlasses;
    public boolean checkMouth;
}
