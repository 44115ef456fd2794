/*
 * Builds ready-made alert dialogs. Each is created but not shown, so the caller must call show().
 */
package cn.com.garrolix.corelib.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 常用对话框
 */
public final class DialogFactory {

    /**
     * 账号已在其他设备登录，确定后继续登录
     */
    public static AlertDialog logintwiceDialog(Context context, DialogInterface.OnClickListener onOk) {
        // The negative button has no listener, so Cancel only dismisses the dialog; onOk runs only
        // for the positive button.
        return new AlertDialog.Builder(context).setTitle("提示")
                .setMessage("该账号已在其他设备登录，是否继续登录？")
                .setPositiveButton("确定", onOk)
                .setNegativeButton("取消", null)
                .create();
    }

    /**
     * 安装失败
     */
    public static AlertDialog installFailedDialog(Context context, String message, DialogInterface.OnClickListener onOk) {
        // Not cancelable, so the back key cannot close it; the dialog closes only through the OK
        // button.
        return new AlertDialog.Builder(context).setTitle("安装失败").setCancelable(false)
                .setMessage(message)
                .setPositiveButton("确定", onOk)
                .create();
    }
}
