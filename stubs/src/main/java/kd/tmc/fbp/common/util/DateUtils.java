/* Stand-in for the shared treasury library's general date utilities. */
package kd.tmc.fbp.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {

    public static Date getNextDay(Date date, int n) {
        return TcDateUtils.getNextDay(date, n);
    }

    /** Parses the text by the pattern; null for null or blank text. */
    public static Date stringToDate(String text, String pattern) {
        return TcDateUtils.stringToDate(text, pattern);
    }

    /** The date as text by the pattern; null for null. */
    public static String formatString(Date date, String pattern) {
        return date == null ? null : new SimpleDateFormat(pattern).format(date);
    }

    /** The date without its time; null for null. */
    public static Date truncateDate(Date date) {
        return TcDateUtils.truncateDate(date);
    }
}
