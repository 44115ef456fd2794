/*
 * Downloads an APK on a background thread behind a modal progress dialog, then hands the file to
 * the system installer. The caller executes it with a file id. doInBackground asks VersionManager
 * to fetch that id plus ".apk" into the app's external files directory under APK_NAME. It passes
 * mDownloader, whose listener publishes progress and runs installation when the download
 * completes. onPreExecute builds the dialog and progress bar that onProgressUpdate draws into.
 * mCancelable decides whether cancelling ends the whole application, and a failed download offers
 * a retry that starts a fresh task.
 */
package cn.com.garrolix.xrm.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.widget.DialogFactory;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.XrmApplication;

import com.daimajia.numberprogressbar.NumberProgressBar;

public class AppDownloadTask extends AsyncTask<String, Integer, Boolean> {
    private Context mContext;
    /**
     * Set per instance from getExternalFilesDir(null); both install calls read the APK from this
     * directory.
     */
    public String APK_PATH;
    public static String APK_NAME = "GarroLixXmobile.apk";
    private Exception mException;
    private NumberProgressBar mProgressBar;
    private AlertDialog mDialog;
    /**
     * When false, pressing cancel on the progress dialog also exits the application through
     * XrmApplication.
     */
    private boolean mCancelable = true;

    /**
     * Keeps the id given to execute so the retry button can start a new task for the same file.
     */
    private String apkName;

    public AppDownloadTask(Context context) {
        this.mContext = context;
        // Java runs field initializers before the constructor body, so mDownloader and mListener,
        // though declared further down, already exist here.
        mDownloader.setDownloadListener(mListener);
        APK_PATH = mContext.getExternalFilesDir(null).getPath();
    }


    @Override
    public void onPreExecute() {
        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.dialog_app_download, null);
        // Back and outside touches cannot close this dialog. Its cancel button stops the
        // downloader and the AsyncTask together.
        mDialog = new AlertDialog.Builder(mContext).setCancelable(false).setTitle("文件下载").setView(view)
                .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        mDownloader.cancel();
                        cancel(true);
                        if (!mCancelable) {
                            if (mContext instanceof Activity) {
                                ((XrmApplication) ((Activity) mContext).getApplication()).exit();
                            }
                        }
                    }
                }).create();
        mDialog.show();
        // The bar is looked up here once; onProgressUpdate assumes it is already set.
        mProgressBar = (NumberProgressBar) view.findViewById(R.id.pb_download_progress);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        try {
            // params[0] is the bare id. For example, abc is requested remotely as abc.apk but
            // stored locally under APK_NAME.
            apkName = params[0];
            String fileName = params[0] + ".apk";
            // Any exception becomes false, which makes onPostExecute show the retry dialog. This
            // includes the RuntimeException thrown when both the CDN and OSS attempts fail.
            VersionManager.getInstance(mContext).download2SDFromRemote(fileName, APK_PATH, APK_NAME, mDownloader);

        } catch (Exception ex) {
            return false;
        }
        return true;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // values[0] is a tag: 0 carries the file size and 1 carries the downloaded size and total.
        // Only tag 1 with at least three values changes the bar, setting it to values[2].
        if (values != null && values.length >= 1) {
            switch (values[0]) {
                case 1:
                    // 下载大小改变的消息
                    if (values.length >= 3) {
                        mProgressBar.setProgress(values[2]);
                        Log.i("PROGRESS", "" + values[1]);
                        Log.i("PROGRESS", "" + values[2]);
                    }
                    break;
            }
        }
    }

    @Override
    public void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        // false means doInBackground caught an exception. After cancel(true), AsyncTask calls
        // onCancelled instead of this method, so a user cancel never reaches the retry dialog.
        if (!result) {
            mDialog.cancel();
            new AlertDialog.Builder(mContext).setCancelable(false).setMessage("下载更新失败！请检查网络")
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // An AsyncTask instance can run only once, so the retry builds a new
                            // task with the saved apkName and carries over mCancelable.
                            AppDownloadTask task = new AppDownloadTask(mContext);
                            task.execute(apkName);
                            task.setCancelable(mCancelable);
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // Declining the retry exits the application whatever mCancelable is.
                    if (mContext instanceof Activity) {
                        ((XrmApplication) ((Activity) mContext).getApplication()).exit();
                    }
                }
            }).create().show();
        }
    }

    /**
     * Shared by the dialog's cancel button, which cancels it, and by doInBackground, which
     * downloads through it.
     */
    DownloadUtils mDownloader = new DownloadUtils();

    private DownloadUtils.DownloadListener mListener = new DownloadUtils.DownloadListener() {
        @Override
        public void onGetFileSize(int maxFileSize) {
            // Publishes tag 0 with the size; onProgressUpdate takes no action on this tag.
            AppDownloadTask.this.publishProgress(0, maxFileSize);
        }

        @Override
        public void onDownloadSizeChanged(int downloadSize, int downloadTotal) {
            // Publishes tag 1; onProgressUpdate uses the third value, downloadTotal, as the bar's
            // progress.
            AppDownloadTask.this.publishProgress(1, downloadSize, downloadTotal);
        }

        @Override
        public void onDownloadCompleted(final String downloadUrl) {
            try {
                // Tries installApkMoreAndroidVersion first and falls back to installApk if it
                // throws. Only if both throw does it show a dialog with the download URL for a
                // manual install.
                AppUtils.installApkMoreAndroidVersion(mContext, APK_PATH, APK_NAME);
            } catch (final Exception ex) {
                try {
                    AppUtils.installApk(mContext, APK_PATH, APK_NAME);
                } catch (final Exception e) {
                    if (mContext instanceof Activity) {
                        Activity activity = (Activity) mContext;
                        // runOnUiThread makes sure the dialog is built and shown on the main
                        // thread.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ex.getMessage();
                                DialogFactory
                                        .installFailedDialog(
                                                mContext,
                                                "请复制下载地址到浏览器中，手动安装更新：" + downloadUrl,

                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog,
                                                                        int which) {
                                                        dialog.dismiss();
                                                        e.printStackTrace();
                                                    }
                                                }).show();
                            }
                        });
                    } else {
                        // With no Activity to show a dialog on, the second install failure
                        // propagates out of the listener.
                        throw e;
                    }
                }
            }
        }
    };

    /**
     * The cancel button reads the flag only when pressed, so it must be set before then.
     */
    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }
}
