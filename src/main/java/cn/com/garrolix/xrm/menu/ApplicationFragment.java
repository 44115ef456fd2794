package cn.com.garrolix.xrm.menu;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.network.NetworkUtils;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.app.QrCodeActivity;
import cn.com.garrolix.xrm.app.NativeWebViewActivity;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.webview.WebViewManager;

import com.alibaba.fastjson.JSONObject;

import java.util.Locale;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkView;

public class ApplicationFragment extends Fragment {
    /**
     * Set to null in onDestroy, which is why the other lifecycle methods check it first.
     */
    protected XWalkView mWebView;
    /**
     * Starts as null, so gotoFace returns null until clearData sets it to "".
     */
    private String mResult;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_application, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mWebView = (XWalkView) view.findViewById(R.id.webView);
        // The true argument also clears disk-cached files, which happens before every first load
        // of this view.
        mWebView.clearCache(true);
        mWebView.setResourceClient(new XWalkResourceClient(mWebView) {
            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Short-circuit order: native dispatch first, then openOutside, and only then the
                // default handling.
                return dispatchUrl(url) || WebViewManager.openOutside(getActivity(), url) || super.shouldOverrideUrlLoading(view, url);
            }
        });

        // The context is captured once here and kept by the static XrmDeviceData for its calls.
        mWebView.addJavascriptInterface(new XrmDeviceData(getContext()), "XrmDeviceData");
        mWebView.addJavascriptInterface(new XrmFaceData(), "XrmFaceData");
        mWebView.loadUrl(prepareUrl("app/application"), null);

    }

    @Override
    public void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onShow();
            mWebView.resumeTimers();
            // Runs on every resume, including the first, but only calls the hook when the page
            // defines window.onShow.
            mWebView.evaluateJavascript("if(window.onShow){window.onShow();}", null);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mWebView != null) {
            mWebView.pauseTimers();
            mWebView.onHide();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebView != null) {
            // Nulling the field after release keeps later lifecycle calls from touching a
            // destroyed view.
            mWebView.onDestroy();
            mWebView = null;
        }

    }

    private boolean dispatchUrl(String url) {
        // Checked before the scheme test, so any URL containing "app/logout" logs out.
        if (url.contains("app/logout")) {
			ToastUtils.shortToast(getContext(), "退出应用成功");
            gotoLoginActivity();
            return true;
        }

        if (!url.contains("app://"))
            return false;

        String targetUrl = url.replace("app://", "");
        if (targetUrl.equals("app/application"))
            return false;

        if (targetUrl.equals("app/qrcode")) {
            gotoQrcodeActivity();
            return true;
        }

        gotoWebViewActivity(targetUrl);
        return true;
    }

    private void gotoLoginActivity() {
        // The host activity finishes and the login screen then starts in its place.
        getActivity().finish();
        startActivity(new Intent(getContext(), LoginActivity.class));
    }

    private String prepareUrl(String url) {

        if (!StringUtils.isNullOrEmpty(url)) {
            url = url.replace("http//", "http://").replace("https//", "https://");
            if (CurrentUser.getInstance().getName() != null) {
                url = url.replace("{username}", CurrentUser.getInstance().getName());
            }
        }

        String urlLower = url.toLowerCase(Locale.getDefault());
        if (urlLower.startsWith("http")) {
            return url;
        } else {
            if (AppUtils.isHtmlDebuggable(getContext())) {
                String serverUrl = AppUtils.getServerUrl(getContext());
                if (!serverUrl.endsWith("/")) {
                    serverUrl = serverUrl + "/";
                }
                return serverUrl + "debug/index.html#" + url;
            } else {
                return "file:///" + VersionManager.getInstance(getContext()).getHtml5Dir() + "/index.html#" + url;
            }
        }
    }

    private void gotoWebViewActivity(String targetUrl) {
        startActivity(new Intent(getActivity(), NativeWebViewActivity.class).putExtra(WebviewChooseUtil.EXTRA_URL, targetUrl));
    }

    private void gotoQrcodeActivity() {
        startActivity(new Intent(getActivity(), QrCodeActivity.class));
    }

    /******* JS注册处理 ********/

    static class XrmDeviceData {

        /**
         * The context given at construction and used by getXrmBaseUrl, getNetworkType and
         * getDeviceType.
         */
        private Context context;

        public XrmDeviceData(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public String getXrmAuthToken() {
            return CurrentUser.getInstance().getToken();
        }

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
            String networkType = NetworkUtils.getNetworkTypeName(context);
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("networkType", networkType);
            return jsonObject.toJSONString();
        }

        @JavascriptInterface
        public String getDeviceType() {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("osType", "android");
            jsonObject.put("deviceType", AppUtils.getDeviceType(context));
            return jsonObject.toJSONString();

        }
    }

    /**
     * An inner class, not static, so its methods read and write the fragment's mResult.
     */
    class XrmFaceData {

        @JavascriptInterface
        public void clearData() {
            mResult = "";
        }

        @JavascriptInterface
        public String gotoFace() {
            return mResult;
        }

    }

    private void processException(Throwable e) {
        ((BaseActivity) getActivity()).processException(e);
    }

}
