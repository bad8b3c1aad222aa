/*
 * Formats a millisecond timestamp with the given pattern and locale.
 */
package com.welratec.btrackdriver.extra.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateFormatter {
    public static String defaultPattern="dd-MM-yyyy HH:mm:ss";
    public static String formatDate(String pattern, Long time, Locale locale){
        SimpleDateFormat format=new SimpleDateFormat(pattern,locale);
        try {
            return format.format(new Date(time));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Reached when formatting throws, for example on a null time, so callers get an empty
        // string.
        return "";
    }
}
