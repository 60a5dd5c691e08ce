// Stand-in for the treasury common module's date helper.
package kd.tmc.fbp.common.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class DateUtils {

    /** Today, without time. */
    public static Date getCurrentDate() {
        return Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /** Calendar days from start to end, both ends counted. */
    public static int getDiffDays(Date start, Date end) {
        return (int) ChronoUnit.DAYS.between(day(start), day(end)) + 1;
    }

    private static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
