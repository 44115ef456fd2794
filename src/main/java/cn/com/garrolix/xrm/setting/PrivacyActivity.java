/*
 * Displays the privacy text in one text view and hands that view to PrivacyUtil.interceptHyperLink
 * so its links are handled inside the app. goBack just finishes the screen, and layout failures go
 * to processException.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.PrivacyUtil;

public class PrivacyActivity extends BaseActivity {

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
        return R.layout.activity_privacy;
    }

    @Override
    protected void initViews() {
        TextView privacy = (TextView)findViewById(R.id.content);
        // 链接在 PrivacyWebViewActivity 中打开
        PrivacyUtil.interceptHyperLink(this, privacy);
    }

    @Override
    public void goBack(View v){
        finish();
    }
}
