/*
 * Shows an about screen with one label holding the app version name and the HTML resource version.
 * onCreate inflates the layout through the base class's setContentView, and any failure goes to
 * processException. The initViews override fills the label.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.widget.TextView;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.xrm.R;

/**
 * 关于我们页面
 *
 */
public class AboutusActivity extends BaseActivity{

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
        return R.layout.activity_aboutus;
    }

    @Override
    protected void initViews() {
        TextView txtVersionCode = (TextView) findViewById(R.id.txt_version_code);

        // The label reads name(code): version name 2.1 and HTML version 1.0.5 give "2.1(1.0.5)".
        txtVersionCode.setText(AppUtils.getVersionName(AboutusActivity.this, "2.0.292.231221") +
                "(" + AppUtils.getHtmlVersionCode(AboutusActivity.this) + ")");
    }
}
