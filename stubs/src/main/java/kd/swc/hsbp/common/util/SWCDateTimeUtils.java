// Stand-in for the maker's date helpers: formatting, strict parsing and whole-day arithmetic.
package kd.swc.hsbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class SWCDateTimeUtils {

    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private static final String DATE = "yyyy-MM-dd";

    public static String format(Date d) {
        return format(d, DATE_TIME);
    }

    public static String format(Date d, String pattern) {
        return d == null ? null : new SimpleDateFormat(pattern).format(d);
    }

    public static String format(Date d, String pattern, TimeZone tz) {
        if (d == null) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setTimeZone(tz);
        return sdf.format(d);
    }

    public static String formatDate(Date d) {
        return format(d, DATE);
    }

    public static Date parseDate(String s) throws ParseException {
        if (s == null || s.isEmpty()) {
            return null;
        }
        return parseDate(s, s.trim().length() > DATE.length() ? DATE_TIME : DATE);
    }

    public static Date parseDate(String s, String pattern) throws ParseException {
        if (s == null || s.isEmpty()) {
            return null;
        }
        SimpleDateFormat sdf = new SimpleDateFormat(pattern);
        sdf.setLenient(false);
        return sdf.parse(s.trim());
    }

    public static Date addDay(Date d, long days) {
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.add(Calendar.DAY_OF_MONTH, (int) days);
        return c.getTime();
    }

    public static Date getBeforeDay(Date d) {
        return addDay(d, -1L);
    }

    public static Date truncateDate(Date d) {
        if (d == null) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTime();
    }

    public static boolean dayBefore(Date a, Date b) {
        return truncateDate(a).before(truncateDate(b));
    }

    public static boolean dayAfter(Date a, Date b) {
        return truncateDate(a).after(truncateDate(b));
    }

    public static boolean dayEqualsWithoutTime(Date a, Date b) {
        if (a == null || b == null) {
            return a == b;
        }
        return truncateDate(a).equals(truncateDate(b));
    }
}
