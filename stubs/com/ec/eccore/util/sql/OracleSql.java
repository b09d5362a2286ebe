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
        // ec_production_day_version.offset(...): OFFSET is an H2 keyword (ValidateAllocationAction:646)
        { "(?i)\\b(ec_production_day_version)\\.offset\\s*\\(", "$1.EC_OFFSET(" },
        // two-argument TRUNC of a date
        { "(?i)\\bTRUNC\\s*\\(([^()]*(?:\\([^()]*\\))?[^()]*),\\s*'(MONTH|MM)'\\s*\\)", "DATE_TRUNC('MONTH', $1)" },
        { "(?i)\\bTRUNC\\s*\\(([^()]*(?:\\([^()]*\\))?[^()]*),\\s*'(DD|DDD)'\\s*\\)", "DATE_TRUNC('DAY', $1)" },
        // Oracle divides integers exactly: 1 / (24 * 60 * 60) is a second
        { "\\b1\\s*/\\s*\\(\\s*24\\b", "1.0 / (24" },
        // (1/86400), a second (ValidateAllocationAction:163-205, :517)
        { "\\b1\\s*/\\s*86400\\b", "1.0/86400" },
        // FROM t1 a, t2 b WHERE a.c1(+)=b.c2 AND ...: a left join (PerformanceCurveGraphModel:164, :278)
        { "(?i)\\bfrom\\s+(\\w+)\\s+(\\w+)\\s*,\\s*(\\w+)\\s+(\\w+)\\s+where\\s+"
                + "\\2\\.(\\w+)\\(\\+\\)\\s*=\\s*\\4\\.(\\w+)\\s+and\\b",
                "from $3 $4 left join $1 $2 on $2.$5=$4.$6 where" },
        // FROM t1 a, t2 b, t3 c WHERE b.x=c.y AND a.c1(+)=b.c2 AND ...: (PerformanceCurveGraphModel:651)
        { "(?i)\\bfrom\\s+(\\w+)\\s+(\\w+)\\s*,\\s*(\\w+)\\s+(\\w+)\\s*,\\s*(\\w+)\\s+(\\w+)\\s+where\\s+"
                + "(\\4\\.\\w+\\s*=\\s*\\6\\.\\w+)\\s+and\\s+\\2\\.(\\w+)\\(\\+\\)\\s*=\\s*\\4\\.(\\w+)\\s+and\\b",
                "from $3 $4 left join $1 $2 on $2.$8=$4.$9, $5 $6 where $7 and" },
        // date + ? with an untyped number bind, a number of days (TrendTestResultGraphModel:1006)
        { "(?i)(\\bnvl\\s*\\(\\s*to_date\\s*\\([^()]*\\)\\s*,\\s*to_date\\s*\\([^()]*\\)\\s*\\)\\s*\\+)\\s*\\?",
                "$1 CAST(? AS NUMBER)" },
        // (...) a, t b WHERE a.x = b.y (+) AND b.d(+) = ... AND NVL(b.e(+), ...) > ...: a left join whose conditions
        // are all on b (EcDsPVT.getWellQualityStreams, EcDsPVT.java:893-895)
        { "(?is)\\)\\s*(\\w+)\\s*,\\s*(\\w+)\\s+(\\w+)\\s+where\\s+\\1\\.(\\w+)\\s*=\\s*\\3\\.(\\w+)\\s*\\(\\+\\)\\s+and\\s+"
                + "\\3\\.(\\w+)\\s*\\(\\+\\)\\s*=\\s*(.+?)\\s+and\\s+nvl\\s*\\(\\s*\\3\\.(\\w+)\\s*\\(\\+\\)\\s*,",
                ") $1 left join $2 $3 on $1.$4 = $3.$5 and $3.$6 = $7 and nvl($3.$8," },
        // SELECT COUNT(*) AS n FROM ... ORDER BY col: Oracle ignores the ORDER BY of a one-row aggregate, H2 rejects
        // it when rows differ in col (TrendTestResultGraphModel:596)
        { "(?is)^(\\s*select\\s+count\\s*\\(\\s*\\*\\s*\\)\\s+as\\s+\\w+\\s+from\\s+(?:(?!\\border\\s+by\\b).)*?)"
                + "\\s+order\\s+by\\s+[\\w.]+(?:\\s+(?:asc|desc))?\\s*$", "$1" },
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
