/*
 * Creates WebViews with script, DOM storage and file access turned on, each added to fill a given
 * container, and decides which addresses a page may load inside the app and which go to the
 * system.
 */
package cn.com.garrolix.xrm.webview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import cn.com.garrolix.corelib.utils.AppUtils;

/**
 * WebView 管理：每次调用都在容器中新建一个 WebView
 */
public class WebViewManager {

    public static WebView getWebViewInstance(Context context, ViewGroup holder) {
        WebView webView = new WebView(context);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setAllowUniversalAccessFromFileURLs(true);
        holder.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        return webView;
    }

    /**
     * 本地 Web 包与服务器之外的地址交给系统打开，不在挂有 XrmDeviceData 接口的页面中加载
     *
     * @return 已交给系统时返回 true
     */
    public static boolean openOutside(Context context, String url) {
        String serverUrl = AppUtils.getServerUrl(context);
        // Only local files and addresses under the server root stay in the view; the root is
        // compared with a trailing slash, so a root ending in /app does not also match a sibling
        // path such as /apple.
        if (url.startsWith("file:") || url.startsWith(serverUrl.endsWith("/") ? serverUrl : serverUrl + "/")) {
            return false;
        }
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }
}
