/*
 * Stand-in for the push service's client SDK (JPush), which no registry serves: the user's consent
 * to data collection, which only its servers would read.
 */
package cn.jiguang.api.utils;

import android.content.Context;

public final class JCollectionAuth {
    /**
     * Ignores the consent; JPush's SDK records it.
     */
    public static void setAuth(Context context, boolean auth) {
    }
}
