/*
 * Kinds of motion an action can ask for; their order fixes the codes.
 */
package app.liveness;

/**
 * 动作类型，序号即动作编码0..5
 */
public enum MotionState {
    Idle, Still, Nod, Shake, Blink, OpenMouth
}
