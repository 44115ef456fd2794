package cn.com.garrolix.xrm.version;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.com.garrolix.corelib.utils.DownloadUtils;
import cn.com.garrolix.corelib.utils.ToastUtils;
import cn.com.garrolix.xrm.R;
import cn.com.garrolix.xrm.app.XrmApplication;

import com.daimajia.numberprogressbar.NumberProgressBar;

public class HtmlDownloadTask extends AsyncTask<String, Integer, Void> {
    private Context mContext;
    /**
     * Static, and reassigned by every constructor to filesDir/www, the same directory
     * VersionManager unpacks into.
     */
    public static String HTML_PATH;
    public static String HTML_NAME = "HtmlXmobile.zip";
    private Exception mException;
    private NumberProgressBar mProgressBar;
    private TextView mProgressText;
    private AlertDialog mDialog;
    private VersionModel versionModel;

    /**
     * When false, cancelling the progress dialog also exits the application.
     */
    private boolean mCancelable = true;


    public HtmlDownloadTask(Context context) {
        this.mContext = context;
        HTML_PATH = mContext.getFilesDir().getAbsolutePath() + "/www";
        versionModel = new VersionModel();
        // mDownloader and mListener are field initializers, so both exist before this line runs.
        mDownloader.setDownloadListener(mListener);
    }

    @Override
    public void onPreExecute() {

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.dialog_app_download, null);
        mDialog = new AlertDialog.Builder(mContext)
                .setCancelable(false)
                .setTitle("文件下载")
                .setView(view)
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
        mProgressBar = (NumberProgressBar) view.findViewById(R.id.pb_download_progress);
        mProgressText = (TextView) view.findViewById(R.id.txt_download_progress);
    }

    @Override
    protected Void doInBackground(String... params) {
        try {
            VersionManager.getInstance(mContext)
                    .updateHtml5IfNecessary(mDownloader);
        } catch (Exception e) {
            e.printStackTrace();
            // Kept rather than thrown so onPostExecute, on the main thread, can show the message.
            mException = e;
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Tag 0 sets the bar's maximum to the file size. Tag 1 sets progress to values[1] and
        // shows values[2] with a percent sign; for example, 40 is shown as 40%.
        if (values != null && values.length >= 1){
            switch (values[0]){
                case 0:
                    mProgressBar.setMax(values[1]);
                    break;
                case 1:
                    if(values.length >= 3){
                        mProgressBar.setProgress(values[1]);
                        mProgressText.setText(values[2]+"%");
                    }
                    break;
            }
        }
    }

    @Override
    public void onPostExecute(Void result) {
        super.onPostExecute(result);
        // After cancel(true), AsyncTask calls onCancelled instead, so this runs only for a
        // finished run.
        mDialog.dismiss();
        if (mException  == null){
            ToastUtils.shortToast(mContext, "下载完成");
        }else {
            ToastUtils.longToast(mContext, mException.getMessage());
        }
    }

    DownloadUtils mDownloader = new DownloadUtils();

    private DownloadUtils.DownloadListener mListener = new DownloadUtils.DownloadListener(){

        @Override
        public void onGetFileSize(int maxFileSize) {
            Log.e("htmldown",""+maxFileSize);
            HtmlDownloadTask.this.publishProgress(0,
                    maxFileSize);
        }

        @Override
        public void onDownloadSizeChanged(int downloadSize, int downloadTotal) {
            Log.e("htmldown",""+downloadSize+downloadTotal);
            HtmlDownloadTask.this.publishProgress(1,
                    downloadSize, downloadTotal);
        }

        @Override
        public void onDownloadCompleted(String downloadUrl) {

        }
    };

    public void setCancelable(boolean cancelable) {
        this.mCancelable = cancelable;
    }
}
