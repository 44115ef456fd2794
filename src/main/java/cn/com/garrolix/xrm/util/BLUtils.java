/*
 * Log and hex helpers for Bluetooth transfer code; every error goes to the log under one shared
 * tag.
 */
package cn.com.garrolix.xrm.util;

import android.util.Log;

/**
 * 蓝牙传输工具类
 */
public class BLUtils {
    private static final String TAG = "BL_BLE";

    /**
     * 记录异常
     */
    public static void handleError(Exception e) {
        Log.e(TAG, e.toString(), e);
    }

    /**
     * 字节转十六进制字符串，每字节两位，无分隔符；null 得到空串
     */
    public static String bytes2HexString(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // Masking with 0xFF turns, for example, byte -1 into 255, so it prints as FF and
                // not as a sign-extended value.
                hex.append(String.format("%02X", b & 0xFF));
            }
        }
        return hex.toString();
    }
}
