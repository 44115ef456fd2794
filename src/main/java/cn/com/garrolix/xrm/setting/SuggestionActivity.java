/*
 * Feedback form. On submit the trimmed text is checked, wrapped with the current user's id and
 * name, and sent through SettingManager. Success thanks the user and closes the page; an error
 * shows the returned message and keeps the page open for retry.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;

/**
 * 意见反馈
 */
public class SuggestionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_suggestion;
    }

    @Override
    protected void initViews() {
        final EditText edtContent = (EditText) findViewById(R.id.edt_suggestion);
        findViewById(R.id.btn_submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming means whitespace-only input counts as empty and is rejected before any
                // request.
                String content = edtContent.getText().toString().trim();
                if (StringUtils.isNullOrEmpty(content)) {
                    ToastUtils.shortToast(SuggestionActivity.this, "请输入意见内容");
                    return;
                }
                SuggestionModel model = new SuggestionModel();
                model.setContent(content);
                // The author's id and name are taken from CurrentUser at submit time.
                model.setCreateBy(CurrentUser.getInstance().getId());
                model.setUserName(CurrentUser.getInstance().getName());
                SettingManager manager = SettingManager.getInstance(SuggestionActivity.this);
                // Callback is an inner class of SettingManager, so it is created through this
                // manager instance.
                manager.saveSuggestion(model, manager.new Callback() {
                    @Override
                    public void onSuccess(String value) {
                        ToastUtils.shortToast(SuggestionActivity.this, "提交成功，感谢您的反馈");
                        finish();
                    }

                    @Override
                    public void onError(String value) {
                        // The activity stays open on error, so the typed text remains for another
                        // attempt.
                        ToastUtils.shortToast(SuggestionActivity.this, value);
                    }
                });
            }
        });
    }
}
