/*
 * Shared string constants: Chinese labels for the seven weekdays, Sunday first, and for relative
 * days from the day before yesterday to the day after tomorrow, plus two banner fields.
 */
package cn.com.garrolix.corelib;

/**
 * 系统常量
 */
public class Constants {
    public static final String APP_BANNER_NAME = "";
    public static final String APP_BANNER_CODE = "";
    
    /**
     * Weekday labels in order from Sunday to Saturday.
     */
    public static final String SUNDAY = "星期日";
    public static final String MONDAY = "星期一";
    public static final String TUESDAY = "星期二";
    public static final String WEDNESDAY = "星期三";
    public static final String THURSDAY = "星期四";
    public static final String FRIDAY = "星期五";
    public static final String SATURDAY = "星期六";
    
    /**
     * Relative-day labels, from two days back to two days ahead.
     */
    public static final String BEFORE_YESTERDAY = "前天";
    public static final String YESTERDAY = "昨天";
    public static final String TODAY = "今天";
    public static final String TOMORROW = "明天";
    public static final String AFTER_TOMORROW = "后天";
}
