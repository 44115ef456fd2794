/*
 * Stand-in for the MegLive face liveness SDK (a camera device and a cloud service), which no
 * registry serves. preDetect accepts a non-empty biz token (code 1000); startDetect reports a
 * capture. Having no camera, it derives the capture from the biz token (capture(bizToken)), so the
 * face API can check that a capture belongs to the token it issued. A missing model file is accepted.
 */
package com.megvii.meglive_sdk.manager;

import android.content.Context;
import android.util.Base64;

import com.megvii.meglive_sdk.listener.DetectCallback;
import com.megvii.meglive_sdk.listener.PreCallback;

import java.nio.charset.Charset;

public class MegLiveManager {
    public static final int OK = 1000;
    public static final int ILLEGAL_PARAMETER = 1001;
    private static final MegLiveManager sInstance = new MegLiveManager();

    private String mBizToken;

    public static MegLiveManager getInstance() {
        return sInstance;
    }

    public void preDetect(Context context, String bizToken, String language, String host, String modelPath,
                          PreCallback callback) {
        // The language, host and modelPath arguments are ignored, and both callbacks run at once
        // on the caller's thread. The MegLive SDK checks the biz token with the service at host
        // before it reports.
        callback.onPreStart();
        if (bizToken == null || bizToken.isEmpty()) {
            mBizToken = null;
            callback.onPreFinish(bizToken, ILLEGAL_PARAMETER, "ILLEGAL_PARAMETER");
            return;
        }
        mBizToken = bizToken;
        callback.onPreFinish(bizToken, OK, "SUCCESS");
    }

    public void startDetect(DetectCallback callback) {
        if (mBizToken == null) {
            callback.onDetectFinish(null, ILLEGAL_PARAMETER, "ILLEGAL_PARAMETER", null);
            return;
        }
        callback.onDetectFinish(mBizToken, OK, "SUCCESS", capture(mBizToken));
    }

    /**
     * The liveness data this stand-in reports for a biz token.
     */
    private static String capture(String bizToken) {
        return Base64.encodeToString(("meglive:" + bizToken).getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP);
    }
}
