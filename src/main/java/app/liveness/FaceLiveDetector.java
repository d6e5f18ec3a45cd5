/*
 * Wraps a native face-liveness library, called through JNA, behind a Java API that calls back on
 * the main thread. The constructor copies model assets to the external cache, checks the device
 * and the license path, initialises the library, creates a main-looper Handler and starts a
 * background DetectThread that stays disabled until startDetect. After applyConfig and
 * startDetect, the caller pushes camera frames through feedFrame into the thread's FrameBuffer.
 * The thread converts each new frame to RGB and runs either silent single-frame detection or the
 * action and flash-colour state machine, then posts integer-coded Messages that handleMessage
 * turns into DetectListener calls. The camera, worker and main threads share the running, enabled
 * and frameUpdated flags, the callback field and the library's own session state, which reset()
 * clears; release must come last because it stops the thread before uninit.
 */
package app.liveness;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.dravelin.live.vl.sdk.THIDFaceLiveResult;
import com.dravelin.live.vl.sdk.THIDFacePoint;
import com.dravelin.live.vl.sdk.THIDFaceRect;
import com.dravelin.live.vl.sdk.THIDLiveDetectLibrary;
import com.sun.jna.ptr.IntByReference;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import detection.DeviceChecker;
import detector.DetectListener;
import detector.DetectorConfig;
import detector.DetectorView;

/**
 * 人脸活体检测SDK主类。
 * 设置好检测配置(applyConfig)，开始检测(startDetect)，并不断调用feedFrame送入相机帧，
 * 检测过程通过DetectListener在主线程回调人脸信息、动作状态和彩屏颜色，
 * 直到返回最终的检测结果和检测成功的图片，检测过程结束，可再次调用startDetect重新检测。
 * App完全不使用SDK时调用release。
 */
public class FaceLiveDetector implements Handler.Callback {

    /**
     * [static]
     * TAG，利于搜索日志
     */
    private static final String TAG = "k";

    /**
     * [static]
     * 获取Lic的到期状态
     *
     * @param licFile Lic文件路径
     * @return 到期状态
     */
    public static String getLicenseExpireStatus(String licFile) {
        // JNA out-parameter that the native check writes its status into. It starts at 0, so the
        // returned string is "0" if the native call leaves it untouched.
        IntByReference checkResult = new IntByReference(0);
        THIDLiveDetectLibrary.INSTANCE.checkLicExpire(licFile, checkResult);
        return String.valueOf(checkResult.getValue());
    }

    /**
     * [static]
     * 复制文件，是load模型的前置条件
     *
     * @param context   上下文
     * @param assetRoot 要复制的assets目录和目录下所有文件，不能包含子目录
     * @param saveRoot  保存的绝对路径，保存在此目录和目录下的所有文件
     */
    private static void copyModels(Context context, String assetRoot, String saveRoot) throws Exception {
        // Each listed entry is opened as a plain file below, which is why assetRoot must hold no
        // subdirectories.
        String[] assetNames = context.getAssets().list(assetRoot);
        // A missing or empty asset folder fails here, so the constructor stops before init is
        // pointed at a directory with no models.
        if (assetNames == null || assetNames.length <= 0) {
            throw new LivenessException("can not find assets file");
        }

        FileOutputStream fileOutputStream;
        InputStream inputStream;
        File saveRootFile = new File(saveRoot);
        // If the directory cannot be created, the FileOutputStream below throws, and the
        // constructor turns that into a LivenessException.
        if (!saveRootFile.exists()) {
            saveRootFile.mkdirs();
        }

        for (String assetName : assetNames) {
            File saveFile = new File(saveRoot + File.separator + assetName);
            // A file that already exists under the same name is kept as it is, so models are
            // copied once per cache directory and are not refreshed if the bundled asset changes.
            if (saveFile.exists()) {
                continue;
            }
            inputStream = context.getAssets().open(assetRoot + File.separator + assetName);
            fileOutputStream = new FileOutputStream(saveFile);
            int length;
            byte[] buffer = new byte[1024];
            // Streams the asset in 1024-byte chunks until read returns -1 at end of stream.
            while ((length = inputStream.read(buffer)) != -1) {
                fileOutputStream.write(buffer, 0, length);
            }
            fileOutputStream.flush();
            inputStream.close();
            fileOutputStream.close();
        }
    }

    /**
     * 等待用户开始下一个动作的默认时间(毫秒)
     */
    private static final int HS_WAIT_USER_TIME = 1000;

    /**
     * 完成一个动作的默认超时时间(毫秒)
     */
    private static final int HS_ACTION_KEEP_TIME = 8000;

    /**
     * 彩屏颜色序列的随机生成种子
     */
    private static final String COLOR_SEED = "234";

    /**
     * 回调
     */
    private DetectListener callback = null;

    /**
     * 是否初始化成功
     */
    private boolean initialized = false;

    /**
     * Bound to the main looper in the constructor with this object as its Callback, so every
     * message DetectThread posts reaches handleMessage, and thus the listener, on the main thread.
     */
    private Handler handler;

    /**
     * 检测子线程，防阻塞
     */
    private DetectThread detectThread = null;

    /**
     * 是否开启识别线程
     */
    private volatile boolean running = false;

    /**
     * 是否设置了动作序列
     */
    private boolean customized = false;

    /**
     * 是否采用颜色检测
     */
    private boolean flashMode = false;

    /**
     * 随机Key
     */
    private String randomKey = null;

    /**
     * Lic文件
     */
    private String licFile = null;

    /**
     * 保存路径
     */
    private String saveFolder = null;

    /**
     * 相机预览配置
     */
    private final DetectorConfig detectorConfig;

