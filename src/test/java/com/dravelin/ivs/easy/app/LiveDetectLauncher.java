/*
 * Copies -D properties into the preferences and intent extras that LiveDetectActivity reads, then
 * starts it with the FaceFrames cameras. It reads the recording one preview-sized frame at a time
 * into the camera view and prints the prompt and tip whenever they change. Feeding stops when the
 * activity finishes, the recording runs out or no DetectorView is found. The activity is then
 * paused if still open, and its result code and result bundle fields are printed.
 */
package com.dravelin.ivs.easy.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;

import detector.DetectorView;
import util.ResourceUtils;

/**
 * The start: runs LiveDetectActivity under Robolectric as a host app does, with the extras that
 * readIntentParams reads given as -D properties, and plays a raw NV21 recording (-Drecording=FILE,
 * frames of the preview size) to the front or back camera at about 30 frames a second.
 * Surefire picks it up only when named: mvn -B test -Dtest=LiveDetectLauncher -Drecording=...
 */
@RunWith(RobolectricTestRunner.class)
public class LiveDetectLauncher {

    /**
     * Each name is both the -D property read and the key it is stored under; unset properties are
     * left out, so the activity's defaults apply.
     */
    private static final String[] STRING_EXTRAS = {"license", "signKey", "actionList"};
    private static final String[] BOOLEAN_EXTRAS = {"openSound", "isCameraBack", "useEnglish", "highQualityPixel",
            "openLightLive", "checkOcclusion", "checkMaskWear", "closeMouthQuality", "checkMultiFace", "checkGlassesWear"};
    private static final String[] PREFERENCES = {"HSFaceLiveSaveFolder", "HSFaceLiveLogPath"};

    @Test
    public void run() throws Exception {
        SharedPreferences.Editor preferences = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (String name : PREFERENCES) {
            if (System.getProperty(name) != null) {
                preferences.putString(name, System.getProperty(name));
            }
        }
        // Committed before the activity is built, so it sees the folders when it starts.
        preferences.commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class);
        for (String name : STRING_EXTRAS) {
            if (System.getProperty(name) != null) {
                intent.putExtra(name, System.getProperty(name));
            }
        }
        for (String name : BOOLEAN_EXTRAS) {
            if (System.getProperty(name) != null) {
                // Boolean.parseBoolean gives true only for true in any letter case; any other text
                // gives false.
                intent.putExtra(name, Boolean.parseBoolean(System.getProperty(name)));
            }
        }
        if (System.getProperty("actionTimeout") != null) {
            // A value that is not an integer throws NumberFormatException, ending the run before
            // the activity starts.
            intent.putExtra("actionTimeout", Integer.parseInt(System.getProperty("actionTimeout")));
        }

        FaceFrames.addCameras();
        ActivityController<LiveDetectActivity> controller = Robolectric.buildActivity(LiveDetectActivity.class, intent).setup();
        Activity activity = controller.get();
        boolean highQuality = intent.getBooleanExtra("highQualityPixel", false);
        // One frame is 720*1280*3/2 = 1382400 bytes with highQualityPixel and 480*640*3/2 = 460800
        // otherwise; the recording must hold such frames back to back.
        byte[] frame = new byte[(highQuality ? 720 * 1280 : 480 * 640) * 3 / 2];
        String shown = "";
        // The recording property must be set; try-with-resources closes the file whether the loop
        // ends normally or throws.
        try (DataInputStream recording = new DataInputStream(new FileInputStream(System.getProperty("recording")))) {
            DetectorView camera = (DetectorView) ((RelativeLayout) view(activity, "face_preview_container")).getChildAt(0);
            while (camera != null && !activity.isFinishing()) {
                // readFully fills the whole buffer or throws EOFException, so a short last frame
                // is dropped rather than played half-filled.
                recording.readFully(frame);
                camera.onPreviewFrame(frame, null);
                // Sleeping 33 ms gives about 30 frames a second and gives the detection thread
                // time to answer before the looper is idled.
                Thread.sleep(33);
                shadowOf(Looper.getMainLooper()).idle();
                // Hidden views read as empty; the line is printed only when it differs from the
                // last one printed.
                String texts = text(activity, "face_remind_text") + " | " + text(activity, "face_toast_text");
                if (!texts.equals(shown)) {
                    System.out.println("screen: " + texts);
                    shown = texts;
                }
            }
        } catch (EOFException e) {
            System.out.println("the recording ended before the check; leaving the screen");
        }
        // An activity still running is paused, which ends the check as leaving the screen would.
        if (!activity.isFinishing()) {
            controller.pause();
        }

        System.out.println("resultCode: " + shadowOf(activity).getResultCode());
        Intent data = shadowOf(activity).getResultIntent();
        // A run can end without a result intent, so each step is null-checked before fields are
        // printed.
        Bundle result = data == null ? null : data.getBundleExtra("result");
        if (result != null) {
            byte[] image = result.getByteArray("liveImage");
            System.out.println("errorCode: " + result.getInt("errorCode"));
            System.out.println("errorMessage: " + result.getString("errorMessage"));
            System.out.println("liveImage: " + (image == null ? "none" : image.length + " bytes"));
            System.out.println("faceRect: " + result.getParcelable("faceRect"));
        }
    }

    private static View view(Activity activity, String id) {
        return activity.findViewById(ResourceUtils.getResId(activity, "id", id));
    }

    private static String text(Activity activity, String id) {
        TextView view = (TextView) view(activity, id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
