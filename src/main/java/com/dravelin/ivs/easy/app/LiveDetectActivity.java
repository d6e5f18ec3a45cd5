/*
 * Runs a camera-based face liveness check on screen and returns its outcome to the calling
 * activity through setResult. onCreate reads the launch extras, builds the FaceLiveDetector, lays
 * out the preview and its square face window, and starts the voice prompter; onResume asks for the
 * camera permission and starts the action sequence. The detector then calls back through
 * DetectListener: onMotionStart and onMotionResult drive the prompts, voice and progress ring, and
 * onFaceResult shows face-quality tips and ends the check. Each exit path goes through the shared
 * finished flag, so only the first outcome is reported and the detector is released once. Leaving
 * the foreground while running ends the activity as cancelled.
 */
package com.dravelin.ivs.easy.app;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import util.ResourceUtils;
import util.ScreenUtils;
import util.StringUtils;
import util.VoicePrompter;

import notch.NotchHelper;

import com.dravelin.ivs.easy.view.FaceLayerView;
import com.dravelin.ivs.easy.view.HookAnimationView;
import com.dravelin.ivs.easy.view.RoundProgressBarView;

import app.liveness.DetectConfig;
import app.liveness.DetectOptions;
import app.liveness.ActionStatus;
import app.liveness.FaceInfo;
import app.liveness.FaceLiveDetector;
import app.liveness.FaceType;
import app.liveness.LivenessException;
import app.liveness.LivenessResult;
import app.liveness.MotionState;
import app.liveness.ScreenColor;

