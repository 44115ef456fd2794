/*
 * Stores and reads app settings through ConfigurationManager and wraps a few PackageManager and
 * install-intent calls. Each settings method builds a new ConfigurationManager from the context
 * and reads or writes one key, so all of them share state only through those stored keys. The
 * server address is resolved in layers: getServerUrl returns a non-empty gray address, otherwise
 * getNoGrayServerUrl tries the stored address, then manifest meta-data, then a built-in default.
 * The setters for both addresses add a trailing slash before storing.
 */
package cn.com.garrolix.corelib.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import cn.com.garrolix.corelib.configuration.ConfigurationManager;

import java.io.File;

/**
 * 应用工具类
 */
public final class AppUtils {

    /**
     * Key for the normal server address, written by setServerUrl and read first by
     * getNoGrayServerUrl.
     */
    private static final String CONFIG_SERVER_URL = "config.server.url";
    /**
     * 配置信息@应用版本号
     */
    private static final String CONFIG_APP_VERSION = "config.app.version.";
    /**
     * 配置信息@H5版本号
     */
    private static final String CONFIG_HTML_VERSION = "config.html.version.";
    /**
     * 配置信息@H5是否为真机调试
     */
    private static final String CONFIG_HTML_DEBUGGABLE = "config.html.debuggable";
    /**
     * 配置信息@灰度服务器地址
     */
    private static final String CONFIG_SERVER_GRARY_URL = "config.server.gray,url";

    /**
     * 获取APP版本号
     *
     * @param context     上下文
     * @param resultWhenNullOrEmpty 非空时直接返回该值，否则返回包信息中的版本号
     */
    public static String getVersionName(Context context,final String resultWhenNullOrEmpty) {
        PackageInfo packageInfo;
        // A non-empty caller value wins without any PackageManager lookup, e.g. passing "2.1"
        // returns "2.1".
        if(resultWhenNullOrEmpty!=null&&!"".equals(resultWhenNullOrEmpty)){
            return resultWhenNullOrEmpty;
        }else if(null!=(packageInfo=getPackageInfo(context))){
            return packageInfo.versionName;
        }else{
            // Reached only when the caller value is null or empty and package info is null, so
            // that same null or empty value is returned.
            return resultWhenNullOrEmpty;
        }
    }

