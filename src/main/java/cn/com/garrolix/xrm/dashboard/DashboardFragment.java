/*
 * Shows the dashboard page in a Crosswalk XWalkView that forms the fragment's whole view, and
 * handles the native side of that page's links. The home route is loaded from the debug server or
 * from the local HTML5 directory. Navigation is intercepted: URLs with the "opennew@" or
 * "openheader@" marker open in NativeWebViewActivity, and "take-photo" URLs start the camera. The
 * camera writes to a temp file, which onActivityResult encodes to base64 into mResult. Page script
 * reads and clears mResult through XrmImageData and reads user and device details through
 * XrmDeviceData.
 */
package cn.com.garrolix.xrm.dashboard;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.network.NetworkUtils;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.BitmapUtils;
import cn.com.garrolix.corelib.utils.FileUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.URLUtils;
import cn.com.garrolix.xrm.app.Environment;
import cn.com.garrolix.xrm.app.NativeWebViewActivity;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;
import cn.com.garrolix.xrm.version.VersionManager;
import cn.com.garrolix.xrm.webview.WebViewManager;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.Locale;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class DashboardFragment extends Fragment {

	static {
		// These preferences are process-wide and are set once, at class load, before onCreateView
		// builds any XWalkView.
		XWalkPreferences.setValue(XWalkPreferences.ENABLE_JAVASCRIPT, true);
		XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, true);
		XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, true);
		XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS, false);
	}

	/**
	 * Markers are detected case-insensitively anywhere in a URL, and the text after the marker is
	 * the target URL.
	 */
	private static final String KEYWORD_OPEN_NEW = "opennew@";
	private static final String KEYWORD_OPEN_HEADER = "openheader@";
	private static final String KEYWORD_TAKE_PHOTO = "take-photo";
	
	/**
	 * Relative route that prepareUrl turns into a hash route of index.html.
	 */
	private static final String URL_HOME = "dashboard/main";
	
	public static final int REQUEST_TAKE_PHOTO = 199;
	private String mTempPhotoAbsolutePath;
	/**
	 * Static, so it is overwritten by each onCreateView, and refresh acts on whichever view was
	 * created last.
	 */
	public static XWalkView mWebView;

	/**
	 * Defaults for the base64 encoding. takePhoto replaces them only when a URL parameter parses,
	 * so a value stays until a later photo request overrides it.
	 */
	private int mImagePx = 800;
	private int mImageKb = 100;

	/**
	 * Empty until a photo is encoded, and page script resets it to empty through clearImageData.
	 */
	private String mResult = ""; // 存放拍照后的图片数据的base64
	private Handler handler;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mWebView = new XWalkView(getActivity());
		return mWebView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mWebView.setUIClient(new XWalkUIClient(mWebView){

			@Override
			public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
				super.onFullscreenToggled(view, enterFullscreen);
			}

			@Override
			public void onPageLoadStarted(XWalkView view, String url) {
				super.onPageLoadStarted(view, url);
			}
		
			@Override
			public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
				super.onPageLoadStopped(view, url, status);
			}
			
		});
		
		mWebView.setResourceClient(new XWalkResourceClient(mWebView) {

			@Override
			public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
				try {
					// dispatchUrl runs first, so marker URLs are handled natively before
					// openOutside is asked. Returning true stops the view from loading the URL.
					if (dispatchUrl(url) || WebViewManager.openOutside(getActivity(), url))
						return true;
					return super.shouldOverrideUrlLoading(view, url);
				} catch (Exception ex) {
					// After an exception is reported to the host activity, the method returns
					// false and the view loads the URL itself.
					processException(ex);
				}
				return false;
			}
		});

		// The second argument is the name of the global object that page script calls these
		// methods through.
		mWebView.addJavascriptInterface(new XrmDeviceData(), "XrmDeviceData");
		mWebView.addJavascriptInterface(new XrmImageData(), "XrmImageData");

		mWebView.load(prepareUrl(URL_HOME), null);

	
	}

	private String prepareUrl(String url) {
		if (!StringUtils.isNullOrEmpty(url))
			url = url.replace("http//", "http://").replace("https//", "https://");

		String urlLower = url.toLowerCase(Locale.getDefault());
		// Also matches "https", so absolute URLs are returned unchanged.
		if (urlLower.startsWith("http"))
			return url;

		if (urlLower.contains(KEYWORD_OPEN_NEW))
			return url.substring(url.indexOf(KEYWORD_OPEN_NEW) + KEYWORD_OPEN_NEW.length());

		if (urlLower.contains(KEYWORD_OPEN_HEADER))
			return url.substring(url.indexOf(KEYWORD_OPEN_HEADER) + KEYWORD_OPEN_HEADER.length());

		if (!url.startsWith("/"))
			url = "/" + url;

		if (AppUtils.isHtmlDebuggable(getActivity()))
			return AppUtils.getServerUrl(getActivity()) + "/debug/index.html#" + url;

		return "file:///" + VersionManager.getInstance(getActivity()).getHtml5Dir() + "/index.html#" + url;
	}

	/** 返回值表示是否由该方法处理该Url */
	private boolean dispatchUrl(String url) {
		// Checks run in a fixed order, open-new, then open-header, then take-photo, and the first
		// match wins.
		String urlLower = url.toLowerCase(Locale.getDefault());
		if (urlLower.contains(KEYWORD_OPEN_NEW)) {
			openNewWebViewActivity(url.substring(url.indexOf(KEYWORD_OPEN_NEW) + KEYWORD_OPEN_NEW.length()));
			return true;
		}

		if (urlLower.contains(KEYWORD_OPEN_HEADER)) {
			openNewWebViewActivity(url.substring(url.indexOf(KEYWORD_OPEN_HEADER) + KEYWORD_OPEN_HEADER.length()));
			return true;
		}

		if (urlLower.contains(KEYWORD_TAKE_PHOTO)) {
			// The px and kb query values may be absent, and takePhoto then keeps the previous
			// limits.
			takePhoto(URLUtils.getParamValue(url, "px"), URLUtils.getParamValue(url, "kb"));
			return true;
		}

		return false;
	}

	/**
	 * 拍照
	 */
	private void takePhoto(String px, String kb) {
		// An unparseable value is ignored, so "px=abc" keeps the current 800.
		if (!StringUtils.isNullOrEmpty(px)) {
			try {
				mImagePx = Integer.parseInt(px);
			} catch (Exception e) {

			}
		}

		if (!StringUtils.isNullOrEmpty(kb)) {
			try {
				mImageKb = Integer.parseInt(kb);
			} catch (Exception e) {

			}
		}

		File tempDic = Environment.getTempDirectory(getActivity());
		// The file name is fixed, so each capture overwrites the previous temp photo and only the
		// latest one is encoded.
		mTempPhotoAbsolutePath = tempDic.getAbsolutePath() + "/Xmobile_temp_photo.jpg";
		File file = new File(mTempPhotoAbsolutePath);
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// The camera writes the full image to this URI, and onActivityResult reads it back from
		// mTempPhotoAbsolutePath.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUriForFile(getActivity(), file));

		// 设置裁剪图片比例
		intent.putExtra("aspectX", 2);
		intent.putExtra("aspectY", 1);

		// 限制图片大小
		intent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024 * 120);
		intent.putExtra("return-data", false);

		// The request code is matched in onActivityResult.
		startActivityForResult(intent, REQUEST_TAKE_PHOTO);
	}

	private void openNewWebViewActivity(String url) {
		startActivity(new Intent(getActivity(), NativeWebViewActivity.class).putExtra(WebviewChooseUtil.EXTRA_URL, url));
	}

	public void refresh() {
		// Reloads the home route and discards the page currently shown.
		mWebView.load(prepareUrl(URL_HOME), null);
	}

	private void processException(Throwable e) {
		// Any failure, including a host that is not a BaseActivity, is swallowed, so reporting an
		// error never throws.
		try {
			((BaseActivity) getActivity()).processException(e);
		} catch (Exception e2) {
			// Do nothing here.
		}
	}

	/**
	 * 供网页脚本读取的用户与设备信息
	 */
	class XrmDeviceData {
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
			return AppUtils.getServerUrl(getActivity());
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
			// Returns a JSON string such as {"networkType":"..."} rather than a bare value.
			String networkType = NetworkUtils.getNetworkTypeName(getActivity());
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("networkType", networkType);

			return jsonObject.toJSONString();
		}

		@JavascriptInterface
		public String getDeviceType() {
			// Returns a JSON string with osType fixed to "android" and the deviceType from
			// AppUtils.
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("osType", "android");
			jsonObject.put("deviceType", AppUtils.getDeviceType(getActivity()));

			return jsonObject.toJSONString();
		}
	}

	/**
	 * Shares mResult with onActivityResult, so the getter returns "" until a photo has been
	 * encoded.
	 */
	class XrmImageData {
		@JavascriptInterface
		public String getXrmImageData() {
			return mResult;
		}

		@JavascriptInterface
		public void clearImageData() {
			mResult = "";
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled capture leaves mResult unchanged.
		if (resultCode != Activity.RESULT_OK)
			return;

		if (requestCode == REQUEST_TAKE_PHOTO) {
			try {
				// mImagePx is passed as both the width limit and the height limit, and mImageKb as
				// the size limit. If this throws, mResult keeps its old value.
				mResult = BitmapUtils.toBase64(mTempPhotoAbsolutePath, mImagePx, mImagePx, mImageKb);
			} catch (Exception ex) {
				processException(ex);
			}
		}
	}
}
