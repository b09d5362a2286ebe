/* Stand-in for the EC framework's parser of ISO dates in documents. */
package com.ec.eccore.util.xml;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class XMLDateFormatter {
    public static Date xmlFormatToDate(String value) {
        if (value == null || value.length() == 0) {
            return null;
        }
        String pattern = value.length() > 10 ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
        try {
            return new SimpleDateFormat(pattern).parse(value.replace(' ', 'T'));
        } catch (ParseException e) {
            return null;
        }
    }
}
