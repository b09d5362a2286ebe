/* Stand-in for the EC framework's date helpers; dates are ISO text yyyy-MM-ddTHH:mm:ss. */
package com.ec.eccore.util.date;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class DateHelper {
    private static final String ISO = "yyyy-MM-dd'T'HH:mm:ss";

    public static String toIsoDate(java.util.Date date) {
        return date == null ? null : new SimpleDateFormat(ISO).format(date);
    }

    public static java.sql.Date toDate(String iso) throws ParseException {
        String pattern = iso.length() > 10 ? ISO : "yyyy-MM-dd";
        return new java.sql.Date(new SimpleDateFormat(pattern).parse(iso.replace(' ', 'T')).getTime());
    }

    public static Calendar toCalendar(String iso) throws ParseException {
        Calendar cal = getCalendarInstance();
        cal.setTime(toDate(iso));
        return cal;
    }

    public static Calendar getCalendarInstance() {
        return Calendar.getInstance();
    }

    public static String getNow() {
        return toIsoDate(new java.util.Date());
    }

    /** The system date (the database's sysdate). */
    public static String getCurrentSysdate() {
        return getNow();
    }

    public static String getToday() {
        return dayOffset(Calendar.getInstance(), 0);
    }

    public static String getYesterday() {
        return dayOffset(Calendar.getInstance(), -1);
    }

    public static String getTomorrow(String iso) throws ParseException {
        return dayOffset(toCalendar(iso), 1);
    }

    public static String getFirstOfMonth(String iso) throws ParseException {
        Calendar cal = toCalendar(iso);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return dayOffset(cal, 0);
    }

    public static String getLastOfMonth(String iso) throws ParseException {
        Calendar cal = toCalendar(iso);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        return dayOffset(cal, 0);
    }

    public static String getLastOfPreviousMonth(String iso) throws ParseException {
        Calendar cal = toCalendar(iso);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return dayOffset(cal, -1);
    }

    private static String dayOffset(Calendar cal, int days) {
        cal.add(Calendar.DAY_OF_MONTH, days);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return toIsoDate(cal.getTime());
    }
}
