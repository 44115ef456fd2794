/*
 * Stand-in for the push service's client SDK (JPush), which no registry serves; its servers
 * aren't here. It keeps the stopped flag and the alias per process and delivers nothing by itself.
 */
package cn.jpush.android.api;

import android.content.Context;

public final class JPushInterface {
    private static boolean sInitialized;
    private static boolean sStopped;
    private static String sAlias;

    public static void init(Context context) {
        sInitialized = true;
    }

    public static void resumePush(Context context) {
        sStopped = false;
    }

    public static void stopPush(Context context) {
        sStopped = true;
    }

    public static boolean isPushStopped(Context context) {
        return !sInitialized || sStopped;
    }

    public static void setAlias(Context context, int sequence, String alias) {
        sAlias = alias;
    }

    /**
     * Returns the alias at once; JPush's getAlias answers later through a callback.
     */
    public static String getAlias(Context context, int sequence) {
        return sAlias;
    }
}
