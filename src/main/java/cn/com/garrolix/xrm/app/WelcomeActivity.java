/*
 * Launch screen that shows the welcome layout and hands control to PrivacyUtil.privacyCheck. When
 * the launch only brings an existing task forward, it finishes at once instead.
 */
package cn.com.garrolix.xrm.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.PrivacyUtil;

/**
 * 欢迎页面
 */
public class WelcomeActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int intentFlags = getIntent().getFlags();
        // The system sets this flag when the launch brought an existing activity forward.
        // Returning before the layout is set keeps a second welcome flow from starting.
        if ((intentFlags & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) !=0){
            finish();
            return;
        }
        super.setContentView(getLayoutResId());
        initAPP();
    }

    private void initAPP() {

        PrivacyUtil.privacyCheck(this);
        
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    protected int getLayoutResId() {
        return R.layout.activity_welcome;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void exitApp() {
        // finish is skipped if the activity is already finishing; System.exit then ends the
        // process either way.
        if (!this.isFinishing()) {
            finish();
        }
        System.exit(0);
    }
}
