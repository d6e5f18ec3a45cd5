/*
 * Per-frame face data for listeners: type, face count, bounding box, live score and image bytes.
 */
package app.liveness;

/**
 * 人脸信息
 */
public class FaceInfo {
    public FaceType faceType;
    public int faceCount;
    public float x;
    public float y;
    public float width;
    public float height;
    public float liveScore;
    public byte[] imageData;
}