    /**
     * 构造函数，复制模型并初始化SDK
     */
    public FaceLiveDetector(Context context, String appId, String licFile, DetectorConfig detectorConfig) throws LivenessException {
        // Stored first because createView needs it. It is not used anywhere else in this class.
        this.detectorConfig = detectorConfig;
        Log.i(TAG, "SDKInfo = android-D20231222-V3.5.2");

        //模型路径
        String modelRoot = context.getExternalCacheDir().getPath() + File.separator + "HSFaceData";

        //拷贝的模型
        try {
            // The models must be on disk before init, which only receives the modelRoot path. Any
            // failure, including a null external cache dir, becomes one generic LivenessException,
            // and the original cause is dropped.
            copyModels(context, "HSFaceData", modelRoot);
        } catch (Exception e) {
            throw new LivenessException("copy models failed, please check storage cache");
        }

        //设备安全检查
        boolean safe = DeviceChecker.isDeviceSafe();
        // Checked before the license and before init, so on a device that fails the check the
        // native library is never initialised.
        if (!safe) {
            throw new LivenessException("the device is unsafe");
        }

        //Lic可以为空，不为空时只能包含ASCII字符
        if (licFile != null && !isAscii(licFile)) {
            // A null license path is allowed. A path with any character above 0x7F is rejected
            // through the same int-code constructor that init failures use, here with code 1.
            throw new LivenessException(1);
        }

        // Both keys are optional and read as null when absent. A null saveFolder turns off the
        // saving of process images in detectActionFrame.
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        //保存地址
        this.saveFolder = sharedPreferences.getString("HSFaceLiveSaveFolder", null);
        //调试日志路径
        String debugLogPath = sharedPreferences.getString("HSFaceLiveLogPath", null);
        // Passed on even when null, so whatever the library does with a null debug path applies
        // when the preference is unset.
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("debug_log_path", debugLogPath);

        //版本说明
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("release_date", "20231222");    //发版日期
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("target_platform", "android");    //发版平台

        //初始化SDK
        int liveResult = THIDLiveDetectLibrary.INSTANCE.init(modelRoot, appId, licFile);
        Log.i(TAG, "liveInit = " + liveResult);
        // A non-zero init code is thrown as is. In that case initialized stays false and neither
        // the handler nor the thread is created.
        if (liveResult != 0) {
            throw new LivenessException(liveResult);
        }
        // Read by feedFrame. It is set only after init returned 0 and is never cleared, not even
        // by release.
        initialized = true;
        // Kept for encodeResultImage, where a non-empty value makes the result image go through
        // ImageSigner.buildPacket with randomKey.
        this.licFile = licFile;

        //生成一个随机Key
        randomKey = generateRandomKey();

        //构造UI回调handle
        handler = new Handler(Looper.getMainLooper(), this);

        //启动识别线程
        startThread();
    }

    //启动识别线程
    private void startThread() {
        // running must be true before start so that run's loop does not exit at once. The thread
        // starts disabled, so pushFrame drops frames until startDetect enables it.
        running = true;
        detectThread = new DetectThread();
        detectThread.setEnabled(false);
        detectThread.start();
    }

