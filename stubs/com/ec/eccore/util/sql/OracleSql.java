/*
 * Stand-in for the Oracle SQL dialect: rewrites, for H2 in Oracle mode, the Oracle forms that the code's SQL uses
 * and H2 lacks. Each rule names the form it serves; it is applied to every statement the connections prepare.
 */
package com.ec.eccore.util.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OracleSql {
    private static final String[][] RULES = {
        // package members called without parentheses
        { "(?i)\\b(ecdp_date_time\\.getCurrentSysdate)\\b(?!\\s*\\()", "$1()" },
        { "(?i)\\b(ecdp_stream_formula)\\.zero\\b(?!\\s*\\()", "$1.EC_ZERO()" },
        // functions whose names H2 reserves
        { "(?i)\\b(ecdp_language)\\.translate\\s*\\(", "$1.EC_TRANSLATE(" },
        // two-argument TRUNC of a date
        { "(?i)\\bTRUNC\\s*\\(([^()]*(?:\\([^()]*\\))?[^()]*),\\s*'(MONTH|MM)'\\s*\\)", "DATE_TRUNC('MONTH', $1)" },
        { "(?i)\\bTRUNC\\s*\\(([^()]*(?:\\([^()]*\\))?[^()]*),\\s*'(DD|DDD)'\\s*\\)", "DATE_TRUNC('DAY', $1)" },
        // Oracle divides integers exactly: 1 / (24 * 60 * 60) is a second
        { "\\b1\\s*/\\s*\\(\\s*24\\b", "1.0 / (24" },
        // table(pkg.fn(...)): H2 selects from a table function directly
        { "(?i)\\btable\\s*\\(\\s*([\\w.]+\\s*\\([^()]*\\))\\s*\\)", "$1" },
    };
    private static final Pattern[] PATTERNS = new Pattern[RULES.length];

    static {
        for (int i = 0; i < RULES.length; i++) {
            PATTERNS[i] = Pattern.compile(RULES[i][0]);
        }
    }

    public static String translate(String sql) {
        String result = sql;
        for (int i = 0; i < RULES.length; i++) {
            Matcher m = PATTERNS[i].matcher(result);
            result = m.replaceAll(RULES[i][1]);
        }
        return result;
    }
}
