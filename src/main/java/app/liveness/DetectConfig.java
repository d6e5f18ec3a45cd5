/*
 * One step of the action sequence: the motion to ask for, how long it may take, and a wait time,
 * both in milliseconds.
 */
package app.liveness;

/**
 * 动作序列中的一个动作
 */
public class DetectConfig {
    public MotionState currentAction;
    public int actionTimeoutMs;
    public int waitTimeMs;
}
