package detector;

import app.liveness.ActionStatus;
import app.liveness.FaceInfo;
import app.liveness.LivenessResult;
import app.liveness.MotionState;
import app.liveness.ScreenColor;

/**
 * 检测回调，均在主线程
 */
public interface DetectListener {

    /**
     * 每帧的人脸信息和活体结果，Wait以外的结果表示检测结束
     */
    void onFaceResult(FaceInfo faceInfo, LivenessResult result);

    /**
     * 开始一个动作
     */
    void onMotionStart(MotionState action);

    /**
     * 动作的状态：通过、互斥或超时
     */
    void onMotionResult(MotionState state, ActionStatus status);

    /**
     * 彩屏检测时屏幕应显示的颜色
     */
    void onLightColor(ScreenColor color);
}
