// Stand-in for the native face-liveness library (the maker's compiled face and liveness model,
// loaded through JNA in the real SDK). It can't be had here, so INSTANCE is a plain Java
// implementation, THIDLiveDetectStandIn, that computes its answers from the frames it is given.
package com.dravelin.live.vl.sdk;

import com.sun.jna.ptr.IntByReference;

public interface THIDLiveDetectLibrary {

    THIDLiveDetectLibrary INSTANCE = new THIDLiveDetectStandIn();

    int init(String modelRoot, String appId, String licFile);

    void uninit();

    void reset();

    void setLiveConfig(String key, String value);

    void checkLicExpire(String licFile, IntByReference status);

    void createRandomKey(byte[] key, int length);

    void setFlashColor(int color);

    void liveDetectSingle(byte[] rgb, int width, int height, THIDFaceLiveResult result);

    void liveDetectFrame(byte[] rgb, int width, int height, int actionCode, THIDFaceLiveResult result);
}
