/* Stand-in for the EC framework's DAO date helpers: database date text to ISO text. */
package com.ec.eccommon.dao.model.ejb;

import java.text.ParseException;

public class DAOHelper {
    /** "yyyy-mm-dd hh:mm:ss[.f]" or "yyyy-mm-dd" as returned by getString of a DATE, to yyyy-MM-ddTHH:mm:ss. */
    public static String parseToIsoDate(String value) throws ParseException {
        if (value == null || value.length() < 10) {
            throw new ParseException("Not a date: " + value, 0);
        }
        String time = value.length() >= 19 ? value.substring(11, 19) : "00:00:00";
        return value.substring(0, 10) + "T" + time;
    }

    public static String parseToIsoDate(java.sql.Date date, java.sql.Time time) throws ParseException {
        return parseToIsoDate(date + " " + (time == null ? "00:00:00" : time.toString()));
    }
}
