/*
 * Collects an account name, the old password and the new password typed twice, and checks them on
 * the main thread. It then sends a ChangePasswordModel to SettingManager on a background task
 * while a waiting dialog is shown. On success the stored password state is reset through
 * SystemUserModel, a toast asks the user to sign in with the new password, and the screen closes.
 * Failures at layout time and failures of the request both go to the base class's
 * processException.
 */
package cn.com.garrolix.xrm.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.com.garrolix.corelib.app.BaseActivity;
import cn.com.garrolix.corelib.app.CurrentUser;
import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.corelib.widget.WaitingDialog;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.user.SystemUserModel;

import java.util.concurrent.Callable;

import org.jdeferred.DoneCallback;
import org.jdeferred.FailCallback;
import org.jdeferred.android.AndroidDeferredManager;

/**
 * 修改密码界面
 * 
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener {
    /**
     * These fields are bound in initViews and read again on every click of the change button.
     */
    private EditText edtUsername;
    private EditText edtOldPassword;
    private EditText edtNewPassword;
    private EditText edtFirmPassword;

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_changepassword;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView();

        } catch (Exception e) {
            processException(e);
        }

    }

    @Override
    protected void initViews() {
        edtUsername = (EditText) findViewById(R.id.edtUsername);
        edtOldPassword = (EditText) findViewById(R.id.edtOldPassword);
        edtNewPassword = (EditText) findViewById(R.id.edtNewPassword);
        edtFirmPassword = (EditText) findViewById(R.id.edtFirmPassword);

        Button btnChangePassword = (Button) findViewById(R.id.btn_changePassword);
        btnChangePassword.setOnClickListener(this);

        //如果已有当前用户，用户名设置成当前用户，不需要再输入了
        if(!StringUtils.isNullOrEmpty(CurrentUser.getInstance().getName())) {
            // The hidden field still holds the name, so onClick's empty-account check passes
            // without any typing.
            edtUsername.setText(CurrentUser.getInstance().getName());

            View usernameLayout = findViewById(R.id.layout_username);
            View usernameInclude = findViewById(R.id.include_username);
            // Both the layout and the included view are hidden, because hiding only one would
            // leave the other on screen.
            usernameLayout.setVisibility(View.GONE);
            usernameInclude.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Checks run in order and stop at the first failure with a toast: empty account, empty old
        // password, empty new password, new differing from confirm, then new equal to old. For
        // example, old "a1" with new and confirm both "a1" passes the first four checks and stops
        // at the last.
        final String userName = edtUsername.getText().toString();

        if (StringUtils.isNullOrEmpty(userName)) {
            ToastUtils.shortToast(ChangePasswordActivity.this, "账号不能为空!");
            return;
        }

        final String oldPassword = edtOldPassword.getText().toString();

        if (StringUtils.isNullOrEmpty(oldPassword)) {
            ToastUtils.shortToast(ChangePasswordActivity.this, "原密码不能为空!");
            return;
        }

        final String newPassword = edtNewPassword.getText().toString();

        if (StringUtils.isNullOrEmpty(newPassword)) {
            ToastUtils.shortToast(ChangePasswordActivity.this, "新密码不能为空!");
            return;
        }

        // The confirmation is not checked for emptiness on its own. The new password is already
        // known to be non-empty here, so an empty confirmation fails the equality test.
        String firmPassword = edtFirmPassword.getText().toString();

        if (!newPassword.equals(firmPassword)) {
            ToastUtils.shortToast(ChangePasswordActivity.this,"密码输入不一致!");
            return;
        }

        if (oldPassword.equals(newPassword)) {
            ToastUtils.shortToast(ChangePasswordActivity.this,"新密码不能与旧密码相同!");
            return;
        }

        try {
            // The dialog is shown before the task starts and dismissed in both the done and the
            // fail callbacks, so it closes whichever way the request ends.
            final WaitingDialog waitingDialog = new WaitingDialog(ChangePasswordActivity.this,"提示","正在处理...");
            waitingDialog.show();
            new AndroidDeferredManager().when(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    // call() runs off the main thread, so the blocking changePasswordSync is
                    // allowed here. If it throws, resetPassword is skipped and the exception
                    // reaches the fail callback.
                    ChangePasswordModel changePasswordModel = new ChangePasswordModel();
                    changePasswordModel.setUserName(userName);
                    changePasswordModel.setOldPwd(oldPassword);
                    changePasswordModel.setNewPwd(newPassword);

                    SettingManager.getInstance(ChangePasswordActivity.this).changePasswordSync(changePasswordModel);
                    //设置密码为重置
                    SystemUserModel.resetPassword();

                    return null;
                }
            }).done(new DoneCallback<Void>() {
                @Override
                public void onDone(Void result) {
                    // AndroidDeferredManager delivers this callback on the UI thread, so toasting
                    // and finishing here is allowed.
                    waitingDialog.dismiss();

                    ToastUtils.shortToast(ChangePasswordActivity.this,"修改成功，下次登录请使用新密码。");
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
            // Catches exceptions from building or showing the dialog or from starting the task.
            // Request failures arrive through onFail instead.
            processException(e);
        }
    }
}
