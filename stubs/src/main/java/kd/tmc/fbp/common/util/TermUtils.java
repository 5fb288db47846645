/*
 * Stand-in for the shared treasury library's term utilities. A term is like "6m", "1y", "2w", "0d" or
 * "1y2m3d": years, months, weeks and days, each at most once and in that order, case-insensitive.
 */
package kd.tmc.fbp.common.util;

import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class TermUtils {
    private static final Pattern TERM = Pattern.compile("(?:(\\d+)y)?(?:(\\d+)m)?(?:(\\d+)w)?(?:(\\d+)d)?", Pattern.CASE_INSENSITIVE);
    private static final int[] UNITS = {Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH, Calendar.DAY_OF_MONTH};
    private static final int[] FACTORS = {1, 1, 7, 1};

    /** Whether the term is well formed; if not, tells the user so. Null or empty is not well formed. */
    public static boolean isRightFormat(IDataModel model, IFormView view, String term) {
        if (parse(term) != null) {
            return true;
        }
        if (view != null) {
            view.showTipNotification("期限格式不正确，请输入如 1y、6m、2w、3d 或 1y2m3d 的期限。");
        }
        return false;
    }

    /** Base plus the term (years, then months, weeks, days); an empty term gives the base. */
    public static Date getDateByBaseDate4ymd(String term, Date base) {
        return plus(term, base, 1);
    }

    public static Date getNextDateByBaseDate4ymd(String term, Date base) {
        return plus(term, base, 1);
    }

    /** Base minus the term (years, then months, weeks, days). */
    public static Date getLastDateByBaseDate4ymd(String term, Date base) {
        return plus(term, base, -1);
    }

    /** Base plus the term; a null or empty term gives the base. */
    public static Date getDateByTerm(String term, Date base) {
        return plus(term, base, 1);
    }

    /** The term's amounts of years, months, weeks and days, or null if it is not a term. */
    private static int[] parse(String term) {
        Matcher m = term == null ? null : TERM.matcher(term.trim());
        if (m == null || term.trim().isEmpty() || !m.matches()) {
            return null;
        }
        int[] amounts = new int[4];
        for (int i = 0; i < 4; i++) {
            amounts[i] = m.group(i + 1) == null ? 0 : Integer.parseInt(m.group(i + 1));
        }
        return amounts;
    }

    /** A leading "-" (as TcDateUtils.getDiffYMD writes for a past date) counts the term backwards. */
    private static Date plus(String term, Date base, int sign) {
        String t = term == null ? "" : term.trim();
        if (base == null || t.isEmpty()) {
            return base;
        }
        if (t.startsWith("-")) {
            sign = -sign;
            t = t.substring(1);
        }
        int[] amounts = parse(t);
        if (amounts == null) {
            throw new IllegalArgumentException("not a term: " + term);
        }
        Calendar c = Calendar.getInstance();
        c.setTime(base);
        for (int i = 0; i < 4; i++) {
            c.add(UNITS[i], sign * FACTORS[i] * amounts[i]);
        }
        return c.getTime();
    }
}
