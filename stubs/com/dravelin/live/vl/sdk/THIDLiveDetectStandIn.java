// Stand-in for the native face-liveness library (the maker's compiled face and liveness model,
// which can't be had here). Plain rules, each answer computed from the frames it is given:
// the face is the largest bright region of the RGB frame on a darker background, a live face
// changes between frames, a held-up photo gives the same picture every frame, and each action
// is seen from the way the face box moves or the face darkens. It verifies no licence: any
// licence given to init is refused.
package com.dravelin.live.vl.sdk;

import com.sun.jna.Memory;
import com.sun.jna.ptr.IntByReference;

import java.io.File;
import java.io.FileWriter;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

class THIDLiveDetectStandIn implements THIDLiveDetectLibrary {

    /** The model file that init looks for in modelRoot (copied there from assets/HSFaceData). */
    static final String MODEL_FILE = "hs_live_model.dat";
    static final int ERROR_NO_MODEL = 1001;
    static final int ERROR_LICENSE_REFUSED = 1002;

    private static final int BRIGHTNESS = 100;    // a face pixel's mean channel value is above this
    private static final int MIN_REGION = 64;     // smaller bright spots are noise
    private static final int FEW_FRAMES = 5;
    private static final float EYE_SHARE = 0.4f;  // eye distance as a share of the box width
    private static final int COLOR_MARGIN = 40;

    private final Map<String, String> config = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private boolean initialized;

    // The run's state, cleared by reset.
    private byte[] lastFrame;
    private int frames;
    private int changedFrames;
    private int flashColor;
    private int lastAction;
    private Face baseFace;
    private Face lastFace;
    private int stillFrames;
    private int lostFrames;

    /** The largest bright region: its box, its mean colour and the mean brightness of the box's upper half. */
    private static class Face {
        int left;
        int top;
        int right;
        int bottom;
        int pixels;
        long sumR;
        long sumG;
        long sumB;
        float upperBrightness;

        float width() {
            return right - left + 1;
        }

        float height() {
            return bottom - top + 1;
        }

        float centreX() {
            return (left + right) / 2f;
        }

        float centreY() {
            return (top + bottom) / 2f;
        }
    }

    @Override
    public synchronized int init(String modelRoot, String appId, String licFile) {
        if (licFile != null) {
            log("init refused: no licence can be verified");
            return ERROR_LICENSE_REFUSED;
        }
        if (!new File(modelRoot, MODEL_FILE).isFile()) {
            log("init failed: no model in " + modelRoot);
            return ERROR_NO_MODEL;
        }
        initialized = true;
        reset();
        return 0;
    }

    @Override
    public synchronized void uninit() {
        initialized = false;
        reset();
    }

    @Override
    public synchronized void reset() {
        lastFrame = null;
        frames = 0;
        changedFrames = 0;
        flashColor = 0;
        lastAction = 0;
        baseFace = null;
        lastFace = null;
        stillFrames = 0;
        lostFrames = 0;
    }

    @Override
    public synchronized void setLiveConfig(String key, String value) {
        config.put(key, value);
    }

    @Override
    public void checkLicExpire(String licFile, IntByReference status) {
        // No licence is read, so the status stays as given.
    }

    @Override
    public void createRandomKey(byte[] key, int length) {
        for (int i = 0; i < length; i++) {
            key[i] = (byte) (33 + random.nextInt(94));
        }
    }

    @Override
    public synchronized void setFlashColor(int color) {
        flashColor = color;
    }

    @Override
    public synchronized void liveDetectSingle(byte[] rgb, int width, int height, THIDFaceLiveResult result) {
        if (!initialized) {
            return;
        }
        inspect(rgb, width, height, result);
        if (result.faceInspector.faceType == 1) {
            trackChange(rgb);
            if (frames >= FEW_FRAMES) {
                result.liveStatus = changedFrames > 0 ? 1 : 2;
            }
        }
        result.liveScore = frames > 1 ? changedFrames / (float) (frames - 1) : 0;
        log("single faceType=" + result.faceInspector.faceType + " liveStatus=" + result.liveStatus
                + " frames=" + frames + " changed=" + changedFrames);
    }