    //停止识别线程
    private void stopThread() {
        running = false;
        try {
            // Clearing the field first makes feedFrame, startDetect and cancelDetect stop reaching
            // the thread. running=false ends the loop, and join blocks the caller until run has
            // returned, after any frame already in progress.
            Thread tempThread = detectThread;
            detectThread = null;
            if (tempThread != null) {
                tempThread.interrupt();
                tempThread.join();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    //转换活体状态
    private LivenessResult toLiveStatus(int status) {
        // Decodes Message.arg1. The senders store LivenessResult.ordinal() there, so this mapping
        // depends on the enum's declaration order: 1 Fail, 2 Live, 3 NotLive, any other value
        // Wait.
        if (status == 1) {
            return LivenessResult.Fail;
        } else if (status == 2) {
            return LivenessResult.Live;
        } else if (status == 3) {
            return LivenessResult.NotLive;
        } else {
            return LivenessResult.Wait;
        }
    }

    //手势及状态
    private ActionStatus toActionStatus(int status) {
        // Decodes arg1, which the senders fill with ActionStatus.ordinal(): 1 Pass, 2 Mutex, 3
        // Timeout, anything else Wait. It therefore depends on the enum's declaration order.
        if (status == 1) {
            return ActionStatus.ActionPass;
        } else if (status == 2) {
            return ActionStatus.ActionMutex;
        } else if (status == 3) {
            return ActionStatus.ActionTimeout;
        } else {
            return ActionStatus.ActionWait;
        }
    }

    //生成活体随机Key
    private String generateRandomKey() {
        //16位字符
        byte[] keys = new byte[16];
        // The native call fills all 16 bytes. They are decoded with the platform default charset,
        // and randomKey keeps that one value for the detector's whole lifetime.
        THIDLiveDetectLibrary.INSTANCE.createRandomKey(keys, keys.length);
        return new String(keys, 0, 16);
    }

    //是否只包含ASCII字符
    private boolean isAscii(String str) {
        for (int i = 0; i < str.length(); i++) {
            // Masking off the low 7 bits leaves a non-zero value for any char above 127. For
            // example, 'é' is 0xE9 and 0xE9 & ~0x7F gives 0x80, so false. An empty string returns
            // true.
            if ((str.charAt(i) & (~0x0000007f)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * 清空回调和SDK内部的检测状态，并暂停检测。
     */
    public void cancelDetect() {
        //清空回调
        callback = null;

        //清空SDK检测状态
        THIDLiveDetectLibrary.INSTANCE.reset();

        // The thread stays alive but disabled, so pushFrame drops new frames. A frame already
        // being processed still posts its messages, but handleMessage drops them because callback
        // is now null.
        if (detectThread != null) {
            detectThread.setEnabled(false);
        }
    }

    /**
     * App完全不使用SDK时调用，释放SDK使用的所有内存
     */
    public void release() {
        // cancelDetect and stopThread come before uninit so no frame is detected on an uninitialised
        // library.
        cancelDetect();
        stopThread();

        //释放资源
        THIDLiveDetectLibrary.INSTANCE.uninit();
    }

    /**
     * Message codes posted by DetectThread: 1 is the per-frame face info with a liveness result in
     * arg1, 2 the start of a motion, 3 a motion outcome in arg1, and 4 a screen colour to show.
     */
    @Override
    public boolean handleMessage(Message message) {
        if (message.what == 1) {
            FaceInfo info = (FaceInfo) message.obj;
            // Read before the null check, so the message is decoded even when it is then dropped.
            LivenessResult liveResult = toLiveStatus(message.arg1);

            // cancelDetect() clears callback from another thread, so a message queued before it is
            // dropped here.
            if (callback != null) {
                callback.onFaceResult(info, liveResult);
            }

        } else if (message.what == 2) {
            MotionState motionType = (MotionState) message.obj;
            if (callback != null) {
                callback.onMotionStart(motionType);
            }

        } else if (message.what == 3) {
            MotionState motionType = (MotionState) message.obj;
            ActionStatus status = toActionStatus(message.arg1);
            if (callback != null) {
                callback.onMotionResult(motionType, status);
            }

        } else if (message.what == 4) {
            ScreenColor color = (ScreenColor) message.obj;
            if (callback != null) {
                callback.onLightColor(color);
            }
        }

        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    /**
     * 设置检测配置。
     * 如果不调用或传空，将使用默认配置。
     */
    public void applyConfig(final DetectOptions option) {
        // Defaults used when option is null: masks and occlusion are rejected, an open mouth,
        // several faces and glasses are allowed, eye distance is 60 to 180, and each ROI margin is
        // 30. flashMode keeps its previous value in that case.
        boolean allowMaskWear = false;
        boolean allowOcclusion = false;
        boolean allowMouthOpen = true;
        boolean allowMultiFace = true;
        boolean allowGlasses = true;
        int minEyeDistance = 60;
        int maxEyeDistance = 180;
        int roiLeft = 30;
        int roiRight = 30;
        int roiTop = 30;
        int roiBottom = 30;
        if (option != null) {
            // Values of zero or below fall back to the defaults. For example, minEyeDistance 0 and
            // maxEyeDistance 100 give min 60 and max 100, because 100 > 0 passes the raw
            // comparison.
            minEyeDistance = option.minEyeDistance > 0 ? option.minEyeDistance : minEyeDistance;
            // maxEyeDistance is taken only when it exceeds the raw minEyeDistance passed in, not
            // the resolved one.
            maxEyeDistance = option.maxEyeDistance > option.minEyeDistance ? option.maxEyeDistance : maxEyeDistance;
            // A zero or negative margin keeps the default of 30 for that side. Each side is
            // resolved on its own.
            roiLeft = option.roiLeft > 0 ? option.roiLeft : roiLeft;
            roiRight = option.roiRight > 0 ? option.roiRight : roiRight;
            roiTop = option.roiTop > 0 ? option.roiTop : roiTop;
            roiBottom = option.roiBottom > 0 ? option.roiBottom : roiBottom;

            //true为允许
            allowMaskWear = !option.checkMaskWear;
            //true为允许
            allowOcclusion = !option.checkOcclusion;
            //true为允许
            allowMouthOpen = !option.checkMouthOpen;
            //true为允许
            allowMultiFace = !option.checkMultiFace;
            //true为允许
            allowGlasses = !option.checkGlasses;
            // Read by DetectThread on every frame to choose the action path and the colour
            // handling. It changes only here, so it carries over across startDetect calls until
            // applyConfig is called again with a non-null option.
            flashMode = option.flashMode;
        }

        //最小眼距
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("min_eye_dist", String.valueOf(minEyeDistance));
        //最大眼距
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("max_eye_dist", String.valueOf(maxEyeDistance));
        //默认30
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("roi_left", String.valueOf(roiLeft));
        //默认30
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("roi_top", String.valueOf(roiTop));
        //默认30
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("roi_right", String.valueOf(roiRight));
        //默认30
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("roi_bottom", String.valueOf(roiBottom));

        // The SDK takes 1 for allowed and 0 for not.
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_wear_mask", String.valueOf(allowMaskWear ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_many_face", String.valueOf(allowMultiFace ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_wear_glasses", String.valueOf(allowGlasses ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_mouth_open", String.valueOf(allowMouthOpen ? 1 : 0));
        THIDLiveDetectLibrary.INSTANCE.setLiveConfig("allow_face_occlusion", String.valueOf(allowOcclusion ? 1 : 0));
    }

    /**
     * 开始检测，会持续调用
     */
    public void startDetect(ArrayList<DetectConfig> actions, DetectListener listener) throws LivenessException {
        //是否动作
        boolean stillFlag = true;

        //检测添加的活体检测
        if (actions != null && actions.size() != 0) {
            // customized is never cleared. Later startDetect calls with no actions still go
            // through detectActionFrame, using the single default Still step that setActions
            // builds.
            customized = true;
            stillFlag = false;
            // The scan stops at the first Still, so only entries before it are checked for Idle.
            // For example, [Nod, Still, Idle] is accepted, [Idle, Still] throws on Idle, and [Nod,
            // Blink] throws for the missing Still.
            for (int i = 0; i < actions.size(); i++) {
                MotionState actionType = actions.get(i).currentAction;
                if (actionType == MotionState.Idle) {
                    throw new LivenessException("sdk not support action: " + MotionState.Idle);
                }
                if (actionType == MotionState.Still) {
                    stillFlag = true;
                    break;
                }
            }
            if (!stillFlag) {
                throw new LivenessException("you should set action " + MotionState.Still);
            }
        }

        //设置检测结果对象
        callback = listener;

        //清空SDK检测状态
        THIDLiveDetectLibrary.INSTANCE.reset();

        // The library is reset before arming. setEnabled(true) comes last, so the volatile write
        // publishes the new actions and colour sequence before run processes a frame. After
        // release, detectThread is null and only the callback is set.
        if (detectThread != null) {
            detectThread.setActions(actions);
            detectThread.initFlashSequence();
            detectThread.setEnabled(true);
        }
    }

    /**
     * 创建相机预览，预览帧送入feedFrame
     */
    public DetectorView createView(Context context) {
        // The view receives this detector and its config. Per the class description, its preview
        // frames are passed to feedFrame.
        return new DetectorView(context, this, detectorConfig);
    }

    /**
     * 送相机数据
     */
    public void feedFrame(byte[] data, int width, int height, int format, int rotation, boolean mirror) {
        // After release this is still true, but detectThread is null, so the next check drops the
        // frame.
        if (!initialized) {
            return;
        }

        if (detectThread != null) {
            // pushFrame ignores the frame unless startDetect has enabled the thread.
            detectThread.pushFrame(data, width, height, format, rotation, mirror);
        }
    }

    /**
     * 检测线程（异步，避免丢帧）
     */
    private class DetectThread extends Thread {

        /**
         * Written by the camera thread through pushFrame and read by run. frameUpdated is the
         * volatile flag that tells run a frame has arrived.
         */
        private final FrameBuffer frameBuffer = new FrameBuffer();
        private volatile boolean frameUpdated = false;

        /**
         * Volatile because startDetect and cancelDetect set it from the caller's thread, while
         * pushFrame and run read it.
         */
        private volatile boolean enabled = false;
        /**
         * Owned by this thread object and refilled by setActions on each startDetect. It is never
         * empty once setActions has run.
         */
        private final ArrayList<DetectConfig> actions = new ArrayList<>(0);

        /**
         * Starts at -1. Each finished wait increments it before the next action starts.
         */
        private int actionIndex;     //当前动作在序列中的索引
        /**
         * 0 means waiting between actions and 6 means the whole sequence is done. Otherwise it is
         * the current action's MotionState ordinal, and it is passed to the library with every
         * frame.
         */
        private int actionCode;      //当前检测的动作(MotionState序号)
        /**
         * Ordinal of the action the wait leads into, or 6 when finished. It selects which
         * waitTimeMs applies.
         */
        private int nextActionCode;  //等待中的下一个动作(MotionState序号)
        /**
         * Reset when an action starts, a wait starts or the sequence ends. It is not reset for
         * each flash colour.
         */
        private long actionStartTime; //当前阶段开始的时间(ms)
        /**
         * Index into colorArray. It starts at -1 from initFlashSequence.
         */
        private int colorIndex;      //当前颜色在序列中的索引
        /**
         * 0 means the current colour is finished or not yet started, so the next flash-mode frame
         * moves to the next colour.
         */
        private int colorCode;       //当前播放的颜色

        //颜色序列：1白色、2红色、3绿色、4蓝色
        private int[] colorArray = null;

        //结果图片中附带的人脸信息
        private JSONObject faceRectJson;
        /**
         * Set just before encodeResultImage, which reads both fields into the result image's JSON.
         */
        private JSONObject facePointJson;

        //转换颜色编号成ScreenColor
        private ScreenColor toFlashColor(int code) {
            // Codes 1 to 4 follow the colour sequence legend above. Any other code, 0 included,
            // gives None.
            if (code == 1) {
                return ScreenColor.White;
            } else if (code == 2) {
                return ScreenColor.Red;
            } else if (code == 3) {
                return ScreenColor.Green;
            } else if (code == 4) {
                return ScreenColor.Blue;
            } else {
                return ScreenColor.None;
            }
        }

        //静默活体单帧检测
        private void detectSingleFrame(byte[] rgbData, int previewWidth, int previewHeight) {
            // Used when neither customized nor flashMode is set. The library runs its silent check
            // on this one frame with its own accumulated state.
            THIDFaceLiveResult result = new THIDFaceLiveResult();
            FaceInfo faceInfo = new FaceInfo();

            THIDLiveDetectLibrary.INSTANCE.liveDetectSingle(rgbData, previewWidth, previewHeight, result);
            //人脸类型
            faceInfo.faceType = toFaceType(result.faceInspector.faceType);
            //人脸个数
            faceInfo.faceCount = result.faceInspector.faceNum;
            //人脸框
            faceInfo.x = result.faceInspector.faceRect.x;
            faceInfo.y = result.faceInspector.faceRect.y;
            faceInfo.width = result.faceInspector.faceRect.width;
            faceInfo.height = result.faceInspector.faceRect.height;

            //是否返回了最终结果
            Message uiMsg;
            LivenessResult liveResult;
            // Status 0 posts Wait every frame so the UI can follow the face box. 1 posts Live and
            // 2 posts NotLive, both with score and image. Any other status posts nothing for this
            // frame. The thread stays enabled, so frames after a final result start a new session
            // unless the caller cancels.
            if (result.liveStatus == 0) {
                uiMsg = handler.obtainMessage();
                uiMsg.obj = faceInfo;
                uiMsg.what = 1;
                liveResult = LivenessResult.Wait;
            } else if (result.liveStatus == 1) {
                //检测完成，重置SDK状态
                THIDLiveDetectLibrary.INSTANCE.reset();

                //活体分数
                faceInfo.liveScore = result.liveScore;

                //结果图片
                Bitmap faceBitmap = toBitmap(rgbData, previewWidth, previewHeight);
                //附带的RECT和POINT
                faceRectJson = faceRectToJson(result.faceInspector.faceRect);
                // Both fields must be set before encodeResultImage, which reads them rather than
                // taking them as arguments.
                facePointJson = facePointToJson(result.faceInspector.facePoint);
                // On this path the result image is the frame that was passed in, not an image
                // returned by the library.
                faceInfo.imageData = encodeResultImage(faceBitmap);

                uiMsg = handler.obtainMessage();
                uiMsg.obj = faceInfo;
                uiMsg.what = 1;
                liveResult = LivenessResult.Live;
            } else if (result.liveStatus == 2) {
                //检测完成，重置SDK状态
                THIDLiveDetectLibrary.INSTANCE.reset();

                //活体分数
                faceInfo.liveScore = result.liveScore;

                //结果图片
                Bitmap faceBitmap = toBitmap(rgbData, previewWidth, previewHeight);
                //附带的RECT和POINT
                faceRectJson = faceRectToJson(result.faceInspector.faceRect);
                facePointJson = facePointToJson(result.faceInspector.facePoint);
                faceInfo.imageData = encodeResultImage(faceBitmap);

                uiMsg = handler.obtainMessage();
                uiMsg.obj = faceInfo;
                uiMsg.what = 1;
                liveResult = LivenessResult.NotLive;
            } else {
                return;
            }
            // Shared by the three branches that post. The else branch returned earlier, so nothing
            // is sent for other statuses.
            uiMsg.arg1 = liveResult.ordinal();
            handler.sendMessage(uiMsg);
        }

        //动作/彩屏活体检测
        private void detectActionFrame(byte[] rgbData, int previewWidth, int previewHeight) {
            THIDFaceLiveResult result = new THIDFaceLiveResult();
            FaceInfo faceInfo = new FaceInfo();

            // actionCode tells the library which action to check: 0 while waiting, 6 once the
            // sequence is done, otherwise the current action's ordinal.
            THIDLiveDetectLibrary.INSTANCE.liveDetectFrame(rgbData, previewWidth, previewHeight, actionCode, result);
            //人脸类型
            faceInfo.faceType = toFaceType(result.faceInspector.faceType);
            //人脸个数
            faceInfo.faceCount = result.faceInspector.faceNum;
            //人脸框
            faceInfo.x = result.faceInspector.faceRect.x;
            faceInfo.y = result.faceInspector.faceRect.y;
            faceInfo.width = result.faceInspector.faceRect.width;
            faceInfo.height = result.faceInspector.faceRect.height;

            //是否返回了最终结果
            Message uiMsg;
            LivenessResult liveResult;

            //设置了保存路径时，保存动作/彩屏过程图像
            if (actionCode != 0 && actionCode != 6) {
                // actionCode 1 is the code toActionType maps to Still, and with flashMode it is
                // the colour phase. Only status 6 frames are saved, named
                // light-<colourCode>-<timestamp>.jpg.
                if (actionCode == 1 && flashMode) {
                    //只保存成功的图像，精简IO开销
                    if (result.liveStatus == 6 && saveFolder != null) {
                        Bitmap actionBitmap = toBitmap(rgbData, previewWidth, previewHeight);
                        writeBytes(compressJpeg(actionBitmap, 80), saveFolder + File.separator
                                + String.format(Locale.getDefault(), "light-%d-%s.jpg", colorCode, timestamp()));
                    }
                } else if (result.liveStatus == 6 || result.liveStatus == 4) {
                    //只保存成功、互斥的图像，精简IO开销
                    if (saveFolder != null) {
                        // Saves status 6 frames and status 4 frames, which updateActionState
                        // reports as a pass and as a mutex. The name carries actionCode.
                        Bitmap actionBitmap = toBitmap(rgbData, previewWidth, previewHeight);
                        writeBytes(compressJpeg(actionBitmap, 80), saveFolder + File.separator
                                + String.format(Locale.getDefault(), "action-%d-%s.jpg", actionCode, timestamp()));
                    }
                }
            }

            //反馈检测结果
            if (result.liveStatus == 0) {
                // Status 0 Wait, 1 Live, 2 NotLive, 3 or 5 Fail. Statuses 4 and 6 post no face
                // message and only drive updateActionState below.
                uiMsg = handler.obtainMessage();
                uiMsg.obj = faceInfo;
                uiMsg.what = 1;
                liveResult = LivenessResult.Wait;
                uiMsg.arg1 = liveResult.ordinal();
                handler.sendMessage(uiMsg);
            } else if (result.liveStatus == 1) {
                //检测完成，重置SDK状态
                THIDLiveDetectLibrary.INSTANCE.reset();

                //结果图片，取自SDK返回的图像
                Bitmap faceBitmap = toBitmap(result.data.getByteArray(0L, result.width * result.height * 3),
                        result.width, result.height);
                //附带的RECT和POINT
                faceRectJson = faceRectToJson(result.faceInspector.faceRect);
                // faceBitmap above is read from native memory: getByteArray takes
                // result.width*result.height*3 bytes from result.data, so those dimensions must
                // describe the RGB buffer the library returned.
                facePointJson = facePointToJson(result.faceInspector.facePoint);

                //活体分数
                faceInfo.liveScore = result.liveScore;
                faceInfo.imageData = encodeResultImage(faceBitmap);

                uiMsg = handler.obtainMessage();
                uiMsg.obj = faceInfo;
                uiMsg.what = 1;
                liveResult = LivenessResult.Live;
                uiMsg.arg1 = liveResult.ordinal();
                handler.sendMessage(uiMsg);
            } else if (result.liveStatus == 2) {
                //检测完成，重置SDK状态
                THIDLiveDetectLibrary.INSTANCE.reset();

                //结果图片，取自SDK返回的图像
                Bitmap faceBitmap = toBitmap(result.data.getByteArray(0L, result.width * result.height * 3),
                        result.width, result.height);
                //附带的RECT和POINT
                faceRectJson = faceRectToJson(result.faceInspector.faceRect);
                facePointJson = facePointToJson(result.faceInspector.facePoint);

                //活体分数
                faceInfo.liveScore = result.liveScore;
                faceInfo.imageData = encodeResultImage(faceBitmap);

                uiMsg = handler.obtainMessage();
                uiMsg.obj = faceInfo;
                uiMsg.what = 1;
                liveResult = LivenessResult.NotLive;
                uiMsg.arg1 = liveResult.ordinal();
                handler.sendMessage(uiMsg);
            } else if (result.liveStatus == 3 || result.liveStatus == 5) {
                //检测完成
                THIDLiveDetectLibrary.INSTANCE.reset();

                //反馈结果
                uiMsg = handler.obtainMessage();
                uiMsg.obj = faceInfo;
                uiMsg.what = 1;
                // A Fail result carries only the face box, count and type, with no score and no
                // image.
                liveResult = LivenessResult.Fail;
                uiMsg.arg1 = liveResult.ordinal();
                handler.sendMessage(uiMsg);
            }

            // Runs after every frame, whatever the status. This is what turns statuses 6 and 4 and
            // timeouts into motion messages.
            updateActionState(result.liveStatus, faceInfo.faceType);
        }

        //根据当前帧的结果推进动作序列，这里包括了播放彩屏的检测
        private void updateActionState(int actionResult, FaceType faceType) {
            // One clock reading serves all timeout and wait checks in this call.
            final long timeNow = System.currentTimeMillis();

            //彩屏检测中
            if (actionCode == 1 && flashMode) {
                //当前颜色已完成，准备播放下一个颜色
                if (colorCode == 0) {
                    // Past the last colour, colorIndex stays at the array length and no further
                    // colour is sent.
                    colorIndex++;
                    // For example, with colorArray [1,3,4,2,1], indexes 0 to 4 are played in turn.
                    // When index 5 is reached, nothing more is sent.
                    if (colorIndex < colorArray.length) {
                        colorCode = colorArray[colorIndex];
                        // The library receives the new colour before the UI message is queued, so
                        // the frames it judges next are tied to this colour.
                        THIDLiveDetectLibrary.INSTANCE.setFlashColor(colorCode);
                        //告诉UI播放什么颜色
                        Message message = handler.obtainMessage();
                        message.what = 4;
                        message.obj = toFlashColor(colorCode);
                        handler.sendMessage(message);
                    }
                    // A frame that starts a colour is not checked for timeout or pass. Checking
                    // resumes on the next frame.
                    return;
                }

                // actionStartTime is not reset per colour. All colours share one timeout counted
                // from the start of the action, 8000 ms unless Still is configured otherwise.
                if (timeNow - actionStartTime > getActionTimeout(actionCode)) {
                    //彩屏超时
                    Message message = handler.obtainMessage();
                    // No state changes here, so each later frame past the deadline posts another
                    // timeout until the caller cancels or restarts.
                    message.what = 3;
                    message.obj = toActionType(this.actionCode);
                    message.arg1 = ActionStatus.ActionTimeout.ordinal();
                    handler.sendMessage(message);

                } else if (actionResult == 6) {
                    //本轮颜色结束
                    if (colorIndex < colorArray.length - 1) {
                        colorCode = 0;
                    }
                    //所有颜色播放完成
                    if (colorIndex == colorArray.length - 1) {
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(actionCode);
                        message.arg1 = ActionStatus.ActionPass.ordinal();
                        handler.sendMessage(message);
                        // Moves into the waiting phase. nextActionCode picks whose waitTimeMs
                        // governs the wait.
                        if (actionIndex < actions.size() - 1) {
                            //等待下一个动作
                            actionCode = 0;
                            // The following action's ordinal, which getWaitTime uses for the pause
                            // before it.
                            nextActionCode = actions.get(actionIndex + 1).currentAction.ordinal();
                            actionStartTime = System.currentTimeMillis();
                        }

                        //所有动作完成
                        if (actionIndex == actions.size() - 1) {
                            // 6 marks completion. From then on, detectActionFrame saves no images
                            // and passes 6 to the library.
                            actionCode = 6;
                            nextActionCode = 6;
                            actionStartTime = System.currentTimeMillis();
                        }
                    }
                }

            } else {
                //检测当前的动作
                if (actionCode != 0) {
                    //检测动作中
                    if (timeNow - actionStartTime > getActionTimeout(actionCode)) {
                        //动作超时
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(this.actionCode);
                        message.arg1 = ActionStatus.ActionTimeout.ordinal();
                        handler.sendMessage(message);

                    } else if (actionResult == 6) {
                        //当前手势完成
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(this.actionCode);
                        message.arg1 = ActionStatus.ActionPass.ordinal();
                        handler.sendMessage(message);

                        if (actionIndex < actions.size() - 1) {
                            //等待下一个动作
                            actionCode = 0;
                            nextActionCode = actions.get(actionIndex + 1).currentAction.ordinal();
                            actionStartTime = System.currentTimeMillis();
                        }

                        //所有动作完成
                        if (actionIndex == actions.size() - 1) {
                            actionCode = 6;
                            nextActionCode = 6;
                            actionStartTime = System.currentTimeMillis();
                        }

                    } else if (actionResult == 4) {
                        //当前手势互斥
                        Message message = handler.obtainMessage();
                        message.what = 3;
                        message.obj = toActionType(this.actionCode);
                        message.arg1 = ActionStatus.ActionMutex.ordinal();
                        handler.sendMessage(message);
                    }

                } else {
                    //等待下一个动作
                    if (faceType == FaceType.HS_FACE_TYPE_VALID) {
                        // The wait only advances on a valid face. Because actionStartTime is not
                        // refreshed meanwhile, an elapsed wait starts the next action on the first
                        // valid frame.
                        if (timeNow - actionStartTime > getWaitTime(nextActionCode)) {
                            // The first wait moves actionIndex from -1 to 0. Going past the end of
                            // the list returns without starting anything.
                            actionIndex++;
                            if (actionIndex >= actions.size()) {
                                return;
                            }

                            //人脸有效且等待结束，进入下一个动作
                            actionCode = actions.get(actionIndex).currentAction.ordinal();
                            // The new action's timeout is counted from here, and what=2 tells the
                            // UI which motion to prompt.
                            actionStartTime = System.currentTimeMillis();
                            Message message = handler.obtainMessage();
                            message.what = 2;
                            message.obj = toActionType(this.actionCode);
                            message.arg1 = ActionStatus.ActionWait.ordinal();
                            handler.sendMessage(message);
                        }
                    }
                }
            }
        }

        //RGB转ARGB_8888位图
        private Bitmap toBitmap(byte[] rgb, int width, int height) {
            // A non-positive size returns null. Otherwise each 3-byte RGB pixel becomes 4 bytes
            // with alpha 0xFF; for example, 10,20,30 becomes 10,20,30,0xFF, which
            // copyPixelsFromBuffer reads in ARGB_8888's in-memory R,G,B,A byte order.
            if (width > 0 && height > 0) {
                byte[] argb = new byte[rgb.length * 4];
                for (int i = 0; i < rgb.length / 3; i++) {
                    byte r = rgb[i * 3];
                    byte g = rgb[i * 3 + 1];
                    byte b = rgb[i * 3 + 2];
                    byte a = (byte) 0xff;

                    argb[i * 4] = r;
                    argb[i * 4 + 1] = g;
                    argb[i * 4 + 2] = b;
                    argb[i * 4 + 3] = a;
                }

                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                bitmap.copyPixelsFromBuffer(ByteBuffer.wrap(argb));
                return bitmap;

            } else {
                return null;
            }
        }

        private String timestamp() {
            // Millisecond resolution, so two saves with the same code within one millisecond get
            // the same name, and the later one overwrites the earlier.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.getDefault());
            return dateFormat.format(new Date());
        }

        //写入文件
        private void writeBytes(byte[] imageData, String path) {
            // Any failure is only printed, so a process image is lost without affecting detection.
            try {
                FileOutputStream fileOutputStream = new FileOutputStream(path);
                fileOutputStream.write(imageData);
                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        //编码输出图片
        private byte[] encodeResultImage(Bitmap bitmap) {
            //图片附带的信息
            JSONObject jsonPair = new JSONObject();
            // Only sdkVer and the two face JSON objects go in. The rect and point are whatever the
            // caller stored just before.
            try {
                jsonPair.put("sdkVer", "Android-3.5.2");
                jsonPair.put("faceRect", faceRectJson);
                jsonPair.put("facePoint", facePointJson);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // ImageSigner turns the bitmap plus the JSON into the bytes stored in
            // FaceInfo.imageData.
            byte[] signImage = ImageSigner.buildSignedImage(bitmap, jsonPair);

            //有Lic时加密打包
            if (licFile != null && licFile.length() > 0) {
                // Runs only with a non-empty license path. randomKey is the one value generated in
                // the constructor.
                signImage = ImageSigner.buildPacket(signImage, licFile, randomKey);
            }

            return signImage;
        }

        //压缩图片
        private byte[] compressJpeg(Bitmap bitmap, int quality) {
            // Both callers pass quality 80. On an exception the result is null, and writeBytes
            // then fails inside its own catch.
            try {
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
                byte[] imageBytes = outputStream.toByteArray();
                outputStream.close();
                return imageBytes;

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        //获取开始某个动作前的等待时间
        private int getWaitTime(int actionType) {
            // The first action whose type matches wins, so the lookup is by type, not by position.
            // For example, [Still wait 500, Nod, Still wait 3000] gives 500 before both Still
            // steps. An unmatched code gives 1000.
            int waitTime = HS_WAIT_USER_TIME;
            for (DetectConfig action : actions) {
                if (actionType == action.currentAction.ordinal()) {
                    waitTime = action.waitTimeMs;
                    break;
                }
            }
            return waitTime;
        }

        //获取某个动作的超时时间
        private int getActionTimeout(int actionType) {
            // Same first-match lookup by type, falling back to 8000 ms when no action has that
            // ordinal.
            int actionTimeout = HS_ACTION_KEEP_TIME;
            for (DetectConfig action : actions) {
                if (actionType == action.currentAction.ordinal()) {
                    actionTimeout = action.actionTimeoutMs;
                    break;
                }
            }
            return actionTimeout;
        }

        /**
         * Each coordinate is cast to int, which truncates toward zero, so 12.9 is stored as 12.
         */
        private JSONObject facePointToJson(THIDFacePoint facePoint) {
            JSONObject pointJson = new JSONObject();
            try {
                pointJson.put("left_eye_x", (int) facePoint.left_eye.x);
                pointJson.put("left_eye_y", (int) facePoint.left_eye.y);
                pointJson.put("right_eye_x", (int) facePoint.right_eye.x);
                pointJson.put("right_eye_y", (int) facePoint.right_eye.y);
                pointJson.put("nose_tip_x", (int) facePoint.nose_tip.x);
                pointJson.put("nose_tip_y", (int) facePoint.nose_tip.y);
                pointJson.put("mouth_left_x", (int) facePoint.left_mouth.x);
                pointJson.put("mouth_left_y", (int) facePoint.left_mouth.y);
                pointJson.put("mouth_right_x", (int) facePoint.right_mouth.x);
                pointJson.put("mouth_right_y", (int) facePoint.right_mouth.y);
                pointJson.put("mouth_top_x", (int) facePoint.top_mouth.x);
                pointJson.put("mouth_top_y", (int) facePoint.top_mouth.y);
                pointJson.put("mouth_bottom_x", (int) facePoint.bottom_mouth.x);
                pointJson.put("mouth_bottom_y", (int) facePoint.bottom_mouth.y);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return pointJson;
        }

        private JSONObject faceRectToJson(THIDFaceRect faceRect) {
            JSONObject rectJson = new JSONObject();
            try {
                rectJson.put("x", (int) faceRect.x);
                rectJson.put("y", (int) faceRect.y);
                rectJson.put("width", (int) faceRect.width);
                rectJson.put("height", (int) faceRect.height);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return rectJson;
        }

        /**
         * 0 and any unlisted code, negatives included, map to HS_FACE_TYPE_NULL.
         */
        private FaceType toFaceType(int code) {
            FaceType faceType;
            switch (code) {
                case 0:
                default:
                    faceType = FaceType.HS_FACE_TYPE_NULL;
                    break;
                case 1:
                    faceType = FaceType.HS_FACE_TYPE_VALID;
                    break;
                case 2:
                    faceType = FaceType.HS_FACE_TYPE_MULTI;
                    break;
                case 3:
                    faceType = FaceType.HS_FACE_TYPE_CLOSE;
                    break;
                case 4:
                    faceType = FaceType.HS_FACE_TYPE_FAR;
                    break;
                case 5:
                    faceType = FaceType.HS_FACE_TYPE_OUTSIDE;
                    break;
                case 6:
                    faceType = FaceType.HS_FACE_TYPE_YAW;
                    break;
                case 7:
                    faceType = FaceType.HS_FACE_TYPE_PITCH;
                    break;
                case 8:
                    faceType = FaceType.HS_FACE_TYPE_ROLL;
                    break;
                case 9:
                    faceType = FaceType.HS_FACE_TYPE_BLUR;
                    break;
                case 10:
                    faceType = FaceType.HS_FACE_TYPE_LIGHT;
                    break;
                case 11:
                    faceType = FaceType.HS_FACE_TYPE_MASK;
                    break;
                case 12:
                    faceType = FaceType.HS_FACE_TYPE_OCCLUSION;
                    break;
                case 13:
                    faceType = FaceType.HS_FACE_TYPE_GLASSES;
                    break;
                case 14:
                    faceType = FaceType.HS_FACE_TYPE_MOVING;
                    break;
                case 15:
                    faceType = FaceType.HS_FACE_TYPE_MOUTH_OPEN;
                    break;
                case 16:
                    faceType = FaceType.HS_FACE_TYPE_EYES_CLOSE;
                    break;
            }
            return faceType;
        }

        //颜色序列
        public void initFlashSequence() {
            // White (1), then a shuffle of the three seed digits, then white again. A shuffle of
            // "342" gives "13421", so [1,3,4,2,1]: five colours, with each middle colour used
            // once.
            String sequence = "1" + randomDigits(COLOR_SEED, 3) + "1";
            this.colorArray = parseDigits(sequence);
            colorCode = 0;
            // With colorCode 0 and colorIndex -1, the next flash-mode frame advances to index 0
            // and starts colorArray[0].
            colorIndex = -1;
        }

        //随机乱序
        private String randomDigits(String characters, int length) {
            // Shuffles the parsed digits with Fisher-Yates, then keeps the first length of them. A
            // seed that parses to null gives an empty string.
            StringBuilder builder = new StringBuilder();

            int[] digits = parseDigits(characters);
            if (digits == null) {
                return builder.toString();
            }

            Random random = new Random();
            int[] numbers;

            //洗牌
            for (int i = digits.length - 1; i >= 0; i--) {
                // Picks from 0 to i inclusive and swaps. At i = 0 the element swaps with itself.
                int index = random.nextInt(i + 1);
                int temp = digits[index];
                digits[index] = digits[i];
                digits[i] = temp;
            }

            numbers = new int[length];
            // length must not exceed the number of seed digits, or arraycopy throws
            // IndexOutOfBoundsException.
            System.arraycopy(digits, 0, numbers, 0, length);

            for (int i = 0; i < length; i++) {
                builder.append(numbers[i]);
            }

            return builder.toString();
        }

        //把数字字符串解析成数字数组
        private int[] parseDigits(String digitStr) {
            int[] digits;
            // Every character is parsed as one digit, so any non-digit character makes
            // Integer.parseInt throw. A null or empty string returns null.
            if (!TextUtils.isEmpty(digitStr)) {
                digitStr.trim();
                digitStr.replace(" ", "");
                digits = new int[digitStr.length()];
                int index = 0;

                while (index < digits.length) {
                    String c = digitStr.substring(index, index + 1);
                    digits[index] = Integer.parseInt(c);
                    index++;
                }
                return digits;
            }

            return null;
        }

        //转换整数成MotionState
        private MotionState toActionType(int code) {
            // Builds the obj for what=2 and what=3 messages. 0, 6 and any other unlisted code give
            // Idle.
            if (code == 1) {
                return MotionState.Still;
            } else if (code == 2) {
                return MotionState.Nod;
            } else if (code == 3) {
                return MotionState.Shake;
            } else if (code == 4) {
                return MotionState.Blink;
            } else if (code == 5) {
                return MotionState.OpenMouth;
            } else {
                return MotionState.Idle;
            }
        }

        /**
         * 设置动作序列
         */
        public void setActions(List<DetectConfig> value) {
            // A new list replaces the one from an earlier startDetect.
            actions.clear();
            // A null or empty list becomes one Still step with the default 8000 ms timeout and
            // 1000 ms wait.
            if (value == null || value.size() == 0) {
                //普通配置
                DetectConfig action = new DetectConfig();
                action.currentAction = MotionState.Still;
                action.actionTimeoutMs = HS_ACTION_KEEP_TIME;
                action.waitTimeMs = HS_WAIT_USER_TIME;

                actions.add(action);

            } else {
                actions.addAll(value);
            }

            //等待开始
            actionCode = 0;
            // actions is never empty here. nextActionCode holds the first action's ordinal, so the
            // first wait uses that action's waitTimeMs.
            nextActionCode = actions.get(0).currentAction.ordinal();
            // Starts the clock for the first wait, so the first action begins on the first
            // valid-face frame after its waitTimeMs.
            actionStartTime = System.currentTimeMillis();

            //索引从-1开始，等待结束后进入第一个动作
            actionIndex = -1;
        }

        /**
         * 设置检测状态
         */
        public void setEnabled(boolean enabled) {
            // Volatile write, read by pushFrame and run. startDetect calls it last.
            this.enabled = enabled;
        }

        /**
         * 送帧
         */
        public void pushFrame(byte[] yuvData, int rgbWidth, int rgbHeight, int format, int rotation, boolean mirror) {
            // When disabled, the frame is dropped without touching the buffer.
            if (enabled) {
                frameBuffer.update(yuvData, rgbWidth, rgbHeight, format, rotation, mirror);
                // Set after the buffer update, so that once run sees the flag the buffer already
                // holds this frame's data.
                this.frameUpdated = true;
            }
        }

        /**
         * Polls the two flags and handles one frame per pass. It exits only after stopThread sets
         * running to false, once the current frame is done.
         */
        @Override
        public void run() {
            byte[] rgbData;
            while (running) {
                if (enabled && frameUpdated) {
                    //YUV转RGB
                    rgbData = new byte[frameBuffer.width * frameBuffer.height * 3];
                    // Format 0 is YUV and goes through YuvConverter with rotation and mirroring.
                    // Any other format is copied as already-packed RGB, width*height*3 bytes,
                    // without rotation or mirroring.
                    if (frameBuffer.format == 0) {
                        YuvConverter.convertYuv(frameBuffer.data, rgbData,
                                frameBuffer.width, frameBuffer.height, frameBuffer.rotation, frameBuffer.mirrored);
                    } else {
                        System.arraycopy(frameBuffer.data, 0, rgbData, 0, rgbData.length);
                    }

                    // At 90 or 270 the width and height are swapped. For example, a 640x480 buffer
                    // is detected as 480 wide and 640 high.
                    if (frameBuffer.rotation == 90 || frameBuffer.rotation == 270) {
                        //等于90或270，则宽高互换

                        if (customized || flashMode) {
                            //动作/彩屏检测
                            detectActionFrame(rgbData, frameBuffer.height, frameBuffer.width);
                        } else {
                            //静默检测
                            detectSingleFrame(rgbData, frameBuffer.height, frameBuffer.width);
                        }
                    } else {
                        if (customized || flashMode) {
                            detectActionFrame(rgbData, frameBuffer.width, frameBuffer.height);
                        } else {
                            detectSingleFrame(rgbData, frameBuffer.width, frameBuffer.height);
                        }
                    }
                    // Cleared only after detection, so the next pass waits for a frame pushed
                    // after this point.
                    frameUpdated = false;
                }
            }
        }

    }
}
