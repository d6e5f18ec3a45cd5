// Stand-in for the native face-liveness library's face rectangle (the real one is the maker's
// compiled library, which can't be had here). See THIDLiveDetectLibrary.
package com.dravelin.live.vl.sdk;

public class THIDFaceRect {
    public float x;
    public float y;
    public float width;
    public float height;
}
