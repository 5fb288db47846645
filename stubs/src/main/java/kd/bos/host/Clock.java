/* Part of the stand-in host: today's date, which a scenario may fix with "today". */
package kd.bos.host;

import java.util.Calendar;
import java.util.Date;

public final class Clock {
    private static Date today;

    private Clock() {
    }

    public static void set(Date date) {
        today = date;
    }

    /** Today, without time. */
    public static Date today() {
        if (today != null) {
            return new Date(today.getTime());
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }
}
