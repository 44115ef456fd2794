/*
 * Shows the new-version prompt for a VersionModel and, on confirmation, starts AppDownloadTask
 * with the version's file id. For a forced update the prompt cannot be dismissed and its cancel
 * button exits the app. Otherwise the prompt can be dismissed and its cancel button calls the
 * caller's onCancel. Before downloading, confirming checks storage permission and, from Android O
 * on, permission to install unknown apps. If either is missing, confirming reopens the prompt
 * instead of downloading.
 */
package cn.com.garrolix.xrm.version;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import cn.com.garrolix.corelib.utils.StringUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.XrmApplication;

public class VersionDialog {
    private Context mContext;
    private VersionModel mVersion;

    public VersionDialog(Context context, VersionModel version) {
        mContext = context;
        mVersion = version;
    }

    public void show(DialogInterface.OnClickListener onCancel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(mContext.getResources().getString(R.string.hit));
        DialogInterface.OnClickListener onOk = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // A new dialog is created from the same builder, with the same buttons, so the
                // user can confirm again after granting access.
                if (mContext.checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ToastUtils.longToast(mContext, mContext.getResources().getString(R.string.storage_privilege));
                    builder.create().show();
                    return;
                }
                String fileId = mVersion.getFileId();
                // With no file id there is nothing to download; the positive button's automatic
                // dismiss just closes the prompt.
                if (StringUtils.isNullOrEmpty(fileId)) {
                    return;
                }
                // canRequestPackageInstalls exists only from API 26. Without this permission the
                // prompt is reshown and the unknown-sources settings page opens on top of it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !mContext.getPackageManager().canRequestPackageInstalls()) {
                    ToastUtils.longToast(mContext, "请允许 奥云服 安装未知应用");
                    builder.create().show();
                    startInstallPermissionSettingActivity();
                    return;
                }
                AppDownloadTask downloadTask = new AppDownloadTask(mContext);
                // A forced update makes the download non-cancelable, so cancelling the download
                // later exits the app.
                downloadTask.setCancelable(!mVersion.isForceUpdate());
                downloadTask.execute(fileId);
            }
        };
        if (mVersion.isForceUpdate()){
            builder.setCancelable(false);
            builder.setMessage("检查到有新的版本，请更新至最新版本后重新打开系统!")
                    .setPositiveButton(mContext.getResources().getString(R.string.ok), onOk)
                    .setNegativeButton(mContext.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            if (mContext instanceof Activity) {
                                ((XrmApplication) ((Activity) mContext).getApplication()).exit();
                            }
                        }
                    });
        }else{
            builder.setCancelable(true);
            builder.setMessage("检查到有新的版本，是否升级？")
                    .setPositiveButton(mContext.getResources().getString(R.string.YES), onOk)
                    .setNegativeButton(mContext.getResources().getString(R.string.NO), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // onCancel may be null; then declining only closes the prompt.
                            if (onCancel != null) {
                                onCancel.onClick(dialog, which);
                            }
                        }
                    });
        }
        try{
            // Any exception from showing the dialog is swallowed and no prompt appears.
            builder.create().show();
        }catch (Exception ex){
        }
    }

    /**
     *  访问允许安装未知应用
     */
    private void startInstallPermissionSettingActivity() {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
        // NEW_TASK lets this start from any Context, not only an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(intent);
    }
}
