/*
 * Stand-in for the logging library com.aux_home.appcss.experimental.util, which no registry serves.
 * init records which device and app version the log lines come from.
 */
package com.aux_home.appcss.experimental.util;

import android.content.Context;
import android.util.Log;

public final class LogManager {
    private static String sDeviceId;
    private static String sAppVersion;

    public static void init(Context context, String deviceId, String appVersion) {
        sDeviceId = deviceId;
        sAppVersion = appVersion;
        Log.i("LogManager", "logging for device " + sDeviceId + ", app " + sAppVersion);
    }
}
