/*
 * Form screen that binds this device to an account. The bind handler checks the account, password,
 * phone number and reason fields in that order and stops at the first empty one with a toast. It
 * then runs DeviceManager.bindSync in the background behind a waiting dialog, closes the screen on
 * success and hands any failure to processException.
 */
package cn.com.garrolix.xrm.device;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.util.DeviceUtils;

import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

public class DeviceActivity extends BaseActivity {

    EditText edtAccount;
    EditText edtPassword;
    EditText edtPhoneNumber;
    EditText edtApplyReason;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView();
    }


    @Override
    protected int getLayoutResId() {
        return R.layout.activity_device;
    }

    @Override
    protected void initViews() {

        edtAccount = (EditText)findViewById(R.id.edt_account);
        edtPassword = (EditText)findViewById(R.id.edt_password);
        edtPhoneNumber = (EditText)findViewById(R.id.edt_photoNumber);
        edtApplyReason = (EditText)findViewById(R.id.edt_applyReason);
    }

    /**
     * 点击绑定
     */
    public void btnBound_OnClickListener(View view)
    {
        // Only the first empty field is reported. For example, if both account and password are
        // blank, only the account message appears.
        final String account = edtAccount.getText().toString();
        if (StringUtils.isNullOrEmpty(account)) {
            ToastUtils.shortToast(DeviceActivity.this, "账号不能为空!");
            return;
        }
        final String password = edtPassword.getText().toString();
        if (StringUtils.isNullOrEmpty(password)) {
            ToastUtils.shortToast(DeviceActivity.this, "密码不能为空!");
            return;
        }
        final String phoneNumber = edtPhoneNumber.getText().toString();
        if (StringUtils.isNullOrEmpty(phoneNumber)) {
            ToastUtils.shortToast(DeviceActivity.this, "手机号码不能为空!");
            return;
        }
        final String applyReason = edtApplyReason.getText().toString();
        if (StringUtils.isNullOrEmpty(applyReason)) {
            ToastUtils.shortToast(DeviceActivity.this, "申请原因不能为空!");
            return;
        }

        try {
            // The dialog is shown before the background work is queued, and both the done and the
            // fail callbacks dismiss it, so it closes whatever the outcome.
            final WaitingDialog waitingDialog = new WaitingDialog(DeviceActivity.this, "提示", "正在处理...");
            waitingDialog.show();
            // AndroidDeferredManager runs the Callable off the UI thread and delivers the done or
            // fail callback afterwards, so the toast, finish and dialog calls happen there and not
            // inside call().
            new AndroidDeferredManager().when(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // The device id is read inside the background task. bindSync throws with the
                    // server's message on a non-zero errorCode, and that exception reaches onFail.
                    DeviceManager.getInstance(DeviceActivity.this).bindSync(account, password, phoneNumber, applyReason,
                            DeviceUtils.getDeviceId(DeviceActivity.this));
                    return null;
                }
            }).done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    waitingDialog.dismiss();
                    ToastUtils.shortToast(DeviceActivity.this, "绑定成功");
                    finish();
                }
            }).fail(new FailCallback<Throwable>() {
                @Override
                public void onFail(Throwable result) {
                    waitingDialog.dismiss();
                    processException(result);
                }
            });
        } catch (Exception e) {
            processException(e);
        }
    }
}
