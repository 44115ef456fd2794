/*
 * Shows a web page whose URL comes from the launching intent, and hands any link that
 * AlipayUtil.isAlipay accepts to AlipayUtil.goAlipays instead of loading it. Once such a link has
 * been handed off, it is kept in payUrl, and the next onResume closes the activity. Errors thrown
 * while a link is being routed are turned into toasts by processException, which matches network
 * failures by exception type or by message text.
 */
package cn.com.garrolix.xrm.app;

import android.content.ActivityNotFoundException;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.AlipayUtil;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;
import cn.com.garrolix.xrm.webview.WebViewManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.concurrent.TimeoutException;

public class AlipayWebActivity extends BaseActivity {
	protected WebView mWebView;
	/**
	 * Stays null until dispatchUrl hands off a payment link; onResume uses it as the signal to
	 * close.
	 */
	private String payUrl;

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
    	final String webUrl = getIntent().getStringExtra(WebviewChooseUtil.EXTRA_URL);
    	LinearLayout holderView = (LinearLayout) findViewById(R.id.webview_holder);
    	mWebView = WebViewManager.getWebViewInstance(this, holderView);
    	// Passing true clears the disk cache as well as the memory cache, so the page is fetched
    	// fresh each time the activity opens.
    	mWebView.clearCache(true);
        mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					// dispatchUrl runs first, so a payment link never reaches the default
					// handling; returning true stops the WebView from loading the URL itself.
					if (dispatchUrl(url) || super.shouldOverrideUrlLoading(view, url)) {
						return true;
					}
				} catch(ActivityNotFoundException e2){
					// Thrown when no installed app can handle the intent for the link; the user
					// gets a long toast and the WebView then tries the URL itself.
					ToastUtils.longToast(AlipayWebActivity.this, "手机上未安装软件，无法打开此文件！");
				} catch (Exception e) {
					processException(e);
				}
				// Also reached after either catch, so a failed hand-off falls back to normal
				// in-page loading.
				return false;
			
			}
        	
        });
        setWebView(mWebView);
        mWebView.loadUrl(webUrl, null);
    }
    private void setWebView(WebView mWebView){
    	// setWebContentsDebuggingEnabled exists only from API 19, so older devices skip it.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 只有可调试的构建才允许远程调试网页
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setDomStorageEnabled(true);
        mWebView.getSettings().setDatabaseEnabled(true);
        mWebView.getSettings().setAppCacheEnabled(true);
        mWebView.getSettings().setAllowFileAccess(true);
        mWebView.getSettings().setAllowContentAccess(true);
        // File access stays on, but file URLs may not read other files or pages of any other
        // origin.
        mWebView.getSettings().setAllowFileAccessFromFileURLs(false);
        mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
    }
    
    private boolean dispatchUrl(String url) {
    	if(AlipayUtil.isAlipay(url)) {
    		payUrl = url;
    		AlipayUtil.goAlipays(this, url);
    		return true;
    	}else {
    		return false;
    	}
    }
    
    

    @Override
	public void processException(Throwable t) {
		if(t==null) return;
		if(t instanceof TimeoutException){
			ToastUtils.shortToast(this,"网络异常,请检查网络后重试");
		}else if(t instanceof UnknownHostException){
			ToastUtils.shortToast(this,"网络异常,请检查网络后重试");

		}else{
			String errorMsg = t.getMessage();
			// When the message is null or empty, the full stack trace text is used instead, so the
			// string checks below search the trace.
			errorMsg = (errorMsg == null || errorMsg.isEmpty()) ? getErrorInfo(t):errorMsg;
			if(StringUtils.isNullOrEmpty(errorMsg)){
				return;
			}
			// This case needs an exact match; the cases after it only need the phrase somewhere in
			// the text.
			if(errorMsg.equals("No Response from Server")){
				ToastUtils.shortToast(this,"网络异常,请检查网络后重试");
			}else if	(errorMsg.contains("client failed to send a complete request")) {
				// 此异常不提示
			}else if(errorMsg.contains("Network is unreachable")){
				ToastUtils.shortToast(this,"网络异常,请检查网络后重试");
			}else if(errorMsg.contains("No address associated with hostname")){
				ToastUtils.shortToast(this,"网络异常,请检查网络后重试");
			}else if(errorMsg.contains("unexpected end of stream on Connection")){
				ToastUtils.shortToast(this,"网络异常请重试,异常信息:"+errorMsg);
				// Besides the toast, this failure is the only one that calls
				// RestClient.freshClient().
				RestClient.freshClient();
			}else if(errorMsg.contains("unknown host")){
				ToastUtils.shortToast(this,"网络异常,请检查网络后重试。");
			}else if(errorMsg.contains("Unable to resolve host")){
				ToastUtils.shortToast(this,"网络异常,请检查网络后重试。");
			}else{
				ToastUtils.shortToast(this,errorMsg);
			}
		}
	}

	private String getErrorInfo(Throwable t) {
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		// Closing the PrintWriter flushes it, so the StringWriter holds the whole trace before it
		// is read.
		t.printStackTrace(printWriter);
		printWriter.close();
		return writer.toString();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On the first resume payUrl is still empty, so the page stays; after the user returns
		// from the payment hand-off, the activity finishes.
		if(!TextUtils.isEmpty(payUrl)) {
			finish();
		}
	}
}
