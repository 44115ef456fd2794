/*
 * Collects tracking events as JSON objects in one shared static array and returns them serialized
 * on request. In log mode 2 it also uploads each event right away on a background pool. Every
 * method locks the class, so adds, reads and clears never interleave.
 */
package com.megvii.meglive_sdk.util;

import com.megvii.meglive_sdk.concurrent.ThreadPool;
import com.megvii.meglive_sdk.manager.SdkContext;
import com.megvii.meglive_sdk.model.UploadConfig;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 数据打点事件管理器
 */
public final class DataPointTracker {
    /**
     * Holds the last non-empty string returned by getDataPoints; clear does not reset it.
     */
    public static String lastDataPoint = "";
    private static JSONArray dataPoints;

    /**
     * 获取埋点数据
     */
    public static synchronized String getDataPoints() {
        String result = "";
        // Before any add, or after clear, this yields "".
        if (dataPoints != null && dataPoints.length() > 0) {
            Logger.debug("dataPoint", dataPoints.toString());
            result = lastDataPoint = dataPoints.toString();
        }
        return result;
    }

    /**
     * 添加数据打点 根据日志等级执行不同的逻辑
     */
    public static synchronized void addDataPoint(JSONObject jsonObject) {
        if (dataPoints == null) {
            dataPoints = new JSONArray();
        }
        dataPoints.put(jsonObject);
        // Mode and upload config are read again on every add.
        int logMode = ConfigHelper.getLogMode(SdkContext.getInstance().context);
        UploadConfig logModelConfig = ConfigHelper.getUploadConfig(SdkContext.getInstance().context);
        // 日志模式为 2 时立即上传该条打点
        if (logMode == 2 && logModelConfig != null) {
            Logger.debug("buriedPoint: log", jsonObject.toString());
            String log = jsonObject.toString();
            String logUrl = logModelConfig.logUrl;
            String logKey = logModelConfig.logKey;
            // 上传线程池按需创建
            if (TaskRunner.threadPool == null) {
                TaskRunner.threadPool = new ThreadPool(3, 3);
            }
            // The event also stays in dataPoints, so it is sent now and is still in the next
            // getDataPoints result.
            TaskRunner.threadPool.execute(new TaskRunner.UploadTask(logModelConfig, logUrl, log, logKey));
        }
    }

    public static synchronized void clear() {
        // Replacing the array drops all earlier events without making it null.
        dataPoints = new JSONArray();
    }
}
