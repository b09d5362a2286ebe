/*
 * Stand-in for the Oracle JDBC driver's side of the connection: wraps H2's connection, statements and result
 * sets so that SQL is translated (OracleSql), result sets answer unwrap(OracleResultSet.class), and CLOB/BLOB
 * columns come back as the oracle.sql stand-ins, whose writes are saved to the row that the query selected.
 */
package com.ec.eccore.util.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.sql.Statement;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.jdbc.OracleResultSet;
import oracle.sql.BLOB;
import oracle.sql.CLOB;

public class OracleJdbc {
    private static final Pattern DML = Pattern.compile("(?i)\\s*(insert|update|delete)\\b");
    private static final Pattern FOR_UPDATE = Pattern.compile(
            "(?is)\\s*select\\s+(.+?)\\s+from\\s+([\\w.]+)\\s+(?:\\w+\\s+)?where\\s+(.+?)\\s+for\\s+update\\s*");

    public static Connection wrap(Connection raw) {
        return (Connection) proxy(raw, Connection.class, new Handler(raw, null, null));
    }

    private static Object proxy(Object target, Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(OracleJdbc.class.getClassLoader(), new Class[] { type }, handler);
    }

    /** Writes a new LOB value back to the row that a "SELECT col FROM table WHERE ... FOR UPDATE" selected. */
    static void writeBack(Connection raw, String sql, Map<Integer, Object> params, String column, Object value)
            throws SQLException {
        // A LOB write fails here unless its query is a single-table SELECT with a WHERE clause and
        // FOR UPDATE. The UPDATE reuses that WHERE, so it rewrites every row that matches, rather
        // than only the one row whose locator the Oracle driver would write through.
        Matcher m = FOR_UPDATE.matcher(sql);
        if (!m.matches()) {
            throw new SQLException("LOB is not selected FOR UPDATE: " + sql);
        }
        try (PreparedStatement ps = raw.prepareStatement("UPDATE " + m.group(2) + " SET " + column + " = ? WHERE "
                + m.group(3))) {
            ps.setObject(1, value);
            for (Map.Entry<Integer, Object> p : params.entrySet()) {
                ps.setObject(p.getKey() + 1, p.getValue());
            }
            ps.executeUpdate();
        }
    }

    private static class Handler implements InvocationHandler {
        private final Object target;
        private final Connection raw;
        private final String sql;
        private final Map<Integer, Object> params = new TreeMap<Integer, Object>();

        Handler(Object target, Connection raw, String sql) {
            this.target = target;
            this.raw = raw == null ? (Connection) target : raw;
            this.sql = sql;
        }

        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String name = method.getName();
            if (method.isDefault()) {
                return InvocationHandler.invokeDefault(proxy, method, args);
            }
            if (args != null && args.length > 0 && args[0] instanceof String
                    && (name.startsWith("prepare") || name.startsWith("execute") || name.equals("addBatch")
                            || name.equals("nativeSQL"))) {
                args[0] = OracleSql.translate((String) args[0]);
            }
            if (name.equals("unwrap") && ((Class<?>) args[0]).isInstance(proxy)) {
                return proxy;
            }
            if (name.startsWith("set") && args != null && args.length >= 2 && args[0] instanceof Integer) {
                params.put((Integer) args[0], args[1]);
            }
            if (target instanceof ResultSet && args != null && args.length == 1
                    && (name.equalsIgnoreCase("getClob") || name.equalsIgnoreCase("getBlob"))) {
                return lob(name.toUpperCase().endsWith("CLOB"), args[0]);
            }
            if (name.equals("executeQuery") && args == null && sql != null && DML.matcher(sql).lookingAt()) {
                // the Oracle driver runs an INSERT or UPDATE given to executeQuery and returns an empty result set;
                // H2 refuses it (CalsepMPM.java:404, :491)
                try {
                    ((PreparedStatement) target).executeUpdate();
                } catch (SQLException e) {
                    throw oracleError(e);
                }
                return new org.h2.tools.SimpleResultSet();
            }
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException e) {
                throw oracleError(e.getCause());
            }
            if (target instanceof ResultSet && name.equals("getString") && result != null && args.length == 1) {
                // Oracle gives a NUMBER's text without exponent (H2's DECFLOAT gives 4E+1 for 40)
                Object value = args[0] instanceof Integer ? ((ResultSet) target).getObject((Integer) args[0])
                        : ((ResultSet) target).getObject((String) args[0]);
                if (value instanceof java.math.BigDecimal) {
                    result = ((java.math.BigDecimal) value).toPlainString();
                }
            }
            String text = args != null && args.length > 0 && args[0] instanceof String ? (String) args[0] : sql;
            if (result instanceof CallableStatement) {
                return proxy(result, CallableStatement.class, new Handler(result, raw, text));
            } else if (result instanceof PreparedStatement) {
                return proxy(result, PreparedStatement.class, new Handler(result, raw, text));
            } else if (result instanceof Statement) {
                return proxy(result, Statement.class, new Handler(result, raw, null));
            } else if (result instanceof ResultSet) {
                Handler handler = new Handler(result, raw, name.equals("executeQuery") && sql == null ? text : sql);
                handler.params.putAll(params);
                return proxy(result, OracleResultSet.class, handler);
            }
            return result;
        }

        /**
         * The whole LOB content is copied into memory when getClob or getBlob is called, whereas
         * the Oracle driver returns a locator that reads from the server as needed.
         */
        private Object lob(boolean character, Object column) throws SQLException {
            ResultSet rs = (ResultSet) target;
            Object value = column instanceof Integer ? rs.getObject((Integer) column) : rs.getObject((String) column);
            if (value == null) {
                return null;
            }
            String columnName = column instanceof Integer ? rs.getMetaData().getColumnName((Integer) column)
                    : (String) column;
            String query = sql;
            Map<Integer, Object> bound = new TreeMap<Integer, Object>(params);
            if (character) {
                String text = value instanceof java.sql.Clob ? ((java.sql.Clob) value).getSubString(1,
                        (int) ((java.sql.Clob) value).length()) : value.toString();
                return new CLOB(text, newText -> writeBack(raw, query, bound, columnName, newText));
            }
            byte[] bytes = value instanceof java.sql.Blob ? ((java.sql.Blob) value).getBytes(1,
                    (int) ((java.sql.Blob) value).length()) : (byte[]) value;
            return new BLOB(bytes, newBytes -> writeBack(raw, query, bound, columnName, newBytes));
        }
    }

    /**
     * The Oracle driver reports a unique-key violation (ORA-00001) with vendor code 1, H2 with 23505; callers test
     * the code (CalsepMPM.java:412).
     */
    static Throwable oracleError(Throwable e) {
        // Only H2's unique-key code 23505 is mapped; every other H2 error keeps H2's vendor code,
        // whereas the Oracle driver reports the ORA number.
        if (e instanceof SQLIntegrityConstraintViolationException && ((SQLException) e).getErrorCode() == 23505) {
            return new SQLIntegrityConstraintViolationException(e.getMessage(), ((SQLException) e).getSQLState(), 1, e);
        }
        return e;
    }

    /** Saves a LOB's new content. */
    public interface LobWriter<T> {
        void write(T value) throws SQLException;
    }
}
