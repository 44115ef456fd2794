/*
 * Base for screens that need a login. Each time such a screen resumes, it opens LoginActivity and
 * finishes itself when CurrentUser holds no token. The check is skipped when the intent's URL
 * extra is the password-reset path.
 */
package cn.com.garrolix.xrm.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.util.WebviewChooseUtil;

/**
 * 包含token检查的Activity
 */
public abstract class TokenCheckActivity extends BaseActivity {
    private static final String TAG = "TokenCheckActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "create activity " + this.getClass().getName());
        String url=getIntent().getStringExtra(WebviewChooseUtil.EXTRA_URL);
        // The match is exact, so a URL with a query string or a trailing slash is still checked.
        if(!"/app/resetpassword".equals(url)){
            String token = CurrentUser.getInstance().getToken();
            // A null token and an empty token both count as logged out.
            if(token==null||"".equals(token)){
                ToastUtils.shortToast(TokenCheckActivity.this,"登录状态失效了。请重新登录...");
                Intent loginIntent = new Intent(TokenCheckActivity.this,LoginActivity.class);
                startActivity(loginIntent);
                finish();
            }
        }
    }
}