    /**
     * 获取应用的包名
     *
     * @param context 上下文
     */
    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * 获取应用的包信息
     *
     * @param context 上下文
     */
    public static PackageInfo getPackageInfo(Context context) {
        String pkgName;
        // Returns null before querying PackageManager when the package name is null or empty per
        // StringUtils.isNullOrEmpty.
        if (StringUtils.isNullOrEmpty(pkgName = context.getPackageName())) {
            return null;
        }
        try {
            // Flags 0 requests only basic package info; a NameNotFoundException yields null, which
            // callers such as getVersionName must handle.
            return context.getPackageManager().getPackageInfo(pkgName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 安装APK
     *
     * @param context 上下文
     * @param absDir  APK文件夹
     * @param apkName APK文件名
     */
    public static void installApk(Context context, String absDir, String apkName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Builds the URI for absDir/apkName through FileUtils.getUriForFile; this method does not
        // check that the file exists.
        Uri data = FileUtils.getUriForFile(context,new File(absDir,apkName));
        intent.setDataAndType(data, "application/vnd.android.package-archive");//添加打开类型
        context.startActivity(intent);
    }

    public static void installApkMoreAndroidVersion(Context context, String absDir, String apkName){
        File file = new File(absDir,apkName);
        // A missing file ends the call with a short toast and no intent.
        if (!file.exists()) {
            ToastUtils.shortToast(context,"安装失败。找不到文件！");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        Uri data;
        //判断版本大于等于7.0
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // On API 24 and above a content URI from FileProvider is used; the authority is the
            // package name plus ".provider", which has to match a provider declared for the app.
            data = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName() + ".provider", file);
            // 给目标应用一个临时授权
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The read grant lets the activity that handles the intent open the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
        } else {
            // NEW_TASK lets startActivity work when the context is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            data = Uri.fromFile(file);
            intent.setDataAndType(data, "application/vnd.android.package-archive");
        }
        context.startActivity(intent);
    }


    public static void setServerUrl(Context context, String url) {
        new ConfigurationManager(context).putString(CONFIG_SERVER_URL, url.isEmpty() || url.endsWith("/") ? url : url + "/");
    }

    /**
     * 是否允许真机调试Html
     *
     * @param context   上下文
     * @param debugable 是否允许调试
     */
    public static void setHtmlDebuggable(Context context,boolean debugable) {
        new ConfigurationManager(context).putBoolean(CONFIG_HTML_DEBUGGABLE,debugable);
    }

    /**
     * 是否允许真机调试Html
     *
     * @param context 上下文
     */
    public static boolean isHtmlDebuggable(Context context) {
        // Returns false when the flag has never been set.
        return new ConfigurationManager(context).getBoolean(CONFIG_HTML_DEBUGGABLE,false);
    }

    /**
     * 设置灰度服务器地址
     *
     * @param context    上下文
     * @param serverUrl 服务器地址
     */
    public static void setGrayServerUrl(Context context, String serverUrl) {
        String url;
        // A null or empty address is ignored and leaves any earlier gray address in place;
        // clearGrayServerUrl is the way to remove it.
        if (null != serverUrl && !"".equals(serverUrl)) {
            if (!serverUrl.endsWith("/")) {
                url=serverUrl+"/";
            }
            else{
                url=serverUrl;
            }
            new ConfigurationManager(context).putString(CONFIG_SERVER_GRARY_URL,url);
        }
    }

    /**
     * 清空灰度服务器地址
     *
     * @param context 上下文
     */
    public static void clearGrayServerUrl(Context context){
        // Stores an empty string rather than removing the key; getServerUrl treats empty as absent
        // and falls back to the normal address.
        new ConfigurationManager(context).putString(CONFIG_SERVER_GRARY_URL,"");
    }

    /**
     * 获取服务器地址
     *
     * @param context 上下文
     */
    public static String getServerUrl(Context context) {
        // Any non-empty gray address takes precedence over the stored, meta-data and default
        // addresses.
        String graryServerUrl=new ConfigurationManager(context).getString(CONFIG_SERVER_GRARY_URL);
        if(null!=graryServerUrl&&!"".equals(graryServerUrl)){
            return graryServerUrl;
        }
        else{
            return getNoGrayServerUrl(context);
        }
    }

    /**
     * 获取非灰度服务器地址
     *
     * @param context 上下文
     */
    public static String getNoGrayServerUrl(Context context){
        // A stored address comes first, then the manifest meta-data value when present and
        // non-empty. Otherwise the built-in default address applies.
        String url=new ConfigurationManager(context).getString(CONFIG_SERVER_URL);
        if(null==url||"".equals(url)){
            // The meta-data value is returned exactly as written, without the trailing-slash step
            // that setServerUrl applies.
            url=getStringMetaData(context,"Xmobile_DefaultServerUrl");
        }
        if(null==url||"".equals(url)){
            url="https://server.example/";
        }
        return url;
    }

    /**
     * 设置应用版本号
     *
     * @param context 上下文
     * @param code    版本号
     */
    public static void setAppVersionCode(Context context, String code) {
        // The key ends with a dot and is used exactly as declared, so reads must go through
        // getAppVersionCode to match.
        new ConfigurationManager(context).putString(CONFIG_APP_VERSION,code);
    }

    /**
     * 获取应用沙盒版本号
     *
     * @param context 上下文
     */
    public static String getAppVersionCode(Context context) {
        String versionCode = new ConfigurationManager(context).getString(CONFIG_APP_VERSION);
        // A missing or empty stored value yields the default "0.0.0.00000".
        return StringUtils.isNullOrEmpty(versionCode)?"0.0.0.00000":versionCode;
    }

    /**
     * 设置HTML版本号
     *
     * @param context 上下文
     * @param code    版本号
     */
    public static void setHtmlVersionCode(Context context, String code){
        new ConfigurationManager(context).putString(CONFIG_HTML_VERSION,code);
    }

    /**
     * 获取HTML沙盒版本号
     *
     * @param context 上下文
     */
    public static String getHtmlVersionCode(Context context)
    {
        String versionCode = new ConfigurationManager(context).getString(CONFIG_HTML_VERSION);
        return StringUtils.isNullOrEmpty(versionCode)?"0.0.0.0":versionCode;
    }

    /**
     * 获取meta中的字符串配置
     *
     * @param context 上下文
     * @param key     名称
     */
    public static String getStringMetaData(Context context, String key) {
        try {
            // GET_META_DATA is needed for metaData to be filled. metaData is null when the app
            // declares no meta-data, and Bundle.getString gives null for a missing key.
            Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * 判断当前设备是手机还是平板
     *
     * @return 平板返回 "pad"，手机返回 "mobile"
     */
    public static String getDeviceType(Context context) {
        // Masks out the screen size bits and compares them with LARGE. Because the size constants
        // rise from small to xlarge, XLARGE (4) gives "pad" and NORMAL (2) gives "mobile".
        boolean  pad = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        return pad ? "pad" : "mobile";
    }
}
