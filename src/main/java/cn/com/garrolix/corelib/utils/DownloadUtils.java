/*
 * Streams one URL into a file and reports progress through an optional listener. download2SD
 * blocks, and cancel may be called from another thread while it runs. The listener sees the size
 * first, then cumulative progress per chunk, and gets the completion call only after the streams
 * and the connection have been closed without error.
 */
package cn.com.garrolix.corelib.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 文件下载：下载到目录，报告大小与百分比进度，完成后回调 onDownloadCompleted；
 * 任何失败（包括非 2xx 状态）都抛出 IOException。
 */
public class DownloadUtils {

    public interface DownloadListener {
        void onGetFileSize(int maxFileSize);

        /**
         * @param downloadSize 已下载字节数
         * @param percent      已下载百分比
         */
        void onDownloadSizeChanged(int downloadSize, int percent);

        void onDownloadCompleted(String downloadUrl);
    }

    private DownloadListener mListener;
    /**
     * Volatile because cancel is called from a thread other than the one copying data.
     */
    private volatile boolean mCanceled;

    public void setDownloadListener(DownloadListener listener) {
        mListener = listener;
    }

    public void cancel() {
        mCanceled = true;
    }

    public void download2SD(String url, String saveDir, String saveName) throws IOException {
        // Cleared at the start of every download, so a cancel issued before this call has no
        // effect.
        mCanceled = false;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(30000);
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("download failed: HTTP " + code + " " + url);
            }
            // This is -1 when the server sends no length, and that value goes to onGetFileSize as
            // is.
            int total = connection.getContentLength();
            if (mListener != null) {
                mListener.onGetFileSize(total);
            }
            File dir = new File(saveDir);
            dir.mkdirs();
            File file = new File(dir, saveName);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int downloaded = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    // Checked after each read and before the chunk is written; the partly written
                    // file is left on disk.
                    if (mCanceled) {
                        throw new IOException("download canceled");
                    }
                    out.write(buffer, 0, n);
                    downloaded += n;
                    if (mListener != null) {
                        // Multiplying as a long keeps large files from overflowing, since
                        // 30,000,000 bytes times 100 exceeds the int range. Example: 4096 of 8192
                        // bytes gives 50, and an unknown total always reports 0.
                        mListener.onDownloadSizeChanged(downloaded, total > 0 ? (int) (downloaded * 100L / total) : 0);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        if (mListener != null) {
            mListener.onDownloadCompleted(url);
        }
    }
}
