/* Stand-in for the database's PL/SQL package ECDP_CURVE. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class EcDpCurve {
    /**
     * y of a curve at x, from its CURVE row (FORMULA_TYPE, C0..C3): LINEAR c0+c1x, POLYNOM_2 c0+c1x+c2x^2,
     * POLYNOM_3 c0+c1x+c2x^2+c3x^3, INV_POLYNOM_2 the smallest y >= 0 with x = c0+c1y+c2y^2, CURVE_POINT the
     * straight line through its two CURVE_POINT rows nearest x (extended beyond the first and last). Null when the
     * curve, its formula or a solution is missing.
     */
    public static Double getYfromXGraph(Connection conn, int curveId, double x) throws SQLException {
        String formula;
        double c0, c1, c2, c3;
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT FORMULA_TYPE, C0, C1, C2, C3 FROM CURVE WHERE CURVE_ID = ?")) {
            ps.setInt(1, curveId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next() || rs.getString(1) == null) {
                    return null;
                }
                formula = rs.getString(1).toUpperCase();
                c0 = rs.getDouble(2);
                c1 = rs.getDouble(3);
                c2 = rs.getDouble(4);
                c3 = rs.getDouble(5);
            }
        }
        if (formula.equals("LINEAR")) {
            return c0 + c1 * x;
        } else if (formula.equals("POLYNOM_2")) {
            return c0 + c1 * x + c2 * x * x;
        } else if (formula.equals("POLYNOM_3")) {
            return c0 + c1 * x + c2 * x * x + c3 * x * x * x;
        } else if (formula.equals("INV_POLYNOM_2")) {
            return invPolynom2(x, c0, c1, c2);
        } else if (formula.equals("CURVE_POINT")) {
            return interpolate(conn, curveId, x);
        }
        return null;
    }

    private static Double invPolynom2(double x, double c0, double c1, double c2) {
        if (c2 == 0) {
            return c1 == 0 ? null : (x - c0) / c1;
        }
        double disc = c1 * c1 - 4 * c2 * (c0 - x);
        if (disc < 0) {
            return null;
        }
        double r1 = (-c1 - Math.sqrt(disc)) / (2 * c2);
        double r2 = (-c1 + Math.sqrt(disc)) / (2 * c2);
        double lo = Math.min(r1, r2);
        double hi = Math.max(r1, r2);
        return lo >= 0 ? lo : hi >= 0 ? hi : null;
    }

    private static Double interpolate(Connection conn, int curveId, double x) throws SQLException {
        List<double[]> points = new ArrayList<double[]>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT X_VALUE, Y_VALUE FROM CURVE_POINT WHERE CURVE_ID = ? ORDER BY X_VALUE")) {
            ps.setInt(1, curveId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    points.add(new double[] { rs.getDouble(1), rs.getDouble(2) });
                }
            }
        }
        if (points.isEmpty()) {
            return null;
        } else if (points.size() == 1) {
            return points.get(0)[1];
        }
        int i = 1;
        while (i < points.size() - 1 && points.get(i)[0] < x) {
            i++;
        }
        double[] a = points.get(i - 1);
        double[] b = points.get(i);
        return b[0] == a[0] ? b[1] : a[1] + (b[1] - a[1]) * (x - a[0]) / (b[0] - a[0]);
    }

    /**
     * The previous version of a performance curve: of the PERFORMANCE_CURVE rows of the same CURVE_OBJECT_ID and
     * CURVE_PARAMETER_CODE with an earlier DAYTIME and a CURVE of the phase, the latest; null if none.
     */
    public static Integer getPreviousPerfCurve(Connection conn, int perfCurveId, String phase) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("SELECT p.PERF_CURVE_ID FROM PERFORMANCE_CURVE p,"
                + " PERFORMANCE_CURVE c WHERE c.PERF_CURVE_ID = ? AND p.CURVE_OBJECT_ID = c.CURVE_OBJECT_ID"
                + " AND p.CURVE_PARAMETER_CODE = c.CURVE_PARAMETER_CODE AND p.DAYTIME < c.DAYTIME"
                + " AND EXISTS (SELECT 1 FROM CURVE k WHERE k.PERF_CURVE_ID = p.PERF_CURVE_ID AND k.PHASE = ?)"
                + " ORDER BY p.DAYTIME DESC")) {
            ps.setInt(1, perfCurveId);
            ps.setString(2, phase);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getInt(1) : null;
            }
        }
    }
}
