package app.liveness;

/**
 * 人脸信息。人脸框的x、y、width、height依次存在yaw、pitch、roll、blur中
 */
public class FaceInfo {
    public FaceType faceType;
    public int faceId;
    public float yaw;
    public float pitch;
    public float roll;
    public float blur;
    public float quality;
    public byte[] imageData;
}
