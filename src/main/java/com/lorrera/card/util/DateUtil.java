/*
 * Formats the current local time in the default time zone as text, either date and time or date
 * only.
 */
package com.lorrera.card.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期工具类
 */
public class DateUtil {

    /**
     * 当前时间 yyyy-MM-dd HH:mm:ss
     */
    public static String getDateTime() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe, so one
        // shared instance could garble output across threads.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /**
     * 当前日期 yyyy-MM-dd
     */
    public static String getDateYMD() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }
}
