/*
 * Drives LiveDetectActivity end to end under Robolectric. Each test starts it with intent extras,
 * plays FaceFrames buffers to the DetectorView that is the first child of face_preview_container,
 * and checks the returned result bundle or the texts, colours and layout shown. Detection answers
 * come from THIDLiveDetectStandIn, so frames are built to meet its rules: a face must change
 * between frames, and moves are read from how the face box shifts or changes height. run is the
 * shared loop, and the frame lambdas may read the screen to decide what the face does next.
 */
package com.dravelin.ivs.easy.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Insets;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.DisplayCutout;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravelin.ivs.easy.view.FaceLayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import detector.DetectorView;
import util.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class LiveDetectActivityTest {

    /**
     * Gives the NV21 buffer for the i-th frame of a run; it is called before each feed, so a
     * lambda can look at the current prompt and answer it.
     */
    interface FrameSource {
        byte[] frame(int index);
    }

    @Before
    public void setUp() {
        // Every test starts with the two cameras registered and the camera permission granted; the
        // permission test denies it again.
        FaceFrames.addCameras();
    }

    /**
     * actionList is a string of action digits played in order; as the tests below use them, 1 is
     * keep still, 2 is nod and 5 is open mouth.
     */
    private static ActivityController<LiveDetectActivity> start(String actionList) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class);
        intent.putExtra("actionList", actionList);
        return start(intent);
    }

    private static ActivityController<LiveDetectActivity> start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the camera view exists
        // before any frame is fed.
        return Robolectric.buildActivity(LiveDetectActivity.class, intent).setup();
    }

    private static View view(Activity activity, String id) {
        // Views and strings are looked up by resource name through ResourceUtils rather than
        // through R.
        return activity.findViewById(ResourceUtils.getResId(activity, "id", id));
    }

    private static String text(Activity activity, String id) {
        return ((TextView) view(activity, id)).getText().toString();
    }

    private static String string(Activity activity, String name) {
        return activity.getString(ResourceUtils.getResId(activity, "string", name));
    }

    // Plays frames to the camera view until the activity finishes, and returns the host's result bundle.
    private static Bundle run(Activity activity, FrameSource source) throws Exception {
        DetectorView camera = (DetectorView) ((RelativeLayout) view(activity, "face_preview_container")).getChildAt(0);
        // Twenty seconds caps a check that never ends, so the assertion below fails instead of the
        // test hanging.
        long deadline = System.currentTimeMillis() + 20000;
        for (int i = 0; !activity.isFinishing() && System.currentTimeMillis() < deadline; i++) {
            FaceFrames.feed(camera, source.frame(i));
        }
        assertTrue("the check should end", activity.isFinishing());
        return result(activity);
    }

    private static Bundle result(Activity activity) {
        // Every path that returns a result must finish with RESULT_OK; the outcome is told by
        // errorCode inside the result bundle.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("result");
    }

    // A live face shifts a pixel or two between frames.
    private static byte[] liveFace(int index) {
        // The left edge cycles through 120, 121 and 122, so consecutive buffers always differ,
        // while the top stays at 170.
        return FaceFrames.face(120 + index % 3, 170);
    }

    @Test
    public void silentCheckPassesALiveFaceAndSavesItsImage() throws Exception {
        File folder = Files.createTempDirectory("live").toFile();
        // The image is saved into the folder named by this preference, so it is pointed at a fresh
        // temporary folder and committed before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("HSFaceLiveSaveFolder", folder.getPath()).commit();

        Bundle result = run(start("1").get(), LiveDetectActivityTest::liveFace);

        assertEquals(0, result.getInt("errorCode"));
        byte[] image = result.getByteArray("liveImage");
        assertTrue(image.length > 0);
        RectF faceRect = result.getParcelable("faceRect");
        // The rect is in upright picture coordinates: the top must be exactly 170 and the width
        // 240 within 3 pixels.
        assertEquals(170, faceRect.top, 0);
        assertEquals(240, faceRect.width(), 3);
        // Exactly one file ending in -0.jpg must be saved, and it must hold the same bytes as
        // liveImage.
        File[] saved = folder.listFiles((dir, name) -> name.endsWith("-0.jpg"));
        assertEquals(1, saved.length);
        assertArrayEquals(image, Files.readAllBytes(saved[0].toPath()));
    }

    @Test
    public void silentCheckFailsAHeldPhoto() throws Exception {
        // One buffer is reused for every frame, so nothing ever changes and THIDLiveDetectStandIn
        // reports liveStatus 2; the activity ends with errorCode 1 but still returns an image.
        byte[] photo = FaceFrames.face(120, 170);

        Bundle result = run(start("1").get(), i -> photo);

        assertEquals(1, result.getInt("errorCode"));
        assertNotNull(result.getByteArray("liveImage"));
    }

    @Test
    public void actionSequenceShowsEachPromptAndPassesTheRightMoves() throws Exception {
        LiveDetectActivity activity = start("12").get();
        String nod = string(activity, "nodHeadText");
        List<String> prompts = new ArrayList<>();

        // During the nod prompt the top alternates between 170 and 210, a 40 pixel move that
        // exceeds the 30 pixels (a tenth of the 300 box height) THIDLiveDetectStandIn needs for an
        // up-down move. Otherwise the face only jitters sideways by up to 2 pixels.
        Bundle result = run(activity, i -> {
            // Only changes of prompt are recorded, so the list gives the order in which the
            // prompts appeared.
            String prompt = text(activity, "face_remind_text");
            if (prompts.isEmpty() || !prompts.get(prompts.size() - 1).equals(prompt)) {
                prompts.add(prompt);
            }
            // A nod: the head goes down and up again.
            return nod.equals(prompt) ? FaceFrames.face(120, 170 + i % 2 * 40) : liveFace(i);
        });

        assertEquals(0, result.getInt("errorCode"));
        // keepStillText must appear, and the nod prompt must come after it, as in the order 12.
        int still = prompts.indexOf(string(activity, "keepStillText"));
        assertTrue(prompts.toString(), still >= 0 && prompts.indexOf(nod) > still);
    }

    @Test
    public void nodAnsweredByShakingIsIncorrect() throws Exception {
        LiveDetectActivity activity = start("21").get();
        String nod = string(activity, "nodHeadText");

        // During the nod prompt the face moves sideways by 40 pixels, above the 24 (a tenth of the
        // 240 box width) THIDLiveDetectStandIn needs for a sideways move, while the top stays put.
        Bundle result = run(activity, i -> nod.equals(text(activity, "face_remind_text"))
                ? FaceFrames.face(120 + i % 2 * 40, 170) : liveFace(i));

        assertEquals(6, result.getInt("errorCode"));
    }

    @Test
    public void openMouthPassesWhenTheMouthIsAlreadyOpenAsTheActionBegins() throws Exception {
        LiveDetectActivity activity = start("15").get();
        String openMouth = string(activity, "openMouthText");
        // A one-element array lets the lambda keep a counter, since captured locals must be
        // effectively final.
        int[] promptedFrames = {0};

        Bundle result = run(activity, i -> {
            String prompt = text(activity, "face_remind_text");
            if (openMouth.equals(prompt)) {
                promptedFrames[0]++;
            }
            // The mouth opens once Still has passed, closes on the prompt's fourth frame and opens again.
            boolean open = promptedFrames[0] > 0 ? promptedFrames[0] <= 3 || promptedFrames[0] > 6 : prompt.isEmpty();
            // Open frames are 360 high and closed ones 300. The height rule in
            // THIDLiveDetectStandIn measures from the shortest face seen in the action, so a mouth
            // already open at the start only counts after closing to 300 and reopening, since 360
            // reaches 1.1 × 300 = 330.
            return FaceFrames.frame(120 + i % 3, 170, 240, open ? 360 : 300, FaceFrames.SKIN, FaceFrames.SKIN);
        });

        assertEquals(0, result.getInt("errorCode"));
    }

    @Test
    public void noMoveWithinTheActionTimeoutTimesOut() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class);
        // actionTimeout 3 with a nod first: liveFace never moves the top, so no up-down move is
        // seen and the check ends with errorCode 4.
        intent.putExtra("actionList", "21").putExtra("actionTimeout", 3);

        Bundle result = run(start(intent).get(), LiveDetectActivityTest::liveFace);

        assertEquals(4, result.getInt("errorCode"));
    }

    @Test
    public void flashCheckShowsTheEngineColoursAndPassesFacesThatShowThem() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class);
        // openLightLive turns on the flash check, in which the mask is painted in a series of
        // colours that the face has to reflect.
        intent.putExtra("openLightLive", true);
        LiveDetectActivity activity = start(intent).get();
        FaceLayerView mask = (FaceLayerView) view(activity, "face_mask_layer");
        List<Integer> colours = new ArrayList<>();

        Bundle result = run(activity, i -> {
            // The colour the mask is painted in (Robolectric's default graphics draw no pixels).
            int colour = ReflectionHelpers.<Integer>getField(mask, "bgColor");
            // Only changes of colour are kept, giving the sequence of colours the mask went
            // through.
            if (colours.isEmpty() || colours.get(colours.size() - 1) != colour) {
                colours.add(colour);
            }
            // The face lit by the screen: a full channel shows bright, an empty one dim.
            int lit = 0;
            // Covers blue, green and red in turn and leaves alpha out; red 0xFFFF0000 lights the
            // face as 0xF05050 and white as 0xF0F0F0.
            for (int shift = 0; shift <= 16; shift += 8) {
                lit |= ((colour >> shift & 0xff) == 0xff ? 0xF0 : 0x50) << shift;
            }
            return FaceFrames.frame(120 + i % 3, 170, 240, 300, lit, lit);
        });

        assertEquals(0, result.getInt("errorCode"));
        // The mask must end white after having shown red, green and blue.
        assertEquals(0xFFFFFFFF, (int) colours.get(colours.size() - 1));
        assertTrue(colours.toString(), colours.contains(0xFFFF0000) && colours.contains(0xFF00FF00)
                && colours.contains(0xFF0000FF));
    }

    @Test
    public void faceTipsTellNoFaceAndAFaceTooFarInEitherLanguage() throws Exception {
        ActivityController<LiveDetectActivity> controller = start("1");
        LiveDetectActivity activity = controller.get();
        DetectorView camera = (DetectorView) ((RelativeLayout) view(activity, "face_preview_container")).getChildAt(0);

        // A frame of width 0 has no face, so after one frame the toast must read faceNullText.
        FaceFrames.feed(camera, FaceFrames.frame(0, 0, 0, 0, 0, 0));
        assertEquals(string(activity, "faceNullText"), text(activity, "face_toast_text"));
        String far = string(activity, "faceFarText");
        long deadline = System.currentTimeMillis() + 3000;
        // A small 100x120 box away from the picture edges is fed for up to 3 seconds until the far
        // tip shows.
        while (!far.equals(text(activity, "face_toast_text")) && System.currentTimeMillis() < deadline) {
            FaceFrames.feed(camera, FaceFrames.frame(190, 250, 100, 120, FaceFrames.SKIN, FaceFrames.SKIN));
        }
        assertEquals(far, text(activity, "face_toast_text"));
        // Pausing finishes this activity before a second one starts with useEnglish, which
        // switches the tip and prompt to the En strings.
        controller.pause();

        Intent english = new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class);
        controller = start(english.putExtra("useEnglish", true));
        activity = controller.get();
        camera = (DetectorView) ((RelativeLayout) view(activity, "face_preview_container")).getChildAt(0);
        FaceFrames.feed(camera, FaceFrames.frame(0, 0, 0, 0, 0, 0));
        assertEquals(string(activity, "faceNullTextEn"), text(activity, "face_toast_text"));
        assertEquals(string(activity, "facePrepareTextEn"), text(activity, "face_remind_text"));
        controller.pause();
    }

    @Test
    public void errorEndsReturnTheirCodes() {
        LiveDetectActivity activity = start("1").get();
        // Each end is checked on a fresh activity: the quit button gives 8, action list 9 gives 7,
        // and a licence extra, which THIDLiveDetectStandIn refuses at init, gives 2.
        view(activity, "face_quit_button").performClick();
        assertEquals(8, result(activity).getInt("errorCode"));

        assertEquals(7, result(start("9").get()).getInt("errorCode"));

        Intent licensed = new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class);
        assertEquals(2, result(start(licensed.putExtra("license", "LIC")).get()).getInt("errorCode"));

        // Leaving the screen before the check ends finishes the activity with RESULT_CANCELED.
        ActivityController<LiveDetectActivity> left = start("1").pause();
        assertTrue(left.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(left.get()).getResultCode());
    }

    @Test
    public void thePermissionDialogKeepsTheCheckAndARefusalEndsItWithCode3() throws Exception {
        String[] camera = {Manifest.permission.CAMERA};
        // With the permission denied the activity asks for it, and pausing for that dialog must
        // not end the check.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(camera);
        ActivityController<LiveDetectActivity> refused = start("1");
        refused.pause();
        assertFalse(refused.get().isFinishing());
        // A refusal delivered through onRequestPermissionsResult ends the check with errorCode 3.
        refused.get().onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(3, result(refused.get()).getInt("errorCode"));

        ActivityController<LiveDetectActivity> granted = start("1");
        // The activity must have requested exactly the camera permission; granting it, answering
        // the request and resuming then let a silent check pass.
        assertArrayEquals(camera, shadowOf(granted.get()).getLastRequestedPermission().requestedPermissions);
        granted.pause();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(camera);
        granted.get().onRequestPermissionsResult(0, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        granted.resume();
        assertEquals(0, run(granted.get(), LiveDetectActivityTest::liveFace).getInt("errorCode"));
    }

    @Test
    public void aDisplayCutoutLaysTheWindowIntoItsShortEdges() {
        // The cutout is 80 pixels deep along the top edge, and the window must then be laid out
        // into the short edges.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayCutout(
                new DisplayCutout(Insets.of(0, 80, 0, 0), null, new Rect(440, 0, 640, 80), null, null));

        LiveDetectActivity activity = start("1").get();

        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xxhdpi")
    public void portraitLayoutPlacesThePreviewAndTheHollowAsTheCommentsCompute() {
        // w360dp-h640dp at xxhdpi (3x) gives a 1080x1920 pixel screen, the numbers the
        // expectations below use.
        ActivityController<LiveDetectActivity> controller = start("1");
        LiveDetectActivity activity = controller.get();

        // A 1080 px wide portrait screen: a 648x864 preview centred, 1920 / 8 from the top.
        RelativeLayout.LayoutParams preview = (RelativeLayout.LayoutParams) view(activity, "face_preview_container").getLayoutParams();
        // 648 is 0.6 of the 1080 width and 864 is 648 × 4 / 3, the 3:4 shape of the upright frame;
        // the left margin is (1080 - 648) / 2 = 216 and the top margin 240.
        assertEquals(648, preview.width);
        assertEquals(864, preview.height);
        assertEquals((1080 - 648) / 2, preview.leftMargin);
        assertEquals(1920 / 8, preview.topMargin);
        // The 648 hollow lies 108 px below the preview top; the ring container is one pixel larger on each side.
        RelativeLayout.LayoutParams hollow = (RelativeLayout.LayoutParams) view(activity, "face_ring_rl").getLayoutParams();
        // 240 + 108 - 1 = 347 and 216 - 1 = 215.
        assertEquals(1920 / 8 + 108 - 1, hollow.topMargin);
        assertEquals((1080 - 648) / 2 - 1, hollow.leftMargin);
        assertEquals(650, hollow.width);
        // A 777 px ring, offset 64 px up and left of the hollow.
        RelativeLayout.LayoutParams ring = (RelativeLayout.LayoutParams) view(activity, "face_mask_ring").getLayoutParams();
        assertEquals(777, ring.width);
        // 216 - 64 = 152, and the top is 240 + 108 - 64 = 284.
        assertEquals((1080 - 648) / 2 - 64, ring.leftMargin);
        assertEquals(1920 / 8 + 108 - 64, ring.topMargin);
        controller.pause();
    }
}
