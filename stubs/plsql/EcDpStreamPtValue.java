/* Stand-in for the database's PL/SQL package ECDP_STREAM_PT_VALUE. */
package plsql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class EcDpStreamPtValue {
    /**
     * A conversion factor (BO, BG, BW or RS) of a stream at a pressure and temperature, interpolated in its PVT
     * table (STRM_PT_CONVERSION rows of the latest DAYTIME at or before the date): linearly in pressure along each
     * temperature of the table, then linearly between the two temperatures around the one asked for; outside the
     * table the nearest values are used. Null when the stream has no table.
     */
    public static Double findInvertedFactorFromPT(Connection conn, String streamId, Timestamp daytime,
            Double pressure, Double temperature, String factor) throws SQLException {
        if (factor == null || !factor.toUpperCase().matches("BO|BG|BW|RS")) {
            throw new SQLException("Unknown PVT factor " + factor);
        }
        Map<Double, List<double[]>> byTemp = new TreeMap<Double, List<double[]>>();
        try (PreparedStatement ps = conn.prepareStatement("SELECT TEMP, PRESS, " + factor
                + " FROM STRM_PT_CONVERSION SM WHERE OBJECT_ID = ? AND DAYTIME = (SELECT MAX(DAYTIME)"
                + " FROM STRM_PT_CONVERSION WHERE OBJECT_ID = SM.OBJECT_ID AND DAYTIME <= ?) ORDER BY TEMP, PRESS")) {
            ps.setString(1, streamId);
            ps.setTimestamp(2, daytime);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    byTemp.computeIfAbsent(rs.getDouble(1), t -> new ArrayList<double[]>())
                            .add(new double[] { rs.getDouble(2), rs.getDouble(3) });
                }
            }
        }
        if (byTemp.isEmpty() || pressure == null || temperature == null) {
            return null;
        }
        List<double[]> atTemp = new ArrayList<double[]>();
        for (Map.Entry<Double, List<double[]>> e : byTemp.entrySet()) {
            atTemp.add(new double[] { e.getKey(), interpolate(e.getValue(), pressure) });
        }
        return interpolate(atTemp, temperature);
    }

    /** y at x on the line through points (x, y) sorted by x; the end values outside them. */
    private static double interpolate(List<double[]> points, double x) {
        double[] first = points.get(0);
        if (x <= first[0]) {
            return first[1];
        }
        for (int i = 1; i < points.size(); i++) {
            double[] a = points.get(i - 1);
            double[] b = points.get(i);
            if (x <= b[0]) {
                return a[1] + (b[1] - a[1]) * (x - a[0]) / (b[0] - a[0]);
            }
        }
        return points.get(points.size() - 1)[1];
    }
}
