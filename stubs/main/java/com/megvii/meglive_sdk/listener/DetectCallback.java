/*
 * Stand-in for the MegLive face liveness SDK, which no registry serves: the detection result.
 */
package com.megvii.meglive_sdk.listener;

public interface DetectCallback {
    void onDetectFinish(String token, int errorCode, String errorMessage, String data);
}
