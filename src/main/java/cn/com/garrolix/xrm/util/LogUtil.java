/*
 * Builds the JSON text of a login record; the LinkedHashMap keeps insertion order, so the
 * serializer receives server, user id, name, nickname and result in that order.
 */
package cn.com.garrolix.xrm.util;

import cn.com.garrolix.corelib.utils.JsonUtils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 日志文本
 */
public class LogUtil {

    /**
     * 登录日志：服务器、用户与结果
     */
    public static String loginLog(String serverUrl, String userId, String userName, String nickName, boolean success) {
        Map<String, Object> log = new LinkedHashMap<>();
        log.put("server", serverUrl);
        log.put("userid", userId);
        log.put("name", userName);
        log.put("nickName", nickName);
        log.put("success", success);
        return JsonUtils.toJSONString(log);
    }
}
