// Stand-in for the native face-liveness library's result structure (the real one is the maker's
// compiled library, which can't be had here). See THIDLiveDetectLibrary.
package com.dravelin.live.vl.sdk;

import com.sun.jna.Pointer;

public class THIDFaceLiveResult {

    public static class FaceInspector {
        public int faceType;
        public int faceNum;
        public THIDFaceRect faceRect = new THIDFaceRect();
        public THIDFacePoint facePoint = new THIDFacePoint();
    }

    public FaceInspector faceInspector = new FaceInspector();
    public int liveStatus;
    public float liveScore;
    /** width*height*3 RGB bytes of the final frame. */
    public Pointer data;
    public int width;
    public int height;
}
