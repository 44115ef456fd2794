/*
 * Reads one query parameter from a URL string through android.net.Uri, returning null for a null
 * URL or a missing parameter.
 */
package cn.com.garrolix.corelib.utils;

import android.net.Uri;

/**
 * URL 工具类
 */
public final class URLUtils {

    /**
     * 取 URL 查询参数的值，没有时返回 null
     */
    public static String getParamValue(String url, String name) {
        if (url == null) {
            return null;
        }
        return Uri.parse(url).getQueryParameter(name);
    }
}
