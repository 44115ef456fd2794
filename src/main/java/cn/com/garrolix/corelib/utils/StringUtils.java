/*
 * Null-safe string checks. URLs and mobile numbers are matched against precompiled patterns after
 * trimming.
 */
package cn.com.garrolix.corelib.utils;

import java.util.regex.Pattern;

/**
 * 字符串工具类
 */
public final class StringUtils {
    private static final Pattern URL = Pattern.compile("^https?://[\\w.-]+(:\\d{1,5})?(/[\\w./%?&=#~+:-]*)?$", Pattern.CASE_INSENSITIVE);
    /**
     * The second digit must be 3 to 9, so an 11-digit number starting "12" fails.
     */
    private static final Pattern TELEPHONE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isNullOrEmpty(String str) {
        // Whitespace-only text is not empty here.
        return str == null || str.length() == 0;
    }

    /**
     * http(s)://主机[:端口][/路径]
     */
    public static boolean isUrl(String str) {
        // Trimming first lets surrounding spaces pass.
        return str != null && URL.matcher(str.trim()).matches();
    }

    /**
     * 手机号码：1 开头的 11 位数字
     */
    public static boolean isTelephone(String str) {
        return str != null && TELEPHONE.matcher(str.trim()).matches();
    }
}
