/* Stand-in for the database's PL/SQL package ECDP_DATE_TIME. */
package plsql;

import java.sql.Timestamp;

public class EcDpDateTime {
    /** The current date and time of the database, to the second. */
    public static Timestamp getCurrentSysdate() {
        return new Timestamp(System.currentTimeMillis() / 1000 * 1000);
    }
}
