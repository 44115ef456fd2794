/*
 * Developer settings screen that wires its controls to persisted settings. An HTML debug checkbox
 * is backed by AppUtils, and a browser-core switch by the useOldWebView preference. One row opens
 * ChangeServerUrlActivity, and another leaves by returning RESULT_OK with a status extra. A label
 * shows whether the current user is registered with JPush. prepareUrl turns a page path into a
 * loadable address: either an absolute link, or a fragment route on the debug server page or in
 * the local HTML folder.
 */
package cn.com.garrolix.xrm.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.user.SystemUserModel;
import cn.com.garrolix.xrm.util.PreferenceUtils;
import cn.com.garrolix.xrm.version.VersionManager;

import java.util.Locale;

/**
 * 开发者设置界面
 * 
 */
public class DeveloperActivity extends BaseActivity {

    /**
     * 开发者模式状态
     */
    public static final String EXTRA_DEVELOP_STATUS = "extra.develop.status";

    /**
     * 使用老浏览器内核
     */
    public static final String USE_OLD_WEB_VIEW = "useOldWebView";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView();

        } catch (Exception e) {
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_develop;
    }

    @Override
    protected void initViews() {
        final RelativeLayout layoutServer = (RelativeLayout)findViewById(R.id.layout_server);
        RelativeLayout layoutCloseDevelop = (RelativeLayout)findViewById(R.id.layout_close_develop);

        initHtmlDebug();

        layoutServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoChangeServerUrlActivity();
            }
        });

        layoutCloseDevelop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });

        Switch switchWebView = (Switch) findViewById(R.id.switch_webview);
        // The switch shows the inverse of the stored flag, so switched on means useOldWebView is
        // false.
        switchWebView.setChecked(!PreferenceUtils.getBoolean(DeveloperActivity.this, USE_OLD_WEB_VIEW));

        switchWebView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Either position writes the preference. Per the toast, the change takes effect
                // after logging out and back in.
                if(isChecked){
                    PreferenceUtils.setBoolean(DeveloperActivity.this, USE_OLD_WEB_VIEW, false);
                    ToastUtils.longToast(DeveloperActivity.this, "浏览器渲染模式已经变更，退出重新登录后生效");
                } else {
                    PreferenceUtils.setBoolean(DeveloperActivity.this, USE_OLD_WEB_VIEW, true);
                }
            }
        });

        initJPushRegisted();
    }

    /***
     * 自动替换占位符
     * 当前登录用户使用{username}
     */
    private String prepareUrl(String pageUrl){
        if(!StringUtils.isNullOrEmpty(pageUrl)) {
            // 将http//替换成 http://
            // 将https//替换成 https://
            pageUrl = pageUrl.replace("http//", "http://").replace("https//", "https://");

            if (CurrentUser.getInstance().getName() != null)
                pageUrl = pageUrl.replace("{username}", CurrentUser.getInstance().getName());
        }
        // Anything already starting with http, https included, is returned as is. Anything else is
        // treated as a route inside the HTML app and appended after "#" to either the debug page
        // on the server or index.html in the local HTML folder.
        if (pageUrl.toLowerCase(Locale.getDefault()).startsWith("http"))
            return pageUrl;
        else {
            String url;
            //判断是否启用了调试直接加载当前服务器地址即可，否则加载本地网页缓存
            if (AppUtils.isHtmlDebuggable(DeveloperActivity.this)) {
                String serverUrl = AppUtils.getServerUrl(this);

                if (!serverUrl.endsWith("/")) {
                    serverUrl += "/";
                }

                url = serverUrl + "debug/index.html#" + pageUrl;
            } else
                url = "file:///" + VersionManager.getInstance(this).getHtml5Dir()
                        + "/index.html#" + pageUrl;
            return url;
        }
    }
    
    /**
     * 跳转去修改服务器Url地址
     */
    private void gotoChangeServerUrlActivity(){
        Intent intent = new Intent(DeveloperActivity.this, ChangeServerUrlActivity.class);
        startActivity(intent);
    }

    /**
     * 初始化HTML调试开关
     */
    private void initHtmlDebug() {
        CheckBox chkHtmlDebugging = (CheckBox) findViewById(R.id.chk_html5_debuggable);
        // The checkbox starts from the stored flag and writes its new state on each click, so no
        // separate save step is needed.
        chkHtmlDebugging.setChecked(AppUtils.isHtmlDebuggable(DeveloperActivity.this));

        chkHtmlDebugging.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.setHtmlDebuggable(DeveloperActivity.this, ((CheckBox) v).isChecked());
            }
        });
    }

    /**
     * 检测JPush是否已经注册
     */
    private void initJPushRegisted(){
        // Registration is checked for the current user's id only when the screen is built, so the
        // label does not refresh while it stays open.
        boolean isRegistered = SystemUserModel.isJPushRegistered(CurrentUser.getInstance().getId());
        ((TextView) findViewById(R.id.chk_jpush_registed)).setText(isRegistered ? "已注册" : "未注册");
    }

    private void finishWithResult(){
        Intent intent = new Intent();
        // This result is set only from the close row. Leaving by the back button sets none, so the
        // caller sees the platform's default cancelled result.
        intent.putExtra(EXTRA_DEVELOP_STATUS, 0);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
