/*
 * Robolectric tests of the liveness pipeline from the caller's side: frames fed to
 * FaceLiveDetector until it reports Live, the checks startDetect makes on an action list, and
 * repeated runs on one detector. They also cover the helpers: YuvConverter's colour and rotation
 * mapping, and ImageSigner's signed image and encrypted packet, each taken apart again to check
 * its layout. Listener callbacks are delivered through the main looper, so the tests idle that
 * looper themselves before reading results.
 */
package app.liveness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import com.dravelin.ivs.easy.app.FaceFrames;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import detector.DetectListener;
import detector.DetectorConfig;

@RunWith(RobolectricTestRunner.class)
public class FaceLiveDetectorTest {

    /** Keeps the last face result the engine reported. */
    private static class Results implements DetectListener {
        FaceInfo faceInfo;
        LivenessResult result;
        /**
         * Counts onMotionStart calls, so a test can check how many actions a run asked for.
         */
        int motionStarts;

        @Override
        public void onFaceResult(FaceInfo faceInfo, LivenessResult result) {
            this.faceInfo = faceInfo;
            this.result = result;
        }

        @Override
        public void onMotionStart(MotionState action) {
            motionStarts++;
        }

        @Override
        public void onMotionResult(MotionState state, ActionStatus status) {
        }

        @Override
        public void onLightColor(ScreenColor color) {
        }
    }

    /**
     * No camera is involved; the tests push frames by hand through feedFrame.
     */
    private static FaceLiveDetector newDetector() throws LivenessException {
        return new FaceLiveDetector(RuntimeEnvironment.getApplication(), null, null, new DetectorConfig());
    }

    // Feeds a live face, shifting a pixel or two between frames, until the engine reports it live.
    private static void feedLiveFace(FaceLiveDetector detector, Results results) throws InterruptedException {
        // Gives up after 10 seconds, so a detector that never reports Live fails the caller's
        // assertion instead of hanging the test.
        long deadline = System.currentTimeMillis() + 10000;
        for (int i = 0; results.result != LivenessResult.Live && System.currentTimeMillis() < deadline; i++) {
            // 640x480 frames at rotation 270, not mirrored; i % 3 cycles the first face argument
            // through 120, 121 and 122.
            detector.feedFrame(FaceFrames.face(120 + i % 3, 170), 640, 480, 0, 270, false);
            // Sleeps to give the detector time to work, then idles the main looper to deliver the
            // callbacks it posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void callerFeedsFramesOfAMovingFaceAndGetsALiveResult() throws Exception {
        FaceLiveDetector detector = newDetector();
        Results results = new Results();
        // A null action list is accepted.
        detector.startDetect(null, results);

        feedLiveFace(detector, results);
        // Released before asserting, so a failed assertion does not leave the detector running.
        detector.release();

        assertEquals(LivenessResult.Live, results.result);
        assertEquals(FaceType.HS_FACE_TYPE_VALID, results.faceInfo.faceType);
        // Expects a face box 240 wide, within 3 either way.
        assertEquals(240, results.faceInfo.width, 3);
        // The image bytes must decode as a bitmap.
        assertNotNull(BitmapFactory.decodeByteArray(results.faceInfo.imageData, 0, results.faceInfo.imageData.length));
    }

    @Test
    public void startDetectRefusesAListWithoutStillOrWithIdleBeforeStill() throws Exception {
        FaceLiveDetector detector = newDetector();
        try {
            // The first list has no Still and must be refused with a message naming Still. The
            // second puts Idle before Still, and its message must name Idle.
            for (MotionState[] list : new MotionState[][]{{MotionState.Nod, MotionState.Blink},
                    {MotionState.Nod, MotionState.Idle, MotionState.Still}}) {
                ArrayList<DetectConfig> actions = new ArrayList<>();
                for (MotionState state : list) {
                    DetectConfig config = new DetectConfig();
                    config.currentAction = state;
                    actions.add(config);
                }
                try {
                    detector.startDetect(actions, new Results());
                    fail("refused: " + Arrays.toString(list));
                } catch (LivenessException expected) {
                    // The list length tells the two cases apart: 2 for the first list, 3 for the
                    // second.
                    assertTrue(expected.getMessage(), expected.getMessage().contains(
                            list.length == 2 ? "Still" : "Idle"));
                }
            }
        } finally {
            detector.release();
        }
    }

    @Test
    public void startDetectAgainAsksOnlyForTheNewActions() throws Exception {
        FaceLiveDetector detector = newDetector();
        DetectConfig still = new DetectConfig();
        still.currentAction = MotionState.Still;
        still.actionTimeoutMs = 8000;
        ArrayList<DetectConfig> actions = new ArrayList<>();
        actions.add(still);
        try {
            // Two runs on one detector with the same list. Each run must reach Live and start
            // exactly one motion, so the second run asks only for its own action instead of
            // repeating the first run's.
            for (int run = 1; run <= 2; run++) {
                Results results = new Results();
                detector.startDetect(actions, results);
                feedLiveFace(detector, results);
                assertEquals("run " + run, LivenessResult.Live, results.result);
                assertEquals("run " + run, 1, results.motionStarts);
            }
        } finally {
            detector.release();
        }
    }

    /**
     * Builds a uniform NV21 frame: the Y plane filled with luma, then V,U pairs in NV21 order. A
     * 2x2 frame gives 4 Y bytes and one V,U pair.
     */
    private static byte[] nv21(int width, int height, int luma, int u, int v) {
        byte[] yuv = new byte[width * height * 3 / 2];
        Arrays.fill(yuv, 0, width * height, (byte) luma);
        for (int i = width * height; i < yuv.length; i += 2) {
            yuv[i] = (byte) v;
            yuv[i + 1] = (byte) u;
        }
        return yuv;
    }

    @Test
    public void yuvConverterGivesRgbColours() {
        byte[] rgb = new byte[2 * 2 * 3];
        // Neutral chroma (128) makes u and v zero, so every channel equals the luma, 200.
        YuvConverter.convertYuv(nv21(2, 2, 200, 128, 128), rgb, 2, 2, 0, false);
        assertArrayEquals(new int[]{200, 200, 200}, pixel(rgb, 0));

        // Luma 76, u 85 and v 255 give u=-43 and v=127. Then r=76+178=254,
        // g=76-(int)(-14.8+90.7)=1, and b=76+(int)(-76.2)=0, which is close to pure red.
        YuvConverter.convertYuv(nv21(2, 2, 76, 85, 255), rgb, 2, 2, 0, false);
        int[] red = pixel(rgb, 3);
        assertTrue(Arrays.toString(red), red[0] > 240 && red[1] < 15 && red[2] < 15);
    }

    private static int[] pixel(byte[] rgb, int index) {
        // Masks with 0xff to read the signed bytes as 0..255.
        return new int[]{rgb[index * 3] & 0xff, rgb[index * 3 + 1] & 0xff, rgb[index * 3 + 2] & 0xff};
    }

    @Test
    public void yuvConverterRotatesClockwiseThenMirrors() {
        // A 4x2 frame, dark but for its top-right pixel (3, 0).
        byte[] yuv = nv21(4, 2, 0, 128, 128);
        // Only the Y byte of pixel (3, 0) is raised. Chroma stays neutral, so that pixel comes out
        // as 255 in every channel and all others as 0.
        yuv[3] = (byte) 255;
        int[][] cases = {
                // rotation, mirrored, output width, where the pixel lands (x, y)
                {0, 0, 4, 3, 0}, {90, 0, 2, 1, 3}, {180, 0, 4, 0, 1}, {270, 0, 2, 0, 0}, {90, 1, 2, 0, 3}, {0, 1, 4, 0, 0}};
        for (int[] c : cases) {
            byte[] rgb = new byte[4 * 2 * 3];
            YuvConverter.convertYuv(yuv, rgb, 4, 2, c[0], c[1] == 1);
            int lit = -1;
            // Scans all eight output pixels; exactly one should be lit.
            for (int i = 0; i < 8; i++) {
                if (pixel(rgb, i)[0] == 255) {
                    lit = i;
                }
            }
            // The expected index is y*outWidth+x; rotation 90 gives 3*2+1 = 7.
            assertEquals("rotation " + c[0] + " mirrored " + c[1], c[4] * c[2] + c[3], lit);
        }
    }

    private static byte[] signedImage() throws Exception {
        // A small uniform grey bitmap keeps the JPEG short.
        Bitmap bitmap = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF808080);
        return ImageSigner.buildSignedImage(bitmap, new JSONObject().put("faceRect", "r"));
    }

