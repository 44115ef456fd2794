/*
 * Edits the user's phone number. The field is pre-filled from the EXTRA_TELEPHONE intent extra. A
 * tap on the change row validates the number and sends it through
 * SettingManager.changeTelephoneSync on a background task behind a waiting dialog, and on success
 * returns RESULT_OK to the caller. The result intent carries a changed flag and the new number
 * under the same extra keys, so the caller reads back a value under the key it used to pass one
 * in.
 */
package cn.com.garrolix.xrm.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;

import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

/**
 * 修改电话界面
 *
 */
public class ChangeTelephoneActivity extends BaseActivity implements View.OnClickListener {
    
    /**
     * This key carries both the incoming number and the saved number in the result.
     */
    public static final String EXTRA_TELEPHONE = "extra.telephone";
    
    public static String EXTRA_DATA_CHANGED = "extra.data.changed";
    
    private EditText edtTelephone;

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
        return R.layout.activity_change_telephone;
    }

    @Override
    protected void initViews() {
        edtTelephone = (EditText)findViewById(R.id.edt_telephone);
        // A missing extra yields null, which leaves the field empty.
        edtTelephone.setText(getIntent().getStringExtra(EXTRA_TELEPHONE));
        
        LinearLayout layoutChange = (LinearLayout)findViewById(R.id.layout_change_telephone);
        layoutChange.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Only numbers that pass StringUtils.isTelephone are sent. Anything else stops here with a
        // toast and no request.
        final String telephone = edtTelephone.getText().toString();

        if(!StringUtils.isTelephone(telephone)){
            ToastUtils.shortToast(ChangeTelephoneActivity.this, "输入的电话格式不正确");
            return;
        }

        final WaitingDialog waitingDialog = new WaitingDialog(ChangeTelephoneActivity.this, "提示", "正在保存...");
        waitingDialog.show();
        new AndroidDeferredManager().when(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Runs on a background thread. An exception from changeTelephoneSync skips
                // finishWithResult and reaches onFail.
                ChangeTelephoneModel changeTelephoneModel = new ChangeTelephoneModel();
                changeTelephoneModel.setPhoneNumber(telephone);
                
                SettingManager.getInstance(ChangeTelephoneActivity.this).changeTelephoneSync(changeTelephoneModel);

                return null;
            }
        }).done(new DoneCallback<Void>() {
            @Override
            public void onDone(Void result) {
                waitingDialog.dismiss();
                finishWithResult();
            }
        }).fail(new FailCallback<Throwable>() {
            @Override
            public void onFail(Throwable result) {
                waitingDialog.hide();
                processException(result);
            }
        });
    }

    /**
     * 带结果返回
     */
    private void finishWithResult(){
        Intent data = new Intent();
        data.putExtra(EXTRA_DATA_CHANGED, true);
        // Reads the field again rather than the posted value, so it matches the saved number as
        // long as the text was not edited while the request ran.
        data.putExtra(EXTRA_TELEPHONE, edtTelephone.getText().toString());
        setResult(Activity.RESULT_OK, data);
        
        finish();
    }
}