    @Override
    public synchronized void liveDetectFrame(byte[] rgb, int width, int height, int actionCode,
                                             THIDFaceLiveResult result) {
        if (!initialized) {
            return;
        }
        Face face = inspect(rgb, width, height, result);
        trackChange(rgb);
        if (actionCode != lastAction) {
            lastAction = actionCode;
            baseFace = face;
            lastFace = null;
            stillFrames = 0;
            lostFrames = 0;
        }

        if (actionCode == 6) {
            result.liveStatus = changedFrames > 0 ? 1 : 2;
            result.data = new Memory(rgb.length);
            result.data.write(0, rgb, 0, rgb.length);
            result.width = width;
            result.height = height;
        } else if (actionCode >= 1 && actionCode <= 5) {
            if (face == null) {
                lostFrames++;
                result.liveStatus = lostFrames >= FEW_FRAMES ? 3 : 0;
            } else {
                lostFrames = 0;
                if (baseFace == null) {
                    baseFace = face;
                }
                result.liveStatus = judgeAction(actionCode, face);
                lastFace = face;
            }
        }
        result.liveScore = frames > 1 ? changedFrames / (float) (frames - 1) : 0;
        log("action=" + actionCode + " flash=" + flashColor + " faceType=" + result.faceInspector.faceType
                + " liveStatus=" + result.liveStatus);
    }

    // 6 when the action is seen, 4 when the other head move is seen, else 0.
    private int judgeAction(int actionCode, Face face) {
        if (actionCode == 1) {
            if (flashColor != 0) {
                return showsFlashColor(face) ? 6 : 0;
            }
            boolean still = lastFace != null
                    && Math.abs(face.centreX() - lastFace.centreX()) < face.width() / 20
                    && Math.abs(face.centreY() - lastFace.centreY()) < face.height() / 20;
            stillFrames = still ? stillFrames + 1 : 0;
            return stillFrames >= FEW_FRAMES ? 6 : 0;
        }
        boolean upDown = Math.abs(face.centreY() - baseFace.centreY()) >= baseFace.height() / 10;
        boolean sideways = Math.abs(face.centreX() - baseFace.centreX()) >= baseFace.width() / 10;
        if (actionCode == 2) {
            return upDown ? 6 : (sideways ? 4 : 0);
        }
        if (actionCode == 3) {
            return sideways ? 6 : (upDown ? 4 : 0);
        }
        // Blink and OpenMouth measure from the most open-eyed, and the shortest, face seen in the action.
        if (actionCode == 4) {
            if (face.upperBrightness > baseFace.upperBrightness) {
                baseFace = face;
            }
            return face.upperBrightness < baseFace.upperBrightness * 0.85f ? 6 : 0;
        }
        if (face.height() < baseFace.height()) {
            baseFace = face;
        }
        return face.height() >= baseFace.height() * 1.1f ? 6 : 0;
    }

    // 1 white: the channels close together; 2 red, 3 green, 4 blue: that channel well above the others.
    private boolean showsFlashColor(Face face) {
        long[] mean = {face.sumR / face.pixels, face.sumG / face.pixels, face.sumB / face.pixels};
        if (flashColor == 1) {
            long max = Math.max(mean[0], Math.max(mean[1], mean[2]));
            long min = Math.min(mean[0], Math.min(mean[1], mean[2]));
            return max - min < COLOR_MARGIN;
        }
        int channel = flashColor - 2;
        for (int i = 0; i < 3; i++) {
            if (i != channel && mean[channel] < mean[i] + COLOR_MARGIN) {
                return false;
            }
        }
        return true;
    }

    private void trackChange(byte[] rgb) {
        if (lastFrame != null && !Arrays.equals(lastFrame, rgb)) {
            changedFrames++;
        }
        frames++;
        lastFrame = rgb.clone();
    }

