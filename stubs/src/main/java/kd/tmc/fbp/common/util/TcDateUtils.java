/* Stand-in for the shared treasury library's date utilities: day, month and term arithmetic. */
package kd.tmc.fbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.host.Clock;

public class TcDateUtils {

    /** Today, without time. */
    public static Date getCurrentDate() {
        return Clock.today();
    }

    public static Date getNextDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, n);
    }

    public static Date getLastDay(Date date, int n) {
        return add(date, Calendar.DAY_OF_MONTH, -n);
    }

    public static Date getNextMonth(Date date, int n) {
        return add(date, Calendar.MONTH, n);
    }

    private static Date add(Date date, int field, int n) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(field, n);
        return c.getTime();
    }

    /** Days from a to b by calendar dates, time ignored; 0 if either is null. */
    public static int getDiffDays(Date a, Date b) {
        if (a == null || b == null) {
            return 0;
        }
        return (int) Math.round((truncateDate(b).getTime() - truncateDate(a).getTime()) / 86400000.0);
    }

    /** Whole months from a to b: the largest n with a + n months not past b (negative when b is before a). */
    public static int getDiffMonth(Date a, Date b) {
        if (a == null || b == null) {
            return 0;
        }
        Date from = truncateDate(a);
        Date to = truncateDate(b);
        Calendar ca = Calendar.getInstance();
        ca.setTime(from);
        Calendar cb = Calendar.getInstance();
        cb.setTime(to);
        int n = (cb.get(Calendar.YEAR) - ca.get(Calendar.YEAR)) * 12 + cb.get(Calendar.MONTH) - ca.get(Calendar.MONTH);
        if (n > 0 && getNextMonth(from, n).after(to)) {
            n--;
        } else if (n < 0 && getNextMonth(from, n).before(to)) {
            n++;
        }
        return n;
    }

    /**
     * The term from one date to another, like "1y2m3d" (zero parts omitted, "0d" when equal), so that
     * TermUtils.getDateByBaseDate4ymd(term, from) is to. When to is before from the term is negative,
     * e.g. "-1m3d", each part counted backwards. Null if either date is null.
     */
    public static String getDiffYMD(Date from, Date to) {
        if (from == null || to == null) {
            return null;
        }
        Date a = truncateDate(from);
        Date b = truncateDate(to);
        int sign = b.before(a) ? -1 : 1;
        int months = getDiffMonth(a, b);
        // a term adds years before months, which may differ from adding months alone near Feb 29
        while (sign * plusYm(a, months + sign).compareTo(b) <= 0) {
            months += sign;
        }
        while (months != 0 && sign * plusYm(a, months).compareTo(b) > 0) {
            months -= sign;
        }
        Date mid = plusYm(a, months);
        int days = getDiffDays(mid, b);
        int y = Math.abs(months) / 12;
        int m = Math.abs(months) % 12;
        int d = Math.abs(days);
        StringBuilder s = new StringBuilder(sign < 0 ? "-" : "");
        if (y > 0) {
            s.append(y).append('y');
        }
        if (m > 0) {
            s.append(m).append('m');
        }
        if (d > 0 || (y == 0 && m == 0)) {
            s.append(d).append('d');
        }
        return s.toString();
    }

    private static Date plusYm(Date date, int months) {
        int sign = months < 0 ? -1 : 1;
        return getNextMonth(add(date, Calendar.YEAR, sign * (Math.abs(months) / 12)), sign * (Math.abs(months) % 12));
    }

    public static boolean isSameDay(Date a, Date b) {
        return a != null && b != null && truncateDate(a).equals(truncateDate(b));
    }

    /** The date without its time; null for null. */
    public static Date truncateDate(Date date) {
        return getDataFormat(date, true);
    }

    /** Parses the text by the pattern; null for null or blank text. */
    public static Date stringToDate(String text, String pattern) {
        if (text == null || text.trim().isEmpty()) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setLenient(false);
        try {
            return f.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date of pattern " + pattern + ": " + text, e);
        }
    }

    /** The start (00:00:00.000) or the end (23:59:59.999) of the date's day; null for null. */
    public static Date getDataFormat(Date date, boolean start) {
        if (date == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, start ? 0 : 23);
        c.set(Calendar.MINUTE, start ? 0 : 59);
        c.set(Calendar.SECOND, start ? 0 : 59);
        c.set(Calendar.MILLISECOND, start ? 0 : 999);
        return c.getTime();
    }
}
