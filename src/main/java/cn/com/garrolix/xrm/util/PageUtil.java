/*
 * Builds the URL a web view loads for a page path. It uses a debug server address when HTML
 * debugging is on, and otherwise a file URL under the locally installed HTML5 directory.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.version.VersionManager;

/**
 * 获取网页URL
 *
 */
public class PageUtil {

    public static String getHtmlUrl(Context context, String path) {
        String url;
        // Only one trailing slash is removed, so "home/index.html/" becomes "home/index.html"; a
        // null path throws here.
        if(path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }

        boolean isHtmlDebuggable = AppUtils.isHtmlDebuggable(context);
        if (isHtmlDebuggable) {
            //调试模式
            String serverUrl = AppUtils.getServerUrl(context);
            if (!serverUrl.endsWith("/")) {
                serverUrl += "/";
            }
            url = serverUrl + "debug/" + path;
        } else {
            VersionManager manager = VersionManager.getInstance(context);
            String htmlDir = manager.getHtml5Dir();
            url = "file:///" + htmlDir + "/" + path;
        }
        return url;
    }
}
