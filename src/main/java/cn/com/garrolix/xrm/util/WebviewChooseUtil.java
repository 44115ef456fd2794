/*
 * Returns the activity class used to show web pages after reading the developer USE_OLD_WEB_VIEW
 * preference, which is false when unset. It also holds the intent extra key for a URL and the path
 * keyword that marks logout.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;

import cn.com.garrolix.xrm.app.NativeWebViewActivity;
import cn.com.garrolix.xrm.setting.DeveloperActivity;

/**
 * 根据设置，决定选择新的webview还是旧的webview
 *
 */
public class WebviewChooseUtil {
    public static final String EXTRA_URL = "extra.url";

    //登出的关键词
    public static final String KEYWORD_LOGOUT = "app/logout";

    public static Class<?> getWebview(Context context){
        return PreferenceUtils.getBoolean(context, DeveloperActivity.USE_OLD_WEB_VIEW, false) ?
                NativeWebViewActivity.class
                : NativeWebViewActivity.class;
    }



}
