/*
 * Final verdict of a detection run; Wait means the run is still going.
 */
package app.liveness;

/**
 * 活体检测结果。序号经Message.arg1传递：Fail=1、Live=2、NotLive=3
 */
public enum LivenessResult {
    Wait, Fail, Live, NotLive
}
