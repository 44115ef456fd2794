/*
 * Process-wide singleton that holds the directory for log files. It is created from the first
 * non-null Context and defaults to that Context's cache directory from FileUtils.
 * setLogFileDirPath can replace it. LoggingService reads this path to find the files it uploads
 * and prunes.
 */
package cn.com.garrolix.xrm.logging;

import android.content.Context;

import cn.com.garrolix.corelib.utils.FileUtils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class Logger {
    private final String LOG_FILE_EXTENSION = ".log";
    private final String LOGGER_NAME = "org.apache";
    private static Logger logger;
    private Context mContext;
    private String logFileDirPath;
    private DateFormat mDateFormat = new SimpleDateFormat("yyyyMMdd");
    private Logger() {

    }
    private Logger(Context context) {
        this.mContext = context;
        this.logFileDirPath = FileUtils.getCacheDir(context);
    }

    /**
     * After the first call, later Contexts are ignored; a null Context returns null even when an
     * instance already exists.
     */
    public static synchronized Logger getInstance(Context context) {
        if (context == null)
            return null;

        if (logger == null) {
            logger = new Logger(context);
        }

        return logger;
    }

    public String getLogFileDirPath() {
        return logFileDirPath;
    }

    public void setLogFileDirPath(String logFileDirPath) {
        this.logFileDirPath = logFileDirPath;
    }

    public void debug(String logName, String message) {

    }

    public void info(String logName, String message) {

    }

    public void warn(String logName, String message) {

    }

    public void error(String logName, String message) {

    }
}
