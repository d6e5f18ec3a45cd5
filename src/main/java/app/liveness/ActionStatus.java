/*
 * Outcome of one action in the detection sequence, with ActionWait as the pending state.
 */
package app.liveness;

/**
 * 动作状态。序号经Message.arg1传递：ActionPass=1、ActionMutex=2、ActionTimeout=3
 */
public enum ActionStatus {
    ActionWait, ActionPass, ActionMutex, ActionTimeout
}
