/* Stand-in for Oracle's built-in SQL functions that H2 lacks. */
package plsql;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class Oracle {
    /** Months from d2 to d1: whole months, plus the rest of the days over 31. */
    public static BigDecimal monthsBetween(Timestamp d1, Timestamp d2) {
        if (d1 == null || d2 == null) {
            return null;
        }
        LocalDateTime a = d1.toLocalDateTime();
        LocalDateTime b = d2.toLocalDateTime();
        long months = (a.getYear() - b.getYear()) * 12L + a.getMonthValue() - b.getMonthValue();
        boolean lastDays = a.getDayOfMonth() == a.toLocalDate().lengthOfMonth()
                && b.getDayOfMonth() == b.toLocalDate().lengthOfMonth();
        if (a.getDayOfMonth() == b.getDayOfMonth() || lastDays) {
            return BigDecimal.valueOf(months);
        }
        double seconds = ChronoUnit.SECONDS.between(b.withYear(a.getYear()).withMonth(a.getMonthValue())
                .withDayOfMonth(1).plusDays(b.getDayOfMonth() - 1), a);
        // A one-day rest gives 0.03225806451612903 here; Oracle carries 1/31 to about 38 digits.
        return BigDecimal.valueOf(months + seconds / (31 * 86400.0));
    }

    public static BigDecimal toNumber(String value) {
        return value == null || value.trim().length() == 0 ? null : new BigDecimal(value.trim());
    }

    /** A BLOB of no bytes (the locator that a NULL column lacks). */
    public static byte[] emptyBlob() {
        return new byte[0];
    }
}