import detector.DetectListener;
import detector.DetectorConfig;
import detector.DetectorView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class LiveDetectActivity extends Activity implements DetectListener {
    private static final String TAG = "LiveDetectActivity";

    private String saveFolder;
    private VoicePrompter voicePrompter;
    private boolean openSound;
    private ImageView maskRing;
    private TextView remindText;
    private HookAnimationView actionSuccessView;
    private ValueAnimator progressAnimator;
    private RoundProgressBarView progressBar;
    /**
     * Seconds allowed per action; readIntentParams replaces it with the "actionTimeout" extra when
     * that lies in 3..30, and it also sets the progress animator's duration.
     */
    private int actionTimeoutSec = 8;
    private float savedBrightness;
    private boolean isCameraBack;
    private RelativeLayout customContainer;
    private RelativeLayout previewContainer;
    private FaceLayerView maskLayer;
    private RelativeLayout ringContainer;
    private String license;
    private DetectOptions detectOptions;
    private FaceLiveDetector liveDetector;
    private final String[] permissions = new String[]{Manifest.permission.CAMERA};
    private String actionList;
    private boolean useEnglish;
    private RelativeLayout remindContainer;
    /**
     * Set by every exit path so that only the first of finishWithLive, finishWithNotLive,
     * finishWithError or onPause sets a result; onResume clears it again.
     */
    private boolean finished;
    /**
     * True while the camera permission dialog is up, so onPause does not treat that pause as the
     * user leaving.
     */
    private boolean requestingPermission;
    /**
     * Camera preview size handed to the detector; readIntentParams switches it to 720x1280 for
     * "highQualityPixel", and the layout code uses the ratio and that exact pair.
     */
    private int previewWidth = 480;
    private int previewHeight = 640;
    private TextView toastText;
    private String signKey;
    /**
     * Time of the last toast tip update, used by showFaceTip to change toast text at most once
     * every 500 ms.
     */
    private long lastFaceTipTime = 0;
    /**
     * Last and second-to-last actions of the parsed sequence, compared in onMotionResult to choose
     * the final text or which voice prompt to play; secondLastAction stays null unless there are
     * more than two actions.
     */
    private MotionState lastAction;
    private MotionState secondLastAction;
    private NotchHelper notchHelper = NotchHelper.getInstance();

    private void showActionSuccess() {
        if (actionSuccessView != null) {
            actionSuccessView.setVisibility(View.VISIBLE);
            actionSuccessView.startTickAnim();
        }
    }

    /**
     * Recomputes the same geometry as addDetectorView and initViews after a configuration change,
     * because the preview size and every overlay derive from the screen size. Unlike initViews,
     * the reminder container here is exactly as wide as the face window and always sits one tenth
     * of the window below its top, whatever the language.
     */
    private void adjustPreviewLayout() {
        RelativeLayout.LayoutParams previewCP = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        if (ScreenUtils.isLandscape(this)) {
            // Landscape takes 4/5 of ScreenUtils' width as the height and keeps the camera aspect;
            // portrait takes 3/5 of ScreenUtils' height as the width, e.g. a height of 1280 gives
            // width 768 and, at 480x640, height 768*640/480 = 1024.
            previewCP.height = ScreenUtils.getScreenWidth(this) * 4 / 5;
            previewCP.width = previewCP.height * previewWidth / previewHeight;
        } else {
            previewCP.width = ScreenUtils.getScreenHeight(this) / 5 * 3;
            previewCP.height = previewCP.width * previewHeight / previewWidth;
        }
        // The 720x1280 preview is taller for the same width, so it gets a top margin of width/16
        // rather than width/8.
        previewCP.topMargin = (previewWidth == 720 && previewHeight == 1280) ? ScreenUtils.getScreenWidth(this) / 16 : ScreenUtils.getScreenWidth(this) / 8;
        previewCP.leftMargin = (ScreenUtils.getScreenHeight(this) - previewCP.width) / 2;

        previewContainer.setLayoutParams(previewCP);

        // The face window is a square as wide as the preview, centred vertically in it; in
        // landscape it shrinks to 3/4 of the preview width and is centred both ways.
        int hollowHeight = previewCP.width;
        int hollowX = previewCP.leftMargin;
        int hollowY = previewCP.topMargin + (previewCP.height - hollowHeight) / 2;
        if (ScreenUtils.isLandscape(this)) {
            hollowHeight = previewCP.width * 3 / 4;
            hollowX = previewCP.leftMargin + (previewCP.width - hollowHeight) / 2;
            hollowY = previewCP.topMargin + (previewCP.height - hollowHeight) / 2;
        }
        maskLayer.drawHollowRect(new RectF(hollowX, hollowY, hollowX + hollowHeight, hollowY + hollowHeight));
        RelativeLayout.LayoutParams rLP = (RelativeLayout.LayoutParams) maskRing.getLayoutParams();
        // The ring is 1.2 times the window side and overhangs it by a tenth on each side, e.g. a
        // 768 side gives margin 76 and ring width 768 + 153 = 921, with the top pulled up by (921
        // - 768) / 2 = 76.
        int margin = hollowHeight / 10;
        rLP.leftMargin = hollowX - margin;
        rLP.width = hollowHeight + hollowHeight / 5;
        rLP.height = rLP.width;
        rLP.topMargin = hollowY - (rLP.width - hollowHeight) / 2;
        maskRing.setLayoutParams(rLP);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) ringContainer.getLayoutParams();
        // The ring container is one pixel larger than the window on each edge so it fully frames
        // the hollow.
        rlp.topMargin = hollowY - 1;
        rlp.leftMargin = hollowX - 1;
        rlp.width = rlp.height = hollowHeight + 2;
        ringContainer.setLayoutParams(rlp);
        RelativeLayout.LayoutParams remindCP = (RelativeLayout.LayoutParams) remindContainer.getLayoutParams();
        remindCP.topMargin = hollowY + margin;
        remindCP.width = hollowHeight;
        remindCP.leftMargin = hollowX;
        remindContainer.setLayoutParams(remindCP);
    }

    private String formatDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        return sdf.format(new Date());
    }

    /**
     * Maps the result codes 0..8 placed in the result bundle to English or Chinese text; any other
     * code gives an empty message.
     */
    private String getErrorMessage(int errorCode) {
        if (errorCode == 0) {
            return useEnglish ? "live detect pass" : "活体检测通过";
        }
        if (errorCode == 1) {
            return useEnglish ? "live detect fail" : "活体检测未通过";
        }
        if (errorCode == 2) {
            return useEnglish ? "live init fail" : "SDK初始化失败";
        }
        if (errorCode == 3) {
            return useEnglish ? "open camera fail" : "摄像头打开失败";
        }
        if (errorCode == 4) {
            return useEnglish ? "detect timeout fail" : "检测超时失败";
        }
        if (errorCode == 5) {
            return useEnglish ? "face detect error" : "人脸检测异常失败";
        }
        if (errorCode == 6) {
            return useEnglish ? "action is incorrect" : "动作不规范失败";
        }
        if (errorCode == 7) {
            return useEnglish ? "config parameter error" : "参数设置错误失败";
        }
        if (errorCode == 8) {
            return useEnglish ? "interrupt while detect" : "检测中断退出";
        }
        return "";
    }

    /**
     * Only API 23 and later ask at run time; older versions rely on the install-time grant. The
     * flag set here keeps onPause from cancelling the check while the dialog covers the activity.
     */
    private void requestCameraPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int cameraPermission = checkPermission(Manifest.permission.CAMERA,
                    android.os.Process.myPid(), android.os.Process.myUid());
            if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
                requestingPermission = true;
                requestPermissions(permissions, 0);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        requestingPermission = false;
        // The camera view found no camera it could open before the grant, so a new one opens it.
        // Without the camera the check can't run, and it ends with code 3.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            previewContainer.removeAllViews();
            addDetectorView();
        } else {
            finishWithError(3);
        }
    }

    /**
     * Picks a prompt index by action, with a separate index range for English; actions not listed
     * play nothing.
     */
    private void playActionVoice(MotionState action) {
        if (action == MotionState.Still) {
            voicePrompter.play(useEnglish ? 8 : 1);
        } else if (action == MotionState.Nod) {
            voicePrompter.play(useEnglish ? 9 : 2);
        } else if (action == MotionState.Shake) {
            voicePrompter.play(useEnglish ? 10 : 3);
        } else if (action == MotionState.Blink) {
            voicePrompter.play(useEnglish ? 11 : 4);
        } else if (action == MotionState.OpenMouth) {
            voicePrompter.play(useEnglish ? 12 : 5);
        }
    }

    /**
     * Reports a passed check: the guard keeps a later callback from overwriting the result, and
     * the detector is released before the frame data is used. The result bundle carries code 0,
     * its text, the captured image bytes and the face rectangle built from the detector's x, y,
     * width and height.
     */
    private void finishWithLive(FaceInfo faceInfo) {
        if (!finished) {
            finished = true;
            cancelProgressAnimator();
            hideActionSuccess();
            releaseDetector();
            float bx = faceInfo.x;
            float by = faceInfo.y;
            RectF faceRect = new RectF(bx, by, bx + faceInfo.width, by + faceInfo.height);
            byte[] imageData = faceInfo.imageData;
            // Saving only happens when the "HSFaceLiveSaveFolder" preference was set; the "-0"
            // suffix marks a live capture and "-1" a non-live one in finishWithNotLive.
            if (saveFolder != null) {
                saveImage(imageData, saveFolder + File.separator + formatTimestamp() + "-0.jpg");
            }
            Intent dataRet = new Intent();
            Bundle retBundle = new Bundle();
            retBundle.putInt("errorCode", 0);
            retBundle.putString("errorMessage", getErrorMessage(0));
            retBundle.putByteArray("liveImage", imageData);
            retBundle.putParcelable("faceRect", faceRect);
            dataRet.putExtra("result", retBundle);
            setResult(RESULT_OK, dataRet);
            finish();
        }
    }

    /**
     * Millisecond resolution keeps successive saved captures from sharing a file name.
     */
    private String formatTimestamp() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault());
        return sdf.format(new Date());
    }

    private void initVoicePrompter() {
        voicePrompter = new VoicePrompter(this);
        // A volume of 0 keeps the prompter running but silent, so later play calls need no
        // openSound check.
        voicePrompter.setVolume(openSound ? 0.8f : 0.0f);
    }

    /**
     * Builds the detector from the launch extras, so readIntentParams must run first. The licence
     * extra takes precedence; the bundled asset is read only when no licence was passed.
     */
    private void initDetector() {
        if (license == null) {
            byte[] config = readAsset(this, "Mobile_Live.lic");
            if (config != null) {
                license = new String(config);
            }
        }
        try {
            DetectorConfig config = new DetectorConfig();
            // Camera facing is passed as a string: "0" when the back camera is requested, "1"
            // otherwise.
            config.cameraFacing = isCameraBack ? "0" : "1";
            config.previewHeight = previewHeight;
            config.previewWidth = previewWidth;
            liveDetector = new FaceLiveDetector(this, signKey, license, config);
        } catch (LivenessException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
            finishWithError(2);
        }
        if (liveDetector != null) {
            liveDetector.applyConfig(detectOptions);
        }
    }

    /**
     * Needs liveDetector from initDetector, because addDetectorView only attaches the camera view
     * when the detector exists. The overlay maths below reads the preview layout params that
     * addDetectorView has just written, so that call has to come before them.
     */
    private void initViews() {
        setContentView(ResourceUtils.getResId(this, "layout", "activity_livedetectv2"));
        adjustForNotch();
        addDetectorView();
        try {
            // Both dates are compared as yyyyMMdd integers, so a difference under 10000 means the
            // licence ends before the same day next year; only then is the expiry shown. A parse
            // failure is logged and the label stays as laid out.
            String expiryDate = FaceLiveDetector.getLicenseExpireStatus(license);
            int expiration = Integer.parseInt(expiryDate) - Integer.parseInt(formatDate());
            if (expiration - 10000 < 0) {
                TextView licenseText = (TextView) findViewById(ResourceUtils.getResId(this, "id", "face_license_text"));
                licenseText.setText(expiryDate);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        previewContainer = (RelativeLayout) findViewById(ResourceUtils.getResId(this, "id", "face_preview_container"));
        RelativeLayout.LayoutParams previewCP = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        maskLayer = (FaceLayerView) findViewById(ResourceUtils.getResId(this, "id", "face_mask_layer"));
        int hollowHeight = previewCP.width;
        int hollowX = previewCP.leftMargin;
        int hollowY = previewCP.topMargin + (previewCP.height - hollowHeight) / 2;
        if (ScreenUtils.isLandscape(this)) {
            hollowHeight = previewCP.width * 3 / 4;
            hollowX = previewCP.leftMargin + (previewCP.width - hollowHeight) / 2;
            hollowY = previewCP.topMargin + (previewCP.height - hollowHeight) / 2;
        }
        maskLayer.drawHollowRect(new RectF(hollowX, hollowY, hollowX + hollowHeight, hollowY + hollowHeight));
        // The hint rectangle is drawn only for the Chinese interface.
        if (!useEnglish) {
            maskLayer.drawHintRect(new RectF(hollowX, hollowY, hollowX + hollowHeight, hollowY + hollowHeight));
        }
        maskRing = (ImageView) findViewById(ResourceUtils.getResId(this, "id", "face_mask_ring"));
        RelativeLayout.LayoutParams mLP = (RelativeLayout.LayoutParams) maskRing.getLayoutParams();
        int margin = hollowHeight / 10;
        mLP.leftMargin = hollowX - margin;
        mLP.width = hollowHeight + hollowHeight / 5;
        mLP.height = mLP.width;
        mLP.topMargin = hollowY - (mLP.width - hollowHeight) / 2;
        maskRing.setLayoutParams(mLP);

        ringContainer = (RelativeLayout) findViewById(ResourceUtils.getResId(this, "id", "face_ring_rl"));
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) ringContainer.getLayoutParams();
        rlp.topMargin = hollowY - 1;
        rlp.leftMargin = hollowX - 1;
        rlp.width = rlp.height = hollowHeight + 2;
        ringContainer.setLayoutParams(rlp);

        progressBar = (RoundProgressBarView) findViewById(ResourceUtils.getResId(this, "id", "face_progress_bar"));
        actionSuccessView = (HookAnimationView) findViewById(ResourceUtils.getResId(this, "id", "face_action_success"));
        remindContainer = (RelativeLayout) findViewById(ResourceUtils.getResId(this, "id", "face_remind_container"));
        RelativeLayout.LayoutParams remindCP = (RelativeLayout.LayoutParams) remindContainer.getLayoutParams();
        // English puts the reminder a quarter-side above the window's top, Chinese a tenth below
        // it; in both it is 1.5 times the window wide and centred on it.
        remindCP.topMargin = useEnglish ? (hollowY - hollowHeight / 4) : hollowY + margin;
        remindCP.width = hollowHeight + hollowHeight / 2;
        remindCP.leftMargin = hollowX - hollowHeight / 4;
        remindContainer.setLayoutParams(remindCP);
        remindText = (TextView) findViewById(ResourceUtils.getResId(this, "id", "face_remind_text"));
        remindText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "facePrepareTextEn" : "facePrepareText"));
        remindText.setTextColor(getResources().getColor(ResourceUtils.getResId(this, "color", useEnglish ? "remindTextColorEn" : "remindTextColor")));
        toastText = (TextView) findViewById(ResourceUtils.getResId(this, "id", "face_toast_text"));
        toastText.setTextColor(getResources().getColor(ResourceUtils.getResId(this, "color", useEnglish ? "toastTextColorEn" : "toastTextColor")));
        Button quitButton = (Button) findViewById(ResourceUtils.getResId(this, "id", "face_quit_button"));
        quitButton.setContentDescription(useEnglish ? "return" : "返回");
        // The back button ends the check as interrupted, code 8, so the caller still receives a
        // result bundle.
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithError(8);
            }
        });
        customContainer = (RelativeLayout) findViewById(ResourceUtils.getResId(this, "id", "face_custom_container"));
        // The caller may supply an optional layout placed below the ring; if inflating it fails,
        // for example when the resource is not found, the exception is logged and the screen works
        // without it.
        try {
            View customView = LayoutInflater.from(this).inflate(ResourceUtils.getResId(this, "layout", "sdk_user_custom_view"), null);
            RelativeLayout.LayoutParams customViewLP = (RelativeLayout.LayoutParams) customContainer.getLayoutParams();
            customViewLP.topMargin = mLP.topMargin + mLP.height;
            customContainer.setLayoutParams(customViewLP);
            customContainer.addView(customView);
        } catch (Exception e) {
            Log.i(TAG, "sdk not find sdk_user_custom_view.xml");
        }
    }

    /**
     * Reads every launch option into fields and builds detectOptions. Missing or out-of-range
     * values fall back to defaults, e.g. an "actionTimeout" of 45 becomes 8 and an absent or empty
     * "actionList" becomes "1".
     */
    private void readIntentParams() {
        Intent intent = getIntent();
        license = intent.getStringExtra("license");
        signKey = intent.getStringExtra("signKey");
        openSound = intent.getBooleanExtra("openSound", true);
        isCameraBack = intent.getBooleanExtra("isCameraBack", false);
        int tempTimeoutSec = intent.getIntExtra("actionTimeout", 8);
        if (tempTimeoutSec < 3 || tempTimeoutSec > 30) {
            tempTimeoutSec = 8;
        }
        actionTimeoutSec = tempTimeoutSec;
        String tempActionList = intent.getStringExtra("actionList");
        if (!StringUtils.isNotEmpty(tempActionList)) {
            tempActionList = "1";
        }
        actionList = tempActionList;
        useEnglish = intent.getBooleanExtra("useEnglish", false);
        // High-quality preview also raises the largest accepted eye distance from 180 to 240, and
        // the light mode raises the smallest from 60 to 90.
        boolean highQualityPixel = intent.getBooleanExtra("highQualityPixel", false);
        boolean openLightLive = intent.getBooleanExtra("openLightLive", false);
        if (highQualityPixel) {
            this.previewWidth = 720;
            this.previewHeight = 1280;
        }
        this.detectOptions = new DetectOptions();
        this.detectOptions.minEyeDistance = openLightLive ? 90 : 60;
        this.detectOptions.maxEyeDistance = highQualityPixel ? 240 : 180;
        this.detectOptions.checkOcclusion = intent.getBooleanExtra("checkOcclusion", true);
        this.detectOptions.checkMaskWear = intent.getBooleanExtra("checkMaskWear", true);
        // The intent keys "closeMouthQuality" and "checkGlassesWear" feed checkMouthOpen and
        // checkGlasses; the key names differ from the field names.
        this.detectOptions.checkMouthOpen = intent.getBooleanExtra("closeMouthQuality", false);
        this.detectOptions.checkMultiFace = intent.getBooleanExtra("checkMultiFace", true);
        this.detectOptions.checkGlasses = intent.getBooleanExtra("checkGlassesWear", false);
        this.detectOptions.flashMode = openLightLive;
        // A fixed 30-unit region-of-interest margin on all four sides.
        this.detectOptions.roiLeft = 30;
        this.detectOptions.roiTop = 30;
        this.detectOptions.roiRight = 30;
        this.detectOptions.roiBottom = 30;
    }

    private void stopVoicePrompter() {
        if (voicePrompter != null) {
            voicePrompter.stop();
        }
    }

    /**
     * Nulls the field after release so repeated calls from the finish paths, onPause and onDestroy
     * release the detector only once.
     */
    private void releaseDetector() {
        if (liveDetector != null) {
            liveDetector.release();
            liveDetector = null;
        }
    }

    /**
     * cancel leaves the ring where it stopped, while endProgressAnimator jumps it to the full
     * value.
     */
    private void cancelProgressAnimator() {
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
    }

    /**
     * Each character of actionList is one digit used as an index into MotionState.values(), e.g.
     * "12" gives values()[1] then values()[2]. A non-digit or out-of-range index becomes a
     * LivenessException naming that character, which startDetection turns into code 7.
     */
    private ArrayList<DetectConfig> parseActionList() throws LivenessException {
        ArrayList<DetectConfig> pArray = new ArrayList<DetectConfig>();
        int loop = 0;
        while (loop < actionList.length()) {
            char cA = actionList.charAt(loop);
            try {
                String sA = cA + "";
                int idxA = Integer.parseInt(sA);

                MotionState action = MotionState.values()[idxA];
                DetectConfig config = new DetectConfig();
                config.currentAction = action;
                // Each action gets the same timeout in milliseconds (8 s gives 8000) and a fixed
                // 2000 ms wait.
                config.actionTimeoutMs = actionTimeoutSec * 1000;
                config.waitTimeMs = 2000;
                pArray.add(config);
                loop++;
            } catch (Exception e) {
                e.printStackTrace();
                throw new LivenessException("sdk can not parse action: " + cA);
            }
        }
        return pArray;
    }

    private void endProgressAnimator() {
        if (progressAnimator != null) {
            progressAnimator.end();
        }
    }

    /**
     * Sizes the preview container, then attaches a fresh camera view from the detector filling it.
     * It is called from initViews and again after the permission grant, so a null detector only
     * leaves the container sized and empty.
     */
    private void addDetectorView() {
        previewContainer = (RelativeLayout) findViewById(ResourceUtils.getResId(this, "id", "face_preview_container"));
        RelativeLayout.LayoutParams previewCP = (RelativeLayout.LayoutParams) previewContainer.getLayoutParams();
        if (ScreenUtils.isLandscape(this)) {
            previewCP.height = ScreenUtils.getScreenWidth(this) * 4 / 5;
            previewCP.width = previewCP.height * previewWidth / previewHeight;
        } else {
            previewCP.width = ScreenUtils.getScreenHeight(this) / 5 * 3;
            previewCP.height = previewCP.width * previewHeight / previewWidth;
        }
        previewCP.topMargin = (previewWidth == 720 && previewHeight == 1280) ? ScreenUtils.getScreenWidth(this) / 16 : ScreenUtils.getScreenWidth(this) / 8;
        previewCP.leftMargin = (ScreenUtils.getScreenHeight(this) - previewCP.width) / 2;
        previewContainer.setLayoutParams(previewCP);
        if (liveDetector != null) {
            DetectorView detectorView = liveDetector.createView(this);
            detectorView.mirrored = false;
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            previewContainer.addView(detectorView, params);
        }
    }

    /**
     * Packs the screen-flash colour as ARGB with each channel scaled to 0..255 and rounded, e.g. 1
     * * 255 + 0.5 = 255.5 truncates to 255, so White gives 0xFFFFFFFF and Red 0xFFFF0000. Any
     * colour not listed gets alpha 0 and comes out as 0, fully transparent.
     */
    private int getLightColor(ScreenColor color) {
        float fR = 0, fG = 0, fB = 0;
        float fA = 1.f;
        if (color == ScreenColor.White) {
            fG = 1;
            fB = 1;
            fR = 1;
        } else if (color == ScreenColor.Red) {
            fG = 0;
            fB = 0;
            fR = 1;
        } else if (color == ScreenColor.Green) {
            fG = 1;
            fB = 0;
        } else if (color == ScreenColor.Blue) {
            fG = 0;
            fB = 1;
        } else {
            // any other color is fully transparent
            fA = 0;
        }
        int dwR = (int) (fR * 255.f + 0.5f);
        int dwG = (int) (fG * 255.f + 0.5f);
        int dwB = (int) (fB * 255.f + 0.5f);
        int dwA = (int) (fA * 255.f + 0.5f);
        return (dwA << 24) | (dwR << 16) | (dwG << 8) | (dwB << 0);
    }

    private void adjustForNotch() {
        Log.i(TAG, Build.MODEL + "is not notchScreen device");
        if (notchHelper.hasNotch(this)) {
            notchHelper.applyNotch(this);
        }
    }

    /**
     * Reports any failure or interruption under the same one-result guard; the activity result is
     * RESULT_OK even here, so callers must read errorCode from the "result" bundle.
     */
    private void finishWithError(int errorCode) {
        if (!finished) {
            finished = true;
            cancelProgressAnimator();
            hideActionSuccess();
            releaseDetector();
            Intent dataRet = new Intent();
            Bundle retBundle = new Bundle();
            retBundle.putInt("errorCode", errorCode);
            retBundle.putString("errorMessage", getErrorMessage(errorCode));
            dataRet.putExtra("result", retBundle);
            setResult(RESULT_OK, dataRet);
            finish();
        }
    }

    /**
     * Hides the previous tick, shows the text for the new action and restarts the progress ring so
     * it runs for this action's timeout; an action not listed leaves the text and ring unchanged.
     */
    private void showActionPrompt(MotionState action) {
        hideActionSuccess();
        if (action == MotionState.Still) {
            remindText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "keepStillTextEn" : "keepStillText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimator();
        }
        if (action == MotionState.Nod) {
            remindText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "nodHeadTextEn" : "nodHeadText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimator();
        }
        if (action == MotionState.Shake) {
            remindText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "shakeHeadTextEn" : "shakeHeadText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimator();
        }
        if (action == MotionState.Blink) {
            remindText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "blinkEyeTextEn" : "blinkEyeText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimator();
        }
        if (action == MotionState.OpenMouth) {
            remindText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "openMouthTextEn" : "openMouthText"));
            remindText.setVisibility(View.VISIBLE);
            startProgressAnimator();
        }
    }

    /**
     * Same flow as finishWithLive, with code 1 and the "-1" file suffix, and the face image and
     * rectangle still returned.
     */
    private void finishWithNotLive(FaceInfo faceInfo) {
        if (!finished) {
            finished = true;
            cancelProgressAnimator();
            hideActionSuccess();
            releaseDetector();
            float bx = faceInfo.x;
            float by = faceInfo.y;
            RectF faceRect = new RectF(bx, by, bx + faceInfo.width, by + faceInfo.height);
            byte[] imageData = faceInfo.imageData;
            if (saveFolder != null) {
                saveImage(imageData, saveFolder + File.separator + formatTimestamp() + "-1.jpg");
            }
            Intent dataRet = new Intent();
            Bundle retBundle = new Bundle();
            retBundle.putInt("errorCode", 1);
            retBundle.putString("errorMessage", getErrorMessage(1));
            retBundle.putByteArray("liveImage", imageData);
            retBundle.putParcelable("faceRect", faceRect);
            dataRet.putExtra("result", retBundle);
            setResult(RESULT_OK, dataRet);
            finish();
        }
    }

    /**
     * Visibility is updated on every frame: a valid face shows the reminder and hides the toast,
     * any other type hides the reminder. The toast text changes at most once per 500 ms, and the
     * timestamp advances even when the type has no tip.
     */
    private void showFaceTip(FaceType faceType) {
        if (faceType == FaceType.HS_FACE_TYPE_VALID) {
            remindText.setVisibility(View.VISIBLE);
            toastText.setVisibility(View.GONE);
        } else {
            remindText.setVisibility(View.GONE);
        }
        if (System.currentTimeMillis() - lastFaceTipTime > 500) {
            if (faceType == FaceType.HS_FACE_TYPE_NULL) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceNullTextEn" : "faceNullText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_MULTI) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceMultiTextEn" : "faceMultiText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_OUTSIDE) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceOutsideTextEn" : "faceOutsideText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_FAR) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceFarTextEn" : "faceFarText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_CLOSE) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceCloseTextEn" : "faceCloseText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_YAW || faceType == FaceType.HS_FACE_TYPE_PITCH || faceType == FaceType.HS_FACE_TYPE_ROLL) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceYawTextEn" : "faceYawText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_BLUR) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceBlurTextEn" : "faceBlurText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_MASK) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceMaskTextEn" : "faceMaskText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_LIGHT) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceLightTextEn" : "faceLightText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_OCCLUSION) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceOcclusionTextEn" : "faceOcclusionText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_GLASSES) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceGlassesTextEn" : "faceGlassesText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_MOVING) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceMovingTextEn" : "faceMovingText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_MOUTH_OPEN) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceMouthOpenTextEn" : "faceMouthOpenText"));
                toastText.setVisibility(View.VISIBLE);
            } else if (faceType == FaceType.HS_FACE_TYPE_EYES_CLOSE) {
                toastText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "faceEyesCloseTextEn" : "faceEyesCloseText"));
                toastText.setVisibility(View.VISIBLE);
            }
            lastFaceTipTime = System.currentTimeMillis();
        }
    }

    /**
     * Writes the bytes to the path; any I/O error is only logged, so a failed save does not stop
     * the result from being returned.
     */
    private static void saveImage(byte[] imageData, String filePath) {
        try {
            FileOutputStream fOut = new FileOutputStream(filePath);
            fOut.write(imageData);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sizes the buffer from available() and reads once; an empty asset or any exception yields
     * null, which leaves the licence unset.
     */
    private static byte[] readAsset(Context context, String assetKey) {
        try {
            InputStream inputReader = context.getAssets().open(assetKey);
            int length = inputReader.available();
            if (length > 0) {
                byte[] buffer = new byte[length];
                inputReader.read(buffer);
                inputReader.close();
                return buffer;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The animator is created once and reused, so its duration comes from actionTimeoutSec at
     * first use. It moves 0..1000 linearly, e.g. 125 units per second for an 8 s timeout.
     */
    private void startProgressAnimator() {
        progressBar.setProgress(0);
        progressBar.setMaxProgress(1000);
        if (progressAnimator == null) {
            progressAnimator = ValueAnimator.ofInt(0, 1000);
            progressAnimator.setDuration(actionTimeoutSec * 1000L);
            progressAnimator.setInterpolator(new LinearInterpolator());
            progressAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (progressBar != null) {
                        int value = (int) animation.getAnimatedValue();
                        progressBar.setProgress(value);
                    }
                }
            });
        }
        progressAnimator.start();
    }

    /**
     * Needs both the detector and the parsed list. lastAction and secondLastAction are compared by
     * value, so if the final action also appears earlier, that earlier pass is treated like the
     * final one.
     */
    private void startDetection() {
        if (liveDetector != null) {
            try {
                ArrayList<DetectConfig> actionList = parseActionList();
                lastAction = actionList.get(actionList.size() - 1).currentAction;
                if (actionList.size() > 2) {
                    secondLastAction = actionList.get(actionList.size() - 2).currentAction;
                }
                liveDetector.startDetect(actionList, this);
            } catch (LivenessException e) {
                Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                finishWithError(7);
            }
        }
    }

    protected void hideActionSuccess() {
        if (actionSuccessView != null) {
            actionSuccessView.setVisibility(View.GONE);
            actionSuccessView.clearAnimation();
        }
    }

    /**
     * Each of the three final results cancels detection before finishing, because the finish path
     * releases the detector; results not listed only update the tips.
     */
    @Override
    public void onFaceResult(FaceInfo faceInfo, LivenessResult result) {
        showFaceTip(faceInfo.faceType);
        if (result == LivenessResult.Fail) {
            if (liveDetector != null) {
                liveDetector.cancelDetect();
            }
            finishWithError(5);
        } else if (result == LivenessResult.Live) {
            if (liveDetector != null) {
                liveDetector.cancelDetect();
            }
            finishWithLive(faceInfo);
        } else if (result == LivenessResult.NotLive) {
            if (liveDetector != null) {
                liveDetector.cancelDetect();
            }
            finishWithNotLive(faceInfo);
        }
    }

    @Override
    public void onLightColor(ScreenColor color) {
        Log.i(TAG, "begin light :" + color);
        // Flash mode tints the mask background with the colour the detector asks for, packed by
        // getLightColor.
        if (maskLayer != null) {
            maskLayer.updateBgColor(getLightColor(color));
        }
    }

    /**
     * Voice and on-screen prompt start together for each action the detector begins.
     */
    @Override
    public void onMotionStart(MotionState action) {
        playActionVoice(action);
        showActionPrompt(action);
    }

    @Override
    public void onMotionResult(MotionState state, ActionStatus status) {
        // A pass fills the ring. After the final action the text changes to the checking message;
        // after any other action the tick shows, the text clears, and a different voice prompt
        // plays when the passed action matches secondLastAction.
        if (status == ActionStatus.ActionPass) {
            endProgressAnimator();
            if (state == lastAction) {
                remindText.setText(ResourceUtils.getResId(this, "string", useEnglish ? "liveDetectTextEn" : "liveDetectText"));
                remindText.setVisibility(View.VISIBLE);
            } else {
                showActionSuccess();
                remindText.setText("");
                if (secondLastAction != null && state == secondLastAction) {
                    voicePrompter.play(useEnglish ? 14 : 7);
                } else {
                    voicePrompter.play(useEnglish ? 13 : 6);
                }
            }
        } else if (status == ActionStatus.ActionTimeout) {
            if (liveDetector != null) {
                liveDetector.cancelDetect();
            }
            finishWithError(4);
        } else if (status == ActionStatus.ActionMutex) {
            if (liveDetector != null) {
                liveDetector.cancelDetect();
            }
            finishWithError(6);
        }
    }

    /**
     * Re-lays out the existing views for the new screen size rather than rebuilding them.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.i(TAG, "newConfig.screenHeightDp:" + newConfig.screenHeightDp + ", newConfig.screenWidthDp:" + newConfig.screenWidthDp);
        Log.i(TAG, "screenHeight:" + ScreenUtils.getScreenHeight(this) + ", screenWidth:" + ScreenUtils.getScreenWidth(this));
        adjustPreviewLayout();
    }

    /**
     * The order matters: readIntentParams supplies the licence, preview size and options to
     * initDetector, and initDetector must run before initViews for the camera view to be attached.
     * The brightness saved here is restored in onPause.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        readIntentParams();
        savedBrightness = ScreenUtils.getBrightness(this);//保存当前屏幕亮度
        android.content.SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        saveFolder = preference.getString("HSFaceLiveSaveFolder", null);
        initDetector();
        initViews();
        initVoicePrompter();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Safe to call after a finish path has already released the detector, since
        // releaseDetector checks for null.
        releaseDetector();
        System.gc();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Restores the brightness saved in onCreate; onResume raises it to full while the check is
        // visible.
        ScreenUtils.setBrightness(this, savedBrightness);
        // Leaving the foreground while detection runs ends the activity as cancelled; it does not
        // resume later. The camera permission dialog pauses it too, and that doesn't end it.
        if (!finished && !requestingPermission) {
            // Marks finished and stops the voice, ring and detector before returning
            // RESULT_CANCELED.
            finished = true;
            stopVoicePrompter();
            cancelProgressAnimator();
            hideActionSuccess();
            releaseDetector();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Full brightness lights the face for the camera; finished is cleared so the one-result
        // guard applies afresh.
        ScreenUtils.setBrightness(this, 1.0f);
        finished = false;
        // The permission request is asynchronous, and onRequestPermissionsResult handles its
        // answer. startDetection runs immediately either way.
        requestCameraPermission();
        startDetection();
    }
}
