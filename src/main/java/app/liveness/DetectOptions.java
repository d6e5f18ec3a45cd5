/*
 * Plain holder of detection settings: an allowed eye-distance range, a region of interest given by
 * its four edges, and on/off switches for the mask, occlusion, mouth, multi-face, glasses and
 * flash checks.
 */
package app.liveness;

/**
 * 检测配置，见FaceLiveDetector.applyConfig
 */
public class DetectOptions {
    public int minEyeDistance;
    public int maxEyeDistance;
    public int roiLeft;
    public int roiRight;
    public int roiTop;
    public int roiBottom;
    public boolean checkMaskWear;
    public boolean checkOcclusion;
    public boolean checkMouthOpen;
    public boolean checkMultiFace;
    public boolean checkGlasses;
    public boolean flashMode;
}
