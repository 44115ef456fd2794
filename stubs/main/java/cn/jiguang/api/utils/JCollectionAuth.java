/*
 * Stand-in for the push service's client SDK (JPush), which no registry serves: the user's consent
 * to data collection, kept per process.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
    private static boolean sAuth;

    public static void setAuth(Context context, boolean auth) {
        sAuth = auth;
    }
}
