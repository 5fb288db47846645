/*
 * Stand-in for the shared treasury library's working-day calendars. A calendar record lists its
 * non-working dates under "holidays" and the weekend dates that are working under "workdays" (dates
 * or "yyyy-MM-dd" texts); other weekend days are non-working. With several calendars a day works
 * only if it works in each; none means weekends only.
 */
package kd.tmc.fbp.common.helper.wc;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Values;
import kd.tmc.fbp.common.util.TcDateUtils;

public class WorkdayCalDispatchHelper {

    public static boolean isWorkDay(DynamicObjectCollection calendars, Date date) {
        return date != null && isWorkDay(days(calendars), TcDateUtils.truncateDate(date));
    }

    /**
     * The n-th working day after base (n = 0: base if it works, else the next working day; n < 0:
     * the n-th working day before base), without time; null for a null base.
     */
    public static Date getNextWorkDate(DynamicObjectCollection calendars, Date base, int n) {
        if (base == null) {
            return null;
        }
        List<Set<Long>[]> days = days(calendars);
        Date d = TcDateUtils.truncateDate(base);
        if (n == 0) {
            while (!isWorkDay(days, d)) {
                d = TcDateUtils.getNextDay(d, 1);
            }
            return d;
        }
        int step = n > 0 ? 1 : -1;
        for (int left = Math.abs(n); left > 0; ) {
            d = TcDateUtils.getNextDay(d, step);
            if (isWorkDay(days, d)) {
                left--;
            }
        }
        return d;
    }

    private static boolean isWorkDay(List<Set<Long>[]> days, Date day) {
        Calendar c = Calendar.getInstance();
        c.setTime(day);
        int dow = c.get(Calendar.DAY_OF_WEEK);
        boolean weekend = dow == Calendar.SATURDAY || dow == Calendar.SUNDAY;
        if (days.isEmpty()) {
            return !weekend;
        }
        for (Set<Long>[] one : days) {
            if (one[0].contains(day.getTime()) || weekend && !one[1].contains(day.getTime())) {
                return false;
            }
        }
        return true;
    }

    /** Per calendar its holidays and its working weekend days, as the times of those days. */
    @SuppressWarnings("unchecked")
    private static List<Set<Long>[]> days(DynamicObjectCollection calendars) {
        List<Set<Long>[]> days = new ArrayList<>();
        for (DynamicObject cal : calendars == null ? new DynamicObjectCollection() : calendars) {
            if (cal != null && cal.containsProperty("fbasedataid")) {
                cal = cal.getDynamicObject("fbasedataid");
            }
            if (cal != null) {
                days.add(new Set[] {dates(cal.get("holidays")), dates(cal.get("workdays"))});
            }
        }
        return days;
    }

    private static Set<Long> dates(Object list) {
        Set<Long> set = new HashSet<>();
        if (list instanceof Collection) {
            for (Object o : (Collection<?>) list) {
                Date d = TcDateUtils.truncateDate(Values.toDate(o));
                if (d != null) {
                    set.add(d.getTime());
                }
            }
        }
        return set;
    }
}
