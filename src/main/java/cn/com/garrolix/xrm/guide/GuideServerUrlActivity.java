/*
 * Lets the user enter the server base address, checks it with a test connection, and stores it
 * only when that connection succeeds, then opens the login screen. initViews prefills the field
 * with the stored address, or with the http prefix string when none is stored. onClick checks the
 * URL format and makes sure it ends with a slash. It then runs SettingManager.tryConnect in the
 * background through AndroidDeferredManager and handles the outcome in the done and fail
 * callbacks. On a true result it saves the address with AppUtils and switches to LoginActivity;
 * any thrown error goes to processException.
 */
package cn.com.garrolix.xrm.guide;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.LoginActivity;
import cn.com.garrolix.xrm.setting.SettingManager;

import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class GuideServerUrlActivity extends BaseActivity implements View.OnClickListener {

    private EditText edtServerUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // An exception while building the views goes to BaseActivity.processException, so onCreate
        // does not propagate it.
        try {
            // init views
            setContentView();
        } catch (Exception e){
            processException(e);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_guide_serverurl;
    }

    @Override
    protected void initViews() {
        edtServerUrl = (EditText) findViewById(R.id.edt_server_url);

        String url = AppUtils.getServerUrl(this);

        // With no stored address the field starts with the prefix resource, so the user only types
        // the rest of the address.
        if (StringUtils.isNullOrEmpty(url)) {
            url = this.getResources().getString(R.string.http_prefix);
        }

        edtServerUrl.setText(url);
        Editable etext = edtServerUrl.getText();
        // Moves the cursor to the end of the prefilled text so that typing appends to it instead
        // of inserting at the start.
        Selection.setSelection(etext, etext.length());

        Button btnOk = (Button) findViewById(R.id.btn_ok);

        btnOk.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final String url = edtServerUrl.getText().toString();

        // An invalid address shows a short toast saying the format is wrong and stops here;
        // nothing is stored or tried.
        if (!StringUtils.isUrl(url)) {
            ToastUtils.shortToast(this, "输入的地址格式不正确！");
            return;
        }

        final String setUrl;

        if (!url.endsWith("/")) {
            setUrl = url + "/";
        } else {
            setUrl = url;
        }

        AndroidDeferredManager manager = new AndroidDeferredManager();

        manager.when(new Callable<Boolean>() {

            @Override
            public Boolean call() throws Exception {
                // 尝试连接
                SettingManager settingManager = SettingManager.getInstance(GuideServerUrlActivity.this);

                // The slash-terminated value is tested, and the same value is stored later, so the
                // address that was checked is the address that gets saved.
                return settingManager.tryConnect(setUrl);
            }
        }).done(new DoneCallback<Boolean>() {

            @Override
            public void onDone(Boolean result) {
                // A false result leaves the stored address unchanged and shows a long toast asking
                // the user to check the address.
                if (!result) {
                    ToastUtils.longToast(GuideServerUrlActivity.this, "尝试连接失败，请检查地址是否正确配置！");
                } else {
                    // 修改地址配置
                    AppUtils.setServerUrl(GuideServerUrlActivity.this,setUrl);
                    // 跳转到登录界面
                    gotoLoginActivity();
                }
            }
        }).fail(new FailCallback<Throwable>() {

            @Override
            public void onFail(Throwable e) {
                // A thrown error from tryConnect arrives here instead of in onDone, so nothing is
                // stored in that case.
                processException(e);
            }
        });
    }

    /**
     * Finishing first removes this guide screen from the back stack, so back from the login screen
     * does not return here.
     */
    private void gotoLoginActivity() {
        finish();
        Intent intent = new Intent(this, LoginActivity.class);
        startActivity(intent);
    }
}
