/*
 * Settings screen for when no user is logged in. It inflates the shared settings layout and hides
 * the rows that need an account. Every remaining row is wired to one of three things: a
 * login-required toast, the prompt from PrivacyUtil.privacyShow, or one of the navigation helpers
 * at the bottom. onCreate must set the content view before initViews runs, because initViews finds
 * every row by id in that layout. Each helper builds an explicit Intent to a target activity, and
 * the three privacy documents share one helper that passes a URL through an extra.
 */
package cn.com.garrolix.xrm.setting;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.RelativeLayout;

import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.PrivacyWebViewActivity;
import cn.com.garrolix.xrm.util.PrivacyUtil;

public class SystemSettingActivityNoPrivacy extends FragmentActivity {
    /**
     * Kept as a field while every other row is a local variable; within this class it is only used
     * to hide the developer row during initViews.
     */
    RelativeLayout layoutDevelop;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before initViews, which looks up every row by id in this layout; each id used
        // there has to exist in activity_setting, or the following setOnClickListener or
        // setVisibility call throws NullPointerException.
        setContentView(R.layout.activity_setting);

        initViews();
    }

    protected  void initViews()
    {
        layoutDevelop = (RelativeLayout) findViewById(R.id.layout_develop);
        RelativeLayout loginOut = (RelativeLayout) findViewById(R.id.layout_login_out);
        RelativeLayout changePassword = (RelativeLayout) findViewById(R.id.layout_change_password);
        RelativeLayout checkUpdate = (RelativeLayout) findViewById(R.id.layout_check_update);
        RelativeLayout cleanData = (RelativeLayout) findViewById(R.id.layout_clean_data);
        RelativeLayout aboutus = (RelativeLayout) findViewById(R.id.layout_aboutus);
        RelativeLayout suggestion = (RelativeLayout) findViewById(R.id.layout_suggestion);
        RelativeLayout privacy = (RelativeLayout) findViewById(R.id.layout_privacy);
        RelativeLayout privacyShare = (RelativeLayout) findViewById(R.id.layout_privacy_share);
        RelativeLayout privacyHased = (RelativeLayout)findViewById(R.id.layout_privacy_hased);
        RelativeLayout privacySetting = (RelativeLayout)findViewById(R.id.layout_privacy_setting);

        // This row never navigates; tapping it only shows a short toast asking the user to log in
        // first.
        RelativeLayout layoutNotify = (RelativeLayout)findViewById(R.id.layout_notify_setting);
        layoutNotify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.shortToast(SystemSettingActivityNoPrivacy.this,"请先登录");
            }
        });

        // Privacy settings stay reachable without a login and open PrivacySettingActivity.
        privacySetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrivacySettingActivity();
            }
        });

        // GONE removes the logout and developer rows from layout entirely, so they take no space,
        // unlike INVISIBLE, which would leave a gap.
        loginOut.setVisibility(View.GONE);
        layoutDevelop.setVisibility(View.GONE);
        // Same login-first toast as the notification row, so password change is never reached from
        // this screen.
        changePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.shortToast(SystemSettingActivityNoPrivacy.this,"请先登录");
            }
        });
        aboutus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoAboutUsActivity();
            }
        });

        // Both clean-data and check-update taps go to PrivacyUtil.privacyShow with this activity
        // as context, instead of doing the work here.
        cleanData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyUtil.privacyShow(SystemSettingActivityNoPrivacy.this);
            }
        });

        checkUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyUtil.privacyShow(SystemSettingActivityNoPrivacy.this);
            }
        });
        suggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoSuggestionActivity();
            }
        });

        // The three document rows differ only in the file name handed to gotoPrivacyActivity.
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrivacyActivity("privacy.html");
            }
        });

        privacyShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrivacyActivity("shared.html");
            }
        });
        privacyHased.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPrivacyActivity("hased.html");
            }
        });
    }


    private void gotoAboutUsActivity() {
        Intent intent = new Intent(SystemSettingActivityNoPrivacy.this, AboutusActivity.class);
        startActivity(intent);
    }

    private void gotoSuggestionActivity() {
        Intent intent = new Intent(SystemSettingActivityNoPrivacy.this, SuggestionActivity.class);
        startActivity(intent);
    }

    private void gotoPrivacyActivity(String fileName) {
        Intent intent = new Intent(SystemSettingActivityNoPrivacy.this, PrivacyWebViewActivity.class);
        // The URL is the fixed privacy prefix plus the file name, so "privacy.html" is appended
        // directly after the trailing slash; PrivacyWebViewActivity reads it back under the
        // WEB_URL key.
        intent.putExtra(PrivacyWebViewActivity.WEB_URL,"auxhome://privacy/"+fileName);
        startActivity(intent);
    }
    private void gotoPrivacySettingActivity() {
        Intent intent = new Intent(SystemSettingActivityNoPrivacy.this, PrivacySettingActivity.class);
        startActivity(intent);
    }
    /**
     * Public with a single View parameter, which is the signature android:onClick in a layout
     * requires; it only finishes this activity, returning to whatever lies beneath it on the back
     * stack.
     */
    public void goBack(View view)
    {
        finish();
    }
}