    // Finds the bright regions, fills faceInspector and returns the largest region, or null.
    private Face inspect(byte[] rgb, int width, int height, THIDFaceLiveResult result) {
        boolean[] seen = new boolean[width * height];
        int[] stack = new int[width * height];
        int regions = 0;
        Face face = null;
        for (int start = 0; start < seen.length; start++) {
            if (seen[start] || !bright(rgb, start)) {
                continue;
            }
            Face found = new Face();
            found.left = found.right = start % width;
            found.top = found.bottom = start / width;
            int size = 0;
            seen[start] = true;
            stack[size++] = start;
            while (size > 0) {
                int p = stack[--size];
                int x = p % width;
                int y = p / width;
                found.left = Math.min(found.left, x);
                found.right = Math.max(found.right, x);
                found.top = Math.min(found.top, y);
                found.bottom = Math.max(found.bottom, y);
                found.pixels++;
                found.sumR += rgb[p * 3] & 0xff;
                found.sumG += rgb[p * 3 + 1] & 0xff;
                found.sumB += rgb[p * 3 + 2] & 0xff;
                int[] next = {x > 0 ? p - 1 : -1, x < width - 1 ? p + 1 : -1,
                        y > 0 ? p - width : -1, y < height - 1 ? p + width : -1};
                for (int n : next) {
                    if (n >= 0 && !seen[n] && bright(rgb, n)) {
                        seen[n] = true;
                        stack[size++] = n;
                    }
                }
            }
            if (found.pixels >= MIN_REGION) {
                regions++;
                if (face == null || found.pixels > face.pixels) {
                    face = found;
                }
            }
        }

        THIDFaceLiveResult.FaceInspector inspector = result.faceInspector;
        inspector.faceNum = regions;
        if (face == null) {
            inspector.faceType = 0;
            return null;
        }
        face.upperBrightness = meanBrightness(rgb, width, face.left, face.top, face.right,
                face.top + (face.bottom - face.top) / 2);
        THIDFaceRect rect = inspector.faceRect;
        rect.x = face.left;
        rect.y = face.top;
        rect.width = face.width();
        rect.height = face.height();
        THIDFacePoint points = inspector.facePoint;
        place(points.left_eye, rect, 0.3f, 0.4f);
        place(points.right_eye, rect, 0.3f + EYE_SHARE, 0.4f);
        place(points.nose_tip, rect, 0.5f, 0.6f);
        place(points.left_mouth, rect, 0.35f, 0.8f);
        place(points.right_mouth, rect, 0.65f, 0.8f);
        place(points.top_mouth, rect, 0.5f, 0.75f);
        place(points.bottom_mouth, rect, 0.5f, 0.85f);

        float eyeDistance = rect.width * EYE_SHARE;
        if (regions > 1 && !"1".equals(config.get("allow_many_face"))) {
            inspector.faceType = 2;
        } else if (face.left == 0 || face.top == 0 || face.right == width - 1 || face.bottom == height - 1) {
            inspector.faceType = 5;
        } else if (eyeDistance < configValue("min_eye_dist", 0)) {
            inspector.faceType = 4;
        } else if (eyeDistance > configValue("max_eye_dist", Integer.MAX_VALUE)) {
            inspector.faceType = 3;
        } else {
            inspector.faceType = 1;
        }
        return face;
    }

    private static boolean bright(byte[] rgb, int pixel) {
        int sum = (rgb[pixel * 3] & 0xff) + (rgb[pixel * 3 + 1] & 0xff) + (rgb[pixel * 3 + 2] & 0xff);
        return sum > BRIGHTNESS * 3;
    }

    private static float meanBrightness(byte[] rgb, int width, int left, int top, int right, int bottom) {
        long sum = 0;
        for (int y = top; y <= bottom; y++) {
            for (int x = left; x <= right; x++) {
                int p = (y * width + x) * 3;
                sum += (rgb[p] & 0xff) + (rgb[p + 1] & 0xff) + (rgb[p + 2] & 0xff);
            }
        }
        return sum / (3f * (right - left + 1) * (bottom - top + 1));
    }

    private static void place(THIDFacePoint.Point point, THIDFaceRect rect, float shareX, float shareY) {
        point.x = rect.x + rect.width * shareX;
        point.y = rect.y + rect.height * shareY;
    }

    private int configValue(String key, int fallback) {
        String value = config.get(key);
        return value == null ? fallback : Integer.parseInt(value);
    }

    // Appends each decision as a line to debug_log_path, when it is set.
    private void log(String line) {
        String path = config.get("debug_log_path");
        if (path == null) {
            return;
        }
        try (FileWriter writer = new FileWriter(path, true)) {
            writer.write(line + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
