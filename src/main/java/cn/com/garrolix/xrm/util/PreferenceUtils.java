/*
 * Wraps one private SharedPreferences file named cache with typed getters and setters. The first
 * Context passed in opens the file, and that instance is kept in a static field for all later
 * calls. Writes go through apply, so in-memory values change at once while the disk write happens
 * in the background.
 */
package cn.com.garrolix.xrm.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class PreferenceUtils
{

    private static SharedPreferences preferences;
    private static String NAME = "cache";

    private static SharedPreferences getPreferences(Context context)
    {
        // Once the instance is cached, the context passed in is ignored; file name and mode never
        // change.
        if (preferences == null)
            preferences = context.getSharedPreferences(NAME, Activity.MODE_PRIVATE);
        return preferences;
    }

    public static boolean getBoolean(Context context, String key)
    {
        // A missing key reads as false.
        return getBoolean(context, key, false);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue)
    {
        return getPreferences(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value)
    {
        Editor editor = getPreferences(context).edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key)
    {
        // A missing key reads as null.
        return getString(context, key, null);
    }

    public static String getString(Context context, String key, String defaultValue)
    {
        return getPreferences(context).getString(key, defaultValue);
    }

    public static void setString(Context context, String key, String value)
    {
        Editor editor = getPreferences(context).edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static void remove(Context context, String key)
    {
        Editor editor = getPreferences(context).edit();
        editor.remove(key);
        editor.apply();
    }

    public static void setInt(Context context, String key, int value)
    {
        Editor editor = getPreferences(context).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getInt(Context context, String key, int defaultValue)
    {
        return getPreferences(context).getInt(key, defaultValue);
    }

    public static int getInt(Context context, String key)
    {
        // A missing key reads as -1, which cannot be told apart from a stored -1.
        return getInt(context, key, -1);
    }

    public static void clear(Context context)
    {
        // Removes every key in the cache file, whichever code wrote it.
        Editor editor = getPreferences(context).edit();
        editor.clear();
        editor.apply();
    }

}
