package com.dravelin.ivs.easy.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import detector.DetectorView;
import util.ResourceUtils;

@RunWith(RobolectricTestRunner.class)
public class LiveDetectActivityTest {

    @Before
    public void setUp() {
        FaceFrames.addCameras();
    }

    private ActivityController<LiveDetectActivity> start(Intent intent) {
        return Robolectric.buildActivity(LiveDetectActivity.class, intent).setup();
    }

    private static Intent intent() {
        return new Intent(RuntimeEnvironment.getApplication(), LiveDetectActivity.class);
    }

    private static DetectorView cameraView(Activity activity) {
        RelativeLayout container = activity.findViewById(ResourceUtils.getResId(activity, "id", "face_preview_container"));
        return (DetectorView) container.getChildAt(0);
    }

    private static Bundle runUntilFinished(Activity activity, int maxFrames, FrameSource source) throws Exception {
        DetectorView view = cameraView(activity);
        for (int i = 0; i < maxFrames && !activity.isFinishing(); i++) {
            FaceFrames.feed(view, source.frame(i));
        }
        assertTrue("the check should end", activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getBundleExtra("result");
    }

    interface FrameSource {
        byte[] frame(int index);
    }

    @Test
    public void silentCheckPassesALiveFace() throws Exception {
        LiveDetectActivity activity = start(intent().putExtra("actionList", "1")).get();
        Bundle result = runUntilFinished(activity, 400, i -> FaceFrames.face(120 + i % 3, 170));
        assertEquals(0, result.getInt("errorCode"));
    }
}
