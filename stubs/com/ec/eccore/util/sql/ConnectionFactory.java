/*
 * Stand-in for the EC framework's connection factory: instead of the application server's Oracle data source it
 * hands out connections to an embedded H2 database in Oracle mode (setting ec.db.url, default one in-memory
 * database shared within the JVM). On first use it creates the schema from /db/schema.sql (main resources) and
 * registers the PL/SQL stand-ins from /db/functions.sql (stubs). The connections translate
 * the Oracle SQL that the code uses (OracleSql) and hand out the Oracle LOB stand-ins (OracleJdbc).
 */
package com.ec.eccore.util.sql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class ConnectionFactory {
    private static final Logger log = Logger.getLogger(ConnectionFactory.class);
    public static final String DEFAULT_URL = "jdbc:h2:mem:ec;MODE=Oracle;DB_CLOSE_DELAY=-1;NON_KEYWORDS=KEY,OFFSET,VALUE";
    private static final java.util.Set<String> initialised = new java.util.HashSet<String>();

    public static synchronized Connection getConnection() throws NamingException, SQLException {
        String url = System.getProperty("ec.db.url", DEFAULT_URL);
        Connection raw = DriverManager.getConnection(url, "sa", "");
        raw.setAutoCommit(true);
        if (initialised.add(url)) {
            runScript(raw, "/db/schema.sql");
            runScript(raw, "/db/functions.sql");
        }
        return OracleJdbc.wrap(raw);
    }

    /** Runs the statements of a classpath or file SQL script, separated by lines that end in ';'. */
    public static void runScript(Connection conn, String resource) throws SQLException {
        String text;
        try (InputStream in = ConnectionFactory.class.getResourceAsStream(resource)) {
            if (in == null) {
                return;
            }
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new SQLException("Cannot read " + resource, e);
        }
        runSql(conn, text);
    }

    public static void runSql(Connection conn, String text) throws SQLException {
        StringBuilder sql = new StringBuilder();
        try (Statement stmt = conn.createStatement()) {
            for (String line : text.split("\r?\n")) {
                if (line.trim().startsWith("--")) {
                    continue;
                }
                sql.append(line).append('\n');
                if (line.trim().endsWith(";")) {
                    String one = sql.toString().trim();
                    stmt.execute(one.substring(0, one.length() - 1));
                    sql.setLength(0);
                }
            }
            if (sql.toString().trim().length() > 0) {
                stmt.execute(sql.toString());
            }
        }
    }

    public static void cleanUp(Connection conn, Statement stmt, ResultSet rs) {
        cleanUp(stmt, rs);
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            log.warn("Cannot close connection", e);
        }
    }

    public static void cleanUp(Statement stmt, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
            if (stmt != null) {
                stmt.close();
            }
        } catch (SQLException e) {
            log.warn("Cannot close statement", e);
        }
    }

    public static void cleanUp(Connection conn) {
        cleanUp(conn, null, null);
    }
}
