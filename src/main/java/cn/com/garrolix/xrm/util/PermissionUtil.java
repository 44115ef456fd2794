/*
 * Shows an explanation dialog while a runtime permission request is pending. requestPermissions
 * shows the dialog, keeps it in a static map under the request code, and then asks the system.
 * OnPermissionCallback, called from the activity's result handler with the same code, removes that
 * dialog from the map and dismisses it.
 */
package cn.com.garrolix.xrm.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.view.Gravity;
import android.widget.TextView;

import cn.com.garrolix.xrm.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 在需要授权时显示提示信息。在注册该Activity的OnRequestPermissionsResult中，调用  PermissionUtil.OnPermissionCallback()以关闭对话框。
 * 权限定义见ActivityCompat
 *
 */
public abstract class PermissionUtil {

    /**
     * 后台定位权限
     */
    public static String BACKGROUND_LOCATION_PERMISSION = android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;

    /**
     * 请求授权
     *
     * @param activity
     * @param descriptionResId 描述的字符串资源id
     * @param permissions
     * @param requestCode
     */
    public static void requestPermissions(final Activity activity, int descriptionResId, final String[] permissions, final int requestCode) {
        // A request for background location alone gets no dialog, so no map entry exists and the
        // callback finds nothing to dismiss.
        if(permissions.length==1&&BACKGROUND_LOCATION_PERMISSION.equals(permissions[0]))
        {
            //  仅请求后台定位权限时不弹窗说明
        }
        else{
            //弹窗说明为什么要权限
            Dialog descriptionDialog = new PermissionMessageDialog(activity, descriptionResId);
            descriptionDialog.show();
            descriptionDialog.getWindow().setGravity(Gravity.TOP);
            // A second request with the same code replaces the dialog stored under that code.
            descDialogMap.put(requestCode, descriptionDialog);
        }

        //请求授权
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Below API 23 the dialog is still shown, but no system request is made.
            activity.requestPermissions(permissions, requestCode);
        }
    }

    /**
     * Entries stay until OnPermissionCallback removes them, and each holds a dialog tied to its
     * activity.
     */
    public static Map<Integer, Dialog> descDialogMap = new LinkedHashMap<>();

    public static void OnPermissionCallback(final int requestCode) {
        if (descDialogMap.containsKey(requestCode)) {
            final Dialog dialog = descDialogMap.remove(requestCode);
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }

    }

    public static class PermissionMessageDialog extends Dialog {
        public PermissionMessageDialog(Context context, int descriptionResId) {
            super(context, R.style.permission_dialog);
            setContentView(R.layout.rounded_dialog);
            TextView msg = findViewById(R.id.msg);
            msg.setTextColor(0xFF000000);
            msg.setTextSize(15);
            msg.setText(descriptionResId);
        }
    }
}