    // The digest in the comment segment, checked against the image and info it carries.
    private static boolean digestHolds(byte[] signed) throws Exception {
        // Bytes 0-1 are SOI and 2-3 the marker, so bytes 4-5 hold the segment length. It includes
        // its own two bytes, so the comment is length-2 bytes starting at 6.
        int length = (signed[4] & 0xff) << 8 | (signed[5] & 0xff);
        String[] comment = new String(signed, 6, length - 2, StandardCharsets.UTF_8).split("\n");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Rebuilds the hashed input. The segment occupies bytes 2 to 3+length, so SOI plus
        // everything from 4+length onward is the original JPEG, followed by the JSON line.
        digest.update(signed, 0, 2);
        digest.update(signed, 4 + length, signed.length - 4 - length);
        digest.update(comment[0].getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().equals(comment[1]);
    }

    @Test
    public void signedImageOpensAsJpegAndItsDigestCatchesAChangedByte() throws Exception {
        byte[] signed = signedImage();

        // Still decodes, showing that the inserted segment keeps the file a valid JPEG.
        assertNotNull(BitmapFactory.decodeByteArray(signed, 0, signed.length));
        // The JSON sits in the segment in clear text.
        assertTrue(new String(signed, StandardCharsets.UTF_8).contains("\"faceRect\":\"r\""));
        assertTrue(digestHolds(signed));
        // Flips one bit in the JPEG data near the end; the stored digest must then no longer
        // match.
        signed[signed.length - 10] ^= 1;
        assertFalse(digestHolds(signed));
    }

    @Test
    public void packetTakenApartWithItsKeyGivesBackTheSignedImage() throws Exception {
        byte[] signed = signedImage();
        // 16 ASCII characters make an AES-128 key.
        String key = "0123456789abcdef";

        // Reads the fields back in the order buildPacket writes them: lic length and bytes, key
        // length and bytes, 16-byte IV, then the ciphertext.
        DataInputStream packet = new DataInputStream(new ByteArrayInputStream(ImageSigner.buildPacket(signed, "LIC", key)));
        byte[] lic = new byte[packet.readInt()];
        packet.readFully(lic);
        byte[] packedKey = new byte[packet.readInt()];
        packet.readFully(packedKey);
        byte[] iv = new byte[16];
        packet.readFully(iv);
        byte[] encrypted = packet.readAllBytes();

        assertEquals("LIC", new String(lic, StandardCharsets.UTF_8));
        assertEquals(key, new String(packedKey, StandardCharsets.US_ASCII));
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(packedKey, "AES"), new IvParameterSpec(iv));
        // Decrypting with the packed key and IV must give back the signed image byte for byte.
        assertArrayEquals(signed, cipher.doFinal(encrypted));
    }
}
