/*
 * JSON helpers over fastjson. The one-argument parseObject is the exception: it returns an
 * org.json JSONObject, so its callers use the org.json API and must handle JSONException. The type
 * checks reject null before fastjson sees it.
 */
package cn.com.garrolix.corelib.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * JSON 工具类（fastjson；parseObject(String) 给出 org.json 的 JSONObject）
 */
public final class JsonUtils {

    public static String toJSONString(Object object) {
        return JSON.toJSONString(object);
    }

    /**
     * Malformed text throws JSONException here, unlike the fastjson overloads.
     */
    public static JSONObject parseObject(String text) throws JSONException {
        return new JSONObject(text);
    }

    public static <T> T parseObject(String text, Class<T> clazz) {
        return JSON.parseObject(text, clazz);
    }

    public static <T> T parseObject(String text, TypeReference<T> type) {
        // Only this overload guards null; it returns null for null text.
        if (text == null) {
            return null;
        }
        return JSON.parseObject(text, type);
    }

    public static <T> List<T> parseArray(String text, Class<T> clazz) {
        return JSON.parseArray(text, clazz);
    }

    public static boolean isJSONObject(String text) {
        // Null text gives false instead of reaching fastjson.
        return text != null && JSON.isValidObject(text);
    }

    public static boolean isJSONArray(String text) {
        return text != null && JSON.isValidArray(text);
    }
}
