/*
 * Stand-in for the MegLive face liveness SDK, which no registry serves: preparation callbacks.
 */
package com.megvii.meglive_sdk.listener;

public interface PreCallback {
    void onPreStart();

    void onPreFinish(String token, int errorCode, String errorMessage);
}
