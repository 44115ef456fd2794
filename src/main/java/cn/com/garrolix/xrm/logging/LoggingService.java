/*
 * Background service that uploads every file in the Logger's directory once a day and then deletes
 * files older than three days. A Timer started in onCreate runs both passes in that order on the
 * timer thread. Uploads go asynchronously through the service's shared RestClient. A successful
 * upload moves the file into a "log" subfolder of its directory, which takes it out of the next
 * listing. onDestroy starts the service again and cancels pending requests.
 */
package cn.com.garrolix.xrm.logging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import cn.com.garrolix.corelib.rest.RestClient;
import cn.com.garrolix.corelib.utils.AppUtils;
import cn.com.garrolix.corelib.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoggingService extends Service {
    private DateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");
    /**
     * 24*60*60*1000 = 86,400,000 ms fits in an int; it is used as both the first delay and the
     * period, so the first pass runs a full day after onCreate.
     */
    private static final int UPDATE_TIME_MS = 1 * 24 * 60 * 60 * 1000;
    private static final int ONE_DAY_TIME_MS = 1 * 24 * 60 * 60 * 1000;
    private static final int CLEAR_DAY = 3;
    private final String LOG = "log";
    RestClient restClient;

    public LoggingService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        restClient = new RestClient(getApplicationContext());
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // An IOException from the upload pass is only printed, and the clear pass still
                // runs afterwards.
                try {
                    updateLog();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                clearLog();
            }
        }, UPDATE_TIME_MS, UPDATE_TIME_MS);
    }


    /**
     * 更新日志
     */
    private void updateLog() throws IOException {
        File folder = new File(Logger.getInstance(getApplicationContext()).getLogFileDirPath());
        // Each entry of the directory gets its own upload request; only direct entries are listed,
        // not the contents of subfolders.
        for (File file : folder.listFiles()) {
            // 读取文件 上传日志
            uploadLog(file);
        }

    }

    private void uploadLog(final File file) throws IOException {
        String url = AppUtils.getServerUrl(this) + "api";
        LogModel log = new LogModel();
        log.setContent(FileUtils.readFile(file));
        // 上传文件，成功后移到已上传文件夹
        restClient.post(url, log, new RestClient.Callback<String>(String.class) {
            @Override
            public void onSuccess(String result) {
                // Moves, for example, <dir>/app.log to <dir>/log/app.log, so it is not listed and
                // uploaded again on the next pass.
                FileUtils.moveFile(file.getAbsolutePath(), file.getParent() + "/" + LOG + "/" + file.getName());
            }

            // A failed upload leaves the file where it is, so it is tried again the next day
            // unless the clear pass deletes it first.
            @Override
            public void onError(String message) {

            }
        });

    }

    /**
     * 清除多余文件
     */
    private void clearLog() {
        File logFileDir = new File(Logger.getInstance(getApplicationContext()).getLogFileDirPath());
        long current = new Date().getTime();
        for (File file : logFileDir.listFiles()) {
            // Integer division counts whole days since the last change: 71 hours gives 2 and the
            // file is kept, while 72 hours gives 3 and the file is deleted.
            if ((current - file.lastModified()) / ONE_DAY_TIME_MS >= CLEAR_DAY) {
                file.delete();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    @Override
    public void onDestroy() {
        //重启service
        startService(new Intent(this, LoggingService.class));
        restClient.cancleAllRequest();
        super.onDestroy();

    }



}
