/*
 * Converts an NV21 frame to packed RGB and rotates and mirrors it in the same pass, writing each
 * source pixel directly to its destination. The caller must supply yuv of width*height*3/2 bytes
 * and rgb of at least width*height*3 bytes; no size is checked. Every output pixel is written
 * exactly once, so rgb does not need to be cleared between calls.
 */
package app.liveness;

/**
 * NV21转RGB(每像素3字节)，按顺时针旋转0/90/180/270度后可左右镜像。
 * 旋转90或270度后，输出图像宽为height。
 */
public final class YuvConverter {

    private YuvConverter() {
    }

    public static void convertYuv(byte[] yuv, byte[] rgb, int width, int height, int rotation, boolean mirrored) {
        boolean swap = rotation == 90 || rotation == 270;
        int outWidth = swap ? height : width;
        int frameSize = width * height;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int luma = yuv[y * width + x] & 0xff;
                // NV21 stores one interleaved V,U pair for each 2x2 block after the Y plane:
                // chroma row y>>1, column x rounded down to even. For example, with width 4, pixel
                // (3, 1) reads V at frameSize+2.
                int uvIndex = frameSize + (y >> 1) * width + (x & ~1);
                int v = (yuv[uvIndex] & 0xff) - 128;
                int u = (yuv[uvIndex + 1] & 0xff) - 128;
                // BT.601 coefficients; the int casts truncate toward zero, and clamp keeps each
                // channel within 0..255 before the byte cast.
                int r = clamp(luma + (int) (1.402f * v));
                int g = clamp(luma - (int) (0.344f * u + 0.714f * v));
                int b = clamp(luma + (int) (1.772f * u));

                int dx;
                int dy;
                // Clockwise turn: at 90 degrees, source pixel (x, y) goes to column height-1-y,
                // row x. In a 4x2 frame, pixel (3, 0) lands at (1, 3).
                if (rotation == 90) {
                    dx = height - 1 - y;
                    dy = x;
                } else if (rotation == 180) {
                    dx = width - 1 - x;
                    dy = height - 1 - y;
                } else if (rotation == 270) {
                    dx = y;
                    dy = width - 1 - x;
                } else {
                    dx = x;
                    dy = y;
                }
                // Mirroring is applied after rotation, across the output width.
                if (mirrored) {
                    dx = outWidth - 1 - dx;
                }
                // The row stride is outWidth, which is height for 90 and 270.
                int out = (dy * outWidth + dx) * 3;
                rgb[out] = (byte) r;
                rgb[out + 1] = (byte) g;
                rgb[out + 2] = (byte) b;
            }
        }
    }

    private static int clamp(int value) {
        return value < 0 ? 0 : (value > 255 ? 255 : value);
    }
}
