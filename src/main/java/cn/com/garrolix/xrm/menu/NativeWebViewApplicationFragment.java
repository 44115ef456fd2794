/*
 * Hosts the main application page in a WebView obtained from WebViewManager, sends navigations
 * requested by the page to native screens, and exposes device data and face data to JavaScript.
 * onViewCreated builds the start address with prepareUrl from "app/application" and loads it. On
 * the first finished load of an index.html page it moves the page to "#/app/application". Each
 * navigation is offered to dispatchUrl first, then to WebViewManager.openOutside, then to the
 * default handling. onResume calls window.onShow on the page when the page defines it.
 */
package cn.com.garrolix.xrm.menu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.network.NetworkUtils;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.app.NativeWebViewActivity;
import cn.com.garrolix.xrm.app.QrCodeActivity;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.webview.WebViewManager;

import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

public class NativeWebViewApplicationFragment extends Fragment {
    public static final int REQUEST_CODE_WEBVIEW = 1001;
    private RelativeLayout webViewLayout;
    private String mResult;
    /**
     * Set by the first index.html load that redirects; it stays true for this fragment instance,
     * so later index.html loads are not redirected again.
     */
    private boolean loadFinished = false;
    protected WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.native_fragment_application, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        webViewLayout = (RelativeLayout) view.findViewById(R.id.lv_layout);
        mWebView = WebViewManager.getWebViewInstance(getActivity(), webViewLayout);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Short-circuit order: openOutside is asked only when dispatchUrl declines, and
                // the default only when both decline; a true result means the WebView does not
                // load the url itself.
                return dispatchUrl(url) || WebViewManager.openOutside(getActivity(), url) || super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // 如果页面的url是index.html，那么首次跳转到#/app/application
                if (url.contains("index.html") && !loadFinished) {
                    loadFinished = true;
                    // 重定向到首页
                    evaluateJavascript(view, "location.href=\"#/app/application\"", null);
                }
            }
        });
        // 与js交互时用到的方法，在js里直接调用的
        mWebView.addJavascriptInterface(new XrmDeviceData(getContext()), "XrmDeviceData");
        // The names given here are the global objects the page's scripts call, for example
        // XrmDeviceData.getXrmAuthToken().
        mWebView.addJavascriptInterface(new XrmFaceData(), "XrmFaceData");
        String url = prepareUrl(getContext(), "app/application");
        mWebView.loadUrl(url, null);
    }

    /**
     * 执行js，解决当SDK版本低于19的情况下，调用evaluateJavascript崩溃
     *
     * @param webView
     * @param url
     * @param callback
     */
    private void evaluateJavascript(WebView webView, String url, ValueCallback<String> callback) {
        // From API 19 the script runs through evaluateJavascript and the callback receives its
        // result; below that it is loaded as a javascript: URL and the callback is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(url, callback);
        } else {
            webView.loadUrl("javascript:" + url);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // On API levels below 19 the page gets no onShow notification.
        if (mWebView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 通知页面重新显示
            mWebView.evaluateJavascript("if(window.onShow){window.onShow();}", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 根绝url获取跳转目标
     *
     * @param url
     * @return
     */
    private boolean dispatchUrl(String url) {
        // 退出登录
        if (url.contains("app/logout")) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ToastUtils.shortToast(activity, "退出应用成功");
            }
            gotoLoginActivity();
            return true;
        }
        if (!url.contains("app://")) {
            return false;
        }

        String moduleCode = url.replace("app://", "");
        if (moduleCode.equals("app/application")) {
            return false;
        } else if (moduleCode.equals("app/qrcode")) {
            gotoQrcodeActivity();
            return true;
        } else {
            gotoWebViewActivity(moduleCode);
            return true;
        }
    }

    private void gotoLoginActivity() {
        // The login screen is started before the host activity finishes; the finish is skipped
        // when the fragment is no longer attached.
        startActivity(new Intent(getContext(), LoginActivity.class));
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * 格式化目标地址
     *
     * @param url
     * @return
     */
    public static String prepareUrl(Context context, String url) {
        // Repairs "http//" and "https//" missing their colon and fills {username} with the current
        // user's name; an empty url skips these replacements.
        if (!StringUtils.isNullOrEmpty(url)) {
            url = url.replace("http//", "http://").replace("https//", "https://");
            if (CurrentUser.getInstance().getName() != null) {
                url = url.replace("{username}", CurrentUser.getInstance().getName());
            }
        }
        // http或者https，或完整的本地地址（MainActivity 的 getWebUrl）
        String target;
        String lowerUrl = url.toLowerCase(Locale.getDefault());
        if (lowerUrl.startsWith("http") || lowerUrl.startsWith("file:")) {
            target = url;
        } else {
            // debug模式下加载<BASE_URL>/debug/index.html#<url参数>
            if (AppUtils.isHtmlDebuggable(context)) {
                String baseUrl = AppUtils.getServerUrl(context);

                StringBuilder targetUrl = new StringBuilder();

                if (!baseUrl.endsWith("/")) {
                    targetUrl.append(baseUrl).append("/");
                } else {
                    targetUrl.append(baseUrl);
                }

                targetUrl.append("debug/index.html#")
                        .append(url);

                target = targetUrl.toString();
            } else {
                // 若是非调试模式下，加载本地的index.html
                String indexUrl = "file:///";
                indexUrl += VersionManager.getInstance(context).getHtml5Dir() + "/index.html#";
                target = indexUrl + url;
            }
        }
        return target;
    }

    /**
     * 跳转到WebView页面
     *
     * @param url
     */
    private void gotoWebViewActivity(String url) {
        // Only the module code is passed, not a full address; NativeWebViewActivity receives it
        // under WebviewChooseUtil.EXTRA_URL.
        Intent intent = new Intent(getActivity(), NativeWebViewActivity.class)
                .putExtra(WebviewChooseUtil.EXTRA_URL, url);
        startActivityForResult(intent, REQUEST_CODE_WEBVIEW);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the superclass runs here, so the result of the REQUEST_CODE_WEBVIEW request changes
        // nothing in this fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 进入二维码识别界面
     */
    private void gotoQrcodeActivity() {
        startActivity(new Intent(getActivity(), QrCodeActivity.class));
    }

    /**
     * 处理异常
     *
     * @param e
     */
    private void processException(Throwable e) {
        // The cast requires the host activity to be a BaseActivity, and the fragment must still be
        // attached when this runs.
        BaseActivity activity = (BaseActivity) getActivity();
        activity.processException(e);
    }

    /**
     * 设备数据接口类
     */
    public static class XrmDeviceData {
        private Context context;

        public XrmDeviceData(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getXrmAuthToken() {
            return CurrentUser.getInstance().getToken();
        }

        /**
         * 获取刷新凭证
         *
         * @return
         */
        @JavascriptInterface
        public String getRefreshToken() {
            return CurrentUser.getInstance().getRefreshToken();
        }

        @JavascriptInterface
        public String getXrmBaseUrl() {
            return AppUtils.getServerUrl(context);

        }

        @JavascriptInterface
        public String getUserId() {
            return CurrentUser.getInstance().getId();

        }

        @JavascriptInterface
        public String getUserName() {
            return CurrentUser.getInstance().getName();

        }

        @JavascriptInterface
        public String getNetworkType() {
            String type = NetworkUtils.getNetworkTypeName(context);
            JSONObject jo = new JSONObject();
            // Returns JSON text such as {"networkType":"<name>"}, which the page has to parse
            // itself.
            jo.put("networkType", type);

            return jo.toJSONString();

        }

        @JavascriptInterface
        public String getDeviceType() {
            // Produces text such as {"osType":"android","deviceType":<value from AppUtils>}.
            JSONObject jo = new JSONObject();
            jo.put("osType", "android");

            jo.put("deviceType", AppUtils.getDeviceType(context));

            return jo.toJSONString();
        }
    }
    /**
     * 人脸识别数据接口类
     */
    class XrmFaceData {

        @JavascriptInterface
        public void clearData() {
           // As an inner class it writes the fragment's mResult; gotoFace then returns that value,
           // which is null until clearData has run.
           mResult = "";
        }

        @JavascriptInterface
        public String gotoFace() {

            return mResult;
        }
    }

}
