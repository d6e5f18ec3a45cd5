/*
 * Keeps the latest camera frame together with its size, format, rotation and mirroring, and update
 * replaces them all at once.
 */
package app.liveness;

/**
 * 相机帧缓存，保存自己的副本(相机会复用它的缓冲区)
 */
public class FrameBuffer {
    public byte[] data;
    public int width;
    public int height;
    public int format;
    public int rotation;
    public boolean mirrored;

    /**
     * If data is null, clone throws NullPointerException before any field changes, so the previous
     * frame stays intact.
     */
    public void update(byte[] data, int width, int height, int format, int rotation, boolean mirror) {
        // A new array each frame, so the detection thread never reads a half-written one.
        this.data = data.clone();
        this.width = width;
        this.height = height;
        this.format = format;
        this.rotation = rotation;
        this.mirrored = mirror;
    }
}
