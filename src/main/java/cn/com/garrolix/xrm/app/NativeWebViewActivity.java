package cn.com.garrolix.xrm.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.menu.NativeWebViewApplicationFragment;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;
import cn.com.garrolix.xrm.webview.WebViewManager;

/**
 * 显示一个 H5 页面（extra "extra.url"），地址与首页 Fragment 的格式相同，或是完整地址
 */
public class NativeWebViewActivity extends TokenCheckActivity {
    protected WebView mWebView;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_normal_web;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected void initViews() {
        LinearLayout holderView = (LinearLayout) findViewById(R.id.webview_holder);
        // WebViewManager supplies the WebView and attaches it inside webview_holder, so the layout
        // must contain a LinearLayout with that id.
        mWebView = WebViewManager.getWebViewInstance(this, holderView);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Order matters: in-app routing is tried first, then opening outside, and only a
                // URL that neither handles falls to the default behaviour.
                return dispatchUrl(url) || WebViewManager.openOutside(NativeWebViewActivity.this, url) || super.shouldOverrideUrlLoading(view, url);
            }
        });
        // Pages reach this object as window.XrmDeviceData.
        mWebView.addJavascriptInterface(new NativeWebViewApplicationFragment.XrmDeviceData(this), "XrmDeviceData");
        String url = getIntent().getStringExtra(WebviewChooseUtil.EXTRA_URL);
        // A missing extra becomes an empty string before prepareUrl, so prepareUrl never gets
        // null.
        mWebView.loadUrl(NativeWebViewApplicationFragment.prepareUrl(this, url == null ? "" : url), null);
    }

    /**
     * app/logout 回到登录页；app://app/qrcode 打开二维码；其他 app:// 地址在新页面打开
     */
    private boolean dispatchUrl(String url) {
        if (url.contains(WebviewChooseUtil.KEYWORD_LOGOUT)) {
            ToastUtils.shortToast(this, "退出应用成功");
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        }
        if (!url.contains("app://")) {
            return false;
        }
        String moduleCode = url.replace("app://", "");
        if (moduleCode.equals("app/qrcode")) {
            startActivity(new Intent(this, QrCodeActivity.class));
        } else {
            startActivity(new Intent(this, NativeWebViewActivity.class).putExtra(WebviewChooseUtil.EXTRA_URL, moduleCode));
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // While the page has history, back goes to the previous page instead of closing the
        // activity.
        if (mWebView != null && mWebView.canGoBack()) {
            mWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
