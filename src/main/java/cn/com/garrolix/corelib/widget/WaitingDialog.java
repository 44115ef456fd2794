/*
 * A progress dialog that the user cannot dismiss. The caller must dismiss it.
 */
package cn.com.garrolix.corelib.widget;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * 等待对话框
 */
public class WaitingDialog extends ProgressDialog {

    public WaitingDialog(Context context) {
        super(context);
        // Back and outside touches are ignored from construction on.
        setCancelable(false);
    }

    public WaitingDialog(Context context, String title, String message) {
        this(context);
        setTitle(title);
        setMessage(message);
    }
}
