/*
 * Formats dates for display by comparing calendar days against today in the default time zone. It
 * picks relative words, a weekday name or a plain date, and can append the time.
 */
package cn.com.garrolix.corelib.utils;

import cn.com.garrolix.corelib.Constants;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类
 */
public final class DateUtils {
    private static final String[] RELATIVE_DAYS = {Constants.BEFORE_YESTERDAY, Constants.YESTERDAY,
            Constants.TODAY, Constants.TOMORROW, Constants.AFTER_TOMORROW};
    private static final String[] WEEKDAYS = {Constants.SUNDAY, Constants.MONDAY, Constants.TUESDAY,
            Constants.WEDNESDAY, Constants.THURSDAY, Constants.FRIDAY, Constants.SATURDAY};

    /**
     * 友好的日期：前天至后天用相对说法，本周内用星期，其余用年月日；withTime 时再加上 时:分
     *
     * @param date     日期
     * @param withTime 是否带时间
     */
    public static String getFriendlyDateString(Date date, boolean withTime) {
        if (date == null) {
            return "";
        }
        Calendar target = startOfDay(date);
        Calendar today = startOfDay(new Date());
        // Both values are local midnights, and rounding absorbs the hour gained or lost across a
        // daylight-saving change. Example: a target two days ahead gives 2.
        long days = Math.round((target.getTimeInMillis() - today.getTimeInMillis()) / 86400000.0);
        String text;
        if (days >= -2 && days <= 2) {
            // Shifted by two: -2 maps to entry 0, the day before yesterday, and 2 maps to entry 4.
            text = RELATIVE_DAYS[(int) days + 2];
        } else if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && target.get(Calendar.WEEK_OF_YEAR) == today.get(Calendar.WEEK_OF_YEAR)) {
            // Reached only for days 3 or more away within the same week, judged by the default
            // Calendar's week numbering. DAY_OF_WEEK counts Sunday as 1, hence the minus one.
            text = WEEKDAYS[target.get(Calendar.DAY_OF_WEEK) - 1];
        } else {
            text = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
        }
        if (withTime) {
            // 24-hour time such as 09:05, after a space.
            text += " " + new SimpleDateFormat("HH:mm", Locale.CHINA).format(date);
        }
        return text;
    }

    private static Calendar startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }
}
