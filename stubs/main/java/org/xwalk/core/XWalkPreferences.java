/*
 * Stand-in for the Crosswalk web view runtime (org.xwalk.core), a renderer that no registry
 * serves. It hands on to android.webkit.WebView, which does that work: process-wide settings that each new
 * XWalkView applies to its WebSettings.
 */
package org.xwalk.core;

import java.util.HashMap;
import java.util.Map;

public final class XWalkPreferences {
    public static final String ENABLE_JAVASCRIPT = "enable-javascript";
    public static final String JAVASCRIPT_CAN_OPEN_WINDOW = "javascript-can-open-window";
    public static final String ALLOW_UNIVERSAL_ACCESS_FROM_FILE = "allow-universal-access-from-file";
    public static final String SUPPORT_MULTIPLE_WINDOWS = "support-multiple-windows";

    private static final Map<String, Boolean> sValues = new HashMap<>();

    static {
        sValues.put(ENABLE_JAVASCRIPT, true);
        sValues.put(JAVASCRIPT_CAN_OPEN_WINDOW, true);
        sValues.put(ALLOW_UNIVERSAL_ACCESS_FROM_FILE, false);
        sValues.put(SUPPORT_MULTIPLE_WINDOWS, false);
    }

    /**
     * Accepts any key, unlike Crosswalk, which throws a RuntimeException for a key it does not
     * support.
     */
    public static synchronized void setValue(String key, boolean enabled) {
        sValues.put(key, enabled);
    }

    static synchronized boolean getValue(String key) {
        return sValues.get(key);
    }
}
