package cn.com.garrolix.corelib.configuration;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 配置管理器
 */
public final class ConfigurationManager {

    /**
     * Default file name. All instances using the same name read and write the same data.
     */
    private static final String PREFERENCES_NAME = "config";

    private SharedPreferences mPreferences;


    /**
     * 配置管理器
     * 
     * @param context 上下文
     */
    public ConfigurationManager(Context context) {
        super();
        // Mode 0 is Context.MODE_PRIVATE.
        mPreferences = context.getSharedPreferences(PREFERENCES_NAME, 0);
    }


    /**
     * 配置管理器
     * 
     * @param context 上下文
     * @param preferencesName 指定名称的配置信息
     */
    public ConfigurationManager(Context context, String preferencesName) {
        super();
        mPreferences = context.getSharedPreferences(preferencesName, 0);
    }


    /**
     * 保存信息
     * 
     * @param key Key
     * @param value
     */
    public void putString(String key, String value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putString(key, value);
        // apply makes the value visible to getters at once but writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }


    /**
     * 保存信息
     * 
     * @param key Key
     * @param value
     */
    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = mPreferences.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }


    /**
     * 获取信息
     * 
     * @param key Key
     * @return 对应Key的value
     */
    public String getString(String key) {
        // Returns null when the key is absent. A value stored under this key with another type
        // throws ClassCastException.
        return mPreferences.getString(key, null);
    }


    /**
     * 获取信息
     * 
     * @param key Key
     * @return 对应Key的value
     */
    public boolean getBoolean(String key) {
        // Returns false when the key is absent.
        return mPreferences.getBoolean(key, false);
    }


    /**
     * 获取信息
     * 
     * @param key Key
     * @param defaultValue Default Boolean Value
     * @return Boolean Value
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    /**
     * 获取信息
     * 
     * @param key Key
     * @param defaultValue Default String Value
     * @return String Value
     */
    public String getString(String key,String defaultValue) {
        return mPreferences.getString(key, defaultValue);
    }
}
