// Stand-in for the native face-liveness library's face key points (the real one is the maker's
// compiled library, which can't be had here). See THIDLiveDetectLibrary.
package com.dravelin.live.vl.sdk;

public class THIDFacePoint {

    public static class Point {
        public float x;
        public float y;
    }

    public Point left_eye = new Point();
    public Point right_eye = new Point();
    public Point nose_tip = new Point();
    public Point left_mouth = new Point();
    public Point right_mouth = new Point();
    public Point top_mouth = new Point();
    public Point bottom_mouth = new Point();
}
