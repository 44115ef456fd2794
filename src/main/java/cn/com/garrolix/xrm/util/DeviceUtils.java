/*
 * Gives a device identifier that stays the same between calls: the system ANDROID_ID when present,
 * otherwise a random one made once and kept in preferences.
 */
package cn.com.garrolix.xrm.util;

import android.content.Context;
import android.provider.Settings;

import java.util.UUID;

/**
 * 设备工具类
 */
public class DeviceUtils {
    private static final String DEVICE_ID = "device_id";

    /**
     * 设备标识：ANDROID_ID，取不到时用保存的随机标识；不含 '#'（"用户名#版本#设备标识" 的分隔符）
     */
    public static synchronized String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id == null || id.isEmpty()) {
            id = PreferenceUtils.getString(context, DEVICE_ID, null);
            if (id == null) {
                // A UUID without dashes gives 32 hex characters; saving it, with the method
                // synchronized, means concurrent and later calls return that same value.
                id = UUID.randomUUID().toString().replace("-", "");
                PreferenceUtils.setString(context, DEVICE_ID, id);
            }
        }
        return id.replace("#", "");
    }
}
