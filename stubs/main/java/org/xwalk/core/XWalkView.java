/*
 * Stand-in for the Crosswalk web view runtime (org.xwalk.core), a renderer that no registry
 * serves. It hands on to android.webkit.WebView, which does that work: the view. Objects added with
 * addJavascriptInterface reach the page under their name: the WebView holds a bridge that calls
 * their @org.xwalk.core.JavascriptInterface methods, and each loaded page gets a small script that
 * defines window[name] with those methods.
 */
package org.xwalk.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

public class XWalkView extends WebView {
    private static final String BRIDGE_PREFIX = "__xwalk_";
    private final Map<String, Object> mInterfaces = new LinkedHashMap<>();
    private XWalkResourceClient mResourceClient;
    private XWalkUIClient mUIClient;

    public XWalkView(Context context) {
        this(context, null);
    }

    public XWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(XWalkPreferences.getValue(XWalkPreferences.ENABLE_JAVASCRIPT));
        settings.setJavaScriptCanOpenWindowsAutomatically(XWalkPreferences.getValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW));
        settings.setAllowUniversalAccessFromFileURLs(XWalkPreferences.getValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE));
        settings.setSupportMultipleWindows(XWalkPreferences.getValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS));
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        super.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return mResourceClient != null && mResourceClient.shouldOverrideUrlLoading(XWalkView.this, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (mUIClient != null) {
                    mUIClient.onPageLoadStarted(XWalkView.this, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The page gets window[name] only once loading ends, so its own scripts that run
                // while it loads find nothing. Crosswalk makes added objects available before page
                // scripts run.
                evaluateJavascript(interfaceScript(), null);
                if (mUIClient != null) {
                    // Only FINISHED is ever reported, while Crosswalk also reports FAILED and
                    // CANCELLED loads.
                    mUIClient.onPageLoadStopped(XWalkView.this, url, XWalkUIClient.LoadStatus.FINISHED);
                }
            }
        });
    }

    public void setResourceClient(XWalkResourceClient client) {
        mResourceClient = client;
    }

    public void setUIClient(XWalkUIClient client) {
        mUIClient = client;
    }

    /** Loads the url, or the given content under that url. */
    public void load(String url, String content) {
        if (content == null) {
            loadUrl(url);
        } else {
            loadDataWithBaseURL(url, content, "text/html", "UTF-8", null);
        }
    }

    public void onShow() {
        onResume();
    }

    public void onHide() {
        onPause();
    }

    public void onDestroy() {
        destroy();
    }

    @Override
    public void addJavascriptInterface(Object object, String name) {
        mInterfaces.put(name, object);
        super.addJavascriptInterface(new Bridge(object), BRIDGE_PREFIX + name);
    }

    /** Defines window[name] on the page with the methods of each added object. */
    String interfaceScript() {
        StringBuilder script = new StringBuilder();
        for (Map.Entry<String, Object> entry : mInterfaces.entrySet()) {
            script.append("window['").append(entry.getKey()).append("']={");
            for (Method method : entry.getValue().getClass().getMethods()) {
                if (method.isAnnotationPresent(JavascriptInterface.class)) {
                    // Each function drops its arguments and calls by name alone, so only methods
                    // without parameters can be reached, and results arrive as strings. Crosswalk
                    // passes arguments and converts return values.
                    script.append(method.getName()).append(":function(){return window['").append(BRIDGE_PREFIX)
                            .append(entry.getKey()).append("'].call('").append(method.getName()).append("');},");
                }
            }
            script.append("};");
        }
        return script.toString();
    }

    /** What the WebView itself exposes: calls a page-visible method of the object by name. */
    public static class Bridge {
        private final Object mTarget;

        Bridge(Object target) {
            mTarget = target;
        }

        @android.webkit.JavascriptInterface
        public String call(String methodName) throws Exception {
            Method method = mTarget.getClass().getMethod(methodName);
            if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                throw new NoSuchMethodException(methodName);
            }
            method.setAccessible(true);
            Object result = method.invoke(mTarget);
            return result == null ? null : result.toString();
        }
    }
}
