/*
 * Reads and writes well-test rate data and PVT reference data through JDBC. Rates, ratios and
 * densities travel in one-element double arrays that act as in/out holders. getRateData fills
 * flowing-condition values, executeUserExit sends values of that kind to a database procedure that
 * returns standard-condition values, the mass/volume helpers derive one kind of rate from the
 * other, and the set methods write adjusted values back by object id and result number. The
 * remaining lookups return PVT tables, shrinkage constants, standard densities, quality streams
 * with split factors, and single identifiers for a test result. Each method that touches the
 * database takes a fresh connection from ConnectionFactory into the shared conn field and releases
 * it in its finally block.
 */
package com.ec.prod.bs.pvt;

import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * An instance carries only the conn field between calls. Every database method overwrites that
 * field on entry, so no method relies on a connection left by an earlier call.
 */
public class EcDsPVT {

    /**
     * Statements, bound values and intermediate results are logged at debug level. A few lookups
     * log their failures at info level instead of throwing.
     */
    static Logger log = Logger.getLogger(EcDsPVT.class.getName());
    private DAO dao = null;
    /**
     * This field is reassigned by each database method and handed back through
     * ConnectionFactory.cleanUp in that method's finally block. getStandardDensities goes through
     * getWellStandardDensity three times, and each of those calls replaces it.
     */
    private Connection conn = null;
    /**
     * [CLASS_NAME] is a text marker, not a bind variable, because a table name cannot be bound. It
     * is replaced with the result of classNameIdentifier, so for the class name PWEL_RESULT the
     * query reads from TV_PWEL_RESULT. The two bind variables are the object id and then the
     * result number. Only the flowing-condition (FLC) columns plus pressure and temperature are
     * selected.
     */
    private final static String SQL_SELECT_RATE_DATA =
            " SELECT OBJECT_ID,  RESULT_NO,  PRESS,  TEMP," +
            "  NET_OIL_RATE_FLC,  NET_COND_RATE_FLC,  GAS_RATE_FLC,  TOT_WATER_RATE_FLC," +
            "  NET_OIL_MASS_RATE_FLC,  NET_COND_MASS_RATE_FLC,  GAS_MASS_RATE_FLC,  TOT_WATER_MASS_RATE_FLC," +
            "  NET_OIL_DENSITY_FLC,  NET_COND_DENSITY_FLC,  GAS_DENSITY_FLC,  TOT_WATER_DENSITY_FLC" +
            "  FROM TV_[CLASS_NAME]" +
            " WHERE OBJECT_ID = ?" +
            " AND RESULT_NO = ?";
    /**
     * There are fifteen placeholders. Within each group (volume rate, mass rate, density) the
     * order is oil, condensate, gas, water, followed by the user, the object id and the result
     * number. This condensate-before-gas order differs from the setter parameter order, so the
     * setters bind index 2 from the condensate array and index 3 from the gas array.
     */
    private final static String SQL_UPDATE_RATE_DATA =
            " UPDATE TV_[CLASS_NAME] SET " +
"  NET_OIL_RATE_ADJ = ?, NET_COND_RATE_ADJ = ?," +
            " GAS_RATE_ADJ = ?, TOT_WATER_RATE_ADJ = ?," +
            " NET_OIL_MASS_RATE_ADJ = ?, NET_COND_MASS_RATE_ADJ = ?," +
            " GAS_MASS_RATE_ADJ = ?, TOT_WATER_MASS_RATE_ADJ = ?," +
            " NET_OIL_DENSITY_ADJ = ?, NET_COND_DENSITY_ADJ = ?," +
            " GAS_DENSITY_ADJ = ?, TOT_WATER_DENSITY_ADJ = ?," +
            " LAST_UPDATED_BY = ?" +
            " WHERE OBJECT_ID = ?" +
            " AND RESULT_NO = ?";

    /**
     * The result is spliced into SQL text rather than bound, so only a non-null name of ASCII
     * letters, digits, underscore, dollar and hash is accepted. A name such as PWEL_RESULT comes
     * back unchanged. A name containing a space, dot or quote throws SQLException, which
     * getRateData and setRateData then wrap in their own exception.
     */
    private static String classNameIdentifier(String className) throws SQLException {
        if (className == null || !className.matches("[A-Za-z0-9_$#]+")) {
            throw new SQLException("Invalid class name: " + className);
        }
        return className;
    }

    /**
     * Uses the same column list and bind order as SQL_UPDATE_RATE_DATA but targets the fixed
     * pwel_result table, so no class name substitution or validation is involved.
     */
    private final static String SQL_UPDATE_WELL_RATE_DATA =
            " UPDATE pwel_result SET " +
            "   NET_OIL_RATE_ADJ = ?, NET_COND_RATE_ADJ = ?," +
            " GAS_RATE_ADJ = ?, TOT_WATER_RATE_ADJ = ?," +
            " NET_OIL_MASS_RATE_ADJ = ?, NET_COND_MASS_RATE_ADJ = ?," +
            " GAS_MASS_RATE_ADJ = ?, TOT_WATER_MASS_RATE_ADJ = ?," +
            " NET_OIL_DENSITY_ADJ = ?, NET_COND_DENSITY_ADJ = ?," +
            " GAS_DENSITY_ADJ = ?, TOT_WATER_DENSITY_ADJ = ?," +
            " LAST_UPDATED_BY = ?" +
            " WHERE OBJECT_ID = ?" +
            " AND RESULT_NO = ?";
    /**
     * Uses the same column list and bind order as SQL_UPDATE_RATE_DATA, aimed at the fixed
     * pflw_result table.
     */
    private final static String SQL_UPDATE_FLOWLINE_RATE_DATA =
            " UPDATE pflw_result SET " +
            "   NET_OIL_RATE_ADJ = ?, NET_COND_RATE_ADJ = ?," +
            " GAS_RATE_ADJ = ?, TOT_WATER_RATE_ADJ = ?," +
            " NET_OIL_MASS_RATE_ADJ = ?, NET_COND_MASS_RATE_ADJ = ?," +
            " GAS_MASS_RATE_ADJ = ?, TOT_WATER_MASS_RATE_ADJ = ?," +
            " NET_OIL_DENSITY_ADJ = ?, NET_COND_DENSITY_ADJ = ?," +
            " GAS_DENSITY_ADJ = ?, TOT_WATER_DENSITY_ADJ = ?," +
            " LAST_UPDATED_BY = ?" +
            " WHERE OBJECT_ID = ?" +
            " AND RESULT_NO = ?";
    /**
     * Writes only the three ratio columns and the updating user. Its six placeholders are bound in
     * the order water cut, GOR, GLR, user, object id, result number.
     */
    private final static String SQL_UPDATE_WELL_FLUID_RATIO_DATA =
            " UPDATE pwel_result SET " +
            "   WATERCUT_PCT = ?," +
            " GOR = ?, FORMATION_GLR = ?," +
            " LAST_UPDATED_BY = ?" +
            " WHERE OBJECT_ID = ?" +
            " AND RESULT_NO = ?";

    /**
     * getRateData
     * Retrieves the flowing conditions rates and stored them in
     * the supplied arrays.
     *
     * @throws Exception if none of the rates are defined.
     */
    public void getRateData(String className, String objectId, String resultNo,
                            double[] pressure, double[] temperature,
                            double[] sepOilVolRate, double[] sepGasVolRate,
                            double[] sepConVolRate, double[] sepWatVolRate,
                            double[] sepOilMassRate, double[] sepGasMassRate,
                            double[] sepConMassRate, double[] sepWatMassRate,
                            double[] sepOilDensity, double[] sepGasDensity,
                            double[] sepConDensity, double[] sepWatDensity) throws Exception {
        // Each column is read twice. The BigDecimal copy stays null for SQL NULL and is used only
        // for the emptiness check. The double copy, which getDouble turns into 0 for SQL NULL, is
        // what lands in the caller's arrays. Only element 0 of each array is written.
        BigDecimal press = null;
        BigDecimal temp = null;
        BigDecimal sepOilVol = null;
        BigDecimal sepConVol = null;
        BigDecimal sepGasVol = null;
        BigDecimal sepWatVol = null;
        BigDecimal sepOilMass = null;
        BigDecimal sepConMass = null;
        BigDecimal sepGasMass = null;
        BigDecimal sepWatMass = null;
        BigDecimal sepOilDens = null;
        BigDecimal sepGasDens = null;
        BigDecimal sepConDens = null;
        BigDecimal sepWatDens = null;
        String statement = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        // Set only when all eight volume and mass rates are null. That includes the case where no
        // row matched, because each BigDecimal then keeps its initial null.
        boolean row_empty = false;
        try {

            conn = ConnectionFactory.getConnection();
            statement = SQL_SELECT_RATE_DATA;
            // The class name is validated before substitution. An invalid name throws before any
            // statement is prepared, and the catch below wraps that exception.
            statement = statement.replace("[CLASS_NAME]", classNameIdentifier(className));

            log.debug("Statment: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setString(1, objectId);
            pstmt.setString(2, resultNo);
            pstmt.execute();
            rs = pstmt.getResultSet();

            // Each row overwrites the holders, so if several rows share the object id and result
            // number, the last one returned wins. With no rows, the arrays keep whatever the
            // caller put in them.
            while (rs.next()) {
                press = rs.getBigDecimal("PRESS");
                temp = rs.getBigDecimal("TEMP");
                sepOilVol = rs.getBigDecimal("NET_OIL_RATE_FLC");
                sepConVol = rs.getBigDecimal("NET_COND_RATE_FLC");
                sepGasVol = rs.getBigDecimal("GAS_RATE_FLC");
                sepWatVol = rs.getBigDecimal("TOT_WATER_RATE_FLC");
                sepOilMass = rs.getBigDecimal("NET_OIL_MASS_RATE_FLC");
                sepConMass = rs.getBigDecimal("NET_COND_MASS_RATE_FLC");
                sepGasMass = rs.getBigDecimal("GAS_MASS_RATE_FLC");
                sepWatMass = rs.getBigDecimal("TOT_WATER_MASS_RATE_FLC");
                sepOilDens = rs.getBigDecimal("NET_OIL_DENSITY_FLC");
                sepGasDens = rs.getBigDecimal("GAS_DENSITY_FLC");
                sepConDens = rs.getBigDecimal("NET_COND_DENSITY_FLC");
                sepWatDens = rs.getBigDecimal("TOT_WATER_DENSITY_FLC");

                pressure[0] = rs.getDouble("PRESS");
                temperature[0] = rs.getDouble("TEMP");
                sepOilVolRate[0] = rs.getDouble("NET_OIL_RATE_FLC");
                sepConVolRate[0] = rs.getDouble("NET_COND_RATE_FLC");
                sepGasVolRate[0] = rs.getDouble("GAS_RATE_FLC");
                sepWatVolRate[0] = rs.getDouble("TOT_WATER_RATE_FLC");
                sepOilMassRate[0] = rs.getDouble("NET_OIL_MASS_RATE_FLC");
                sepConMassRate[0] = rs.getDouble("NET_COND_MASS_RATE_FLC");
                sepGasMassRate[0] = rs.getDouble("GAS_MASS_RATE_FLC");
                sepWatMassRate[0] = rs.getDouble("TOT_WATER_MASS_RATE_FLC");
                sepOilDensity[0] = rs.getDouble("NET_OIL_DENSITY_FLC");
                sepGasDensity[0] = rs.getDouble("GAS_DENSITY_FLC");
                sepConDensity[0] = rs.getDouble("NET_COND_DENSITY_FLC");
                sepWatDensity[0] = rs.getDouble("TOT_WATER_DENSITY_FLC");
            }
            // Pressure, temperature and the four densities are not part of this test. A row
            // holding only those values still counts as empty, while a row with any one rate and
            // no densities passes.
            if ((sepOilVol == null) &&
                (sepConVol == null) &&
                (sepGasVol == null) &&
                (sepWatVol == null) &&
                (sepOilMass == null) &&
                (sepConMass == null) &&
                (sepGasMass == null) &&
                (sepWatMass == null)) {
                row_empty = true;
            }
        } catch (Exception e) {
            // Any failure inside the try, such as a rejected class name or a missing column, is
            // rethrown with the original kept as its cause.
            throw new Exception("Not able to get rate data " + e.getMessage(), e);
        } finally {
            // The statement is closed and the connection returned to ConnectionFactory before the
            // empty-row check below runs.
            if (pstmt != null)
                pstmt.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }
        // Thrown outside the try, so this message reaches the caller without the "Not able to get
        // rate data" prefix.
        if (row_empty)
            throw new Exception("Cannot execute, missing input values.");

    }

    /**
     * Writes the adjusted (ADJ) columns of the TV_ table named by the validated class name, for
     * the row keyed by object id and result number, taking element 0 of each array. The update
     * count is not checked, so a key that matches no row finishes without error.
     */
    public void setRateData(String className, String objectId, String resultNo, String userId,
                            double[] stdOilVolRate, double[] stdGasVolRate,
                            double[] stdConVolRate, double[] stdWatVolRate,
                            double[] stdOilMassRate, double[] stdGasMassRate,
                            double[] stdConMassRate, double[] stdWatMassRate,
                            double[] stdOilDensity, double[] stdGasDensity,
                            double[] stdConDensity, double[] stdWatDensity) throws Exception {
        String statement = null;
        PreparedStatement pstmt = null;

        try {

            conn = ConnectionFactory.getConnection();
            statement = SQL_UPDATE_RATE_DATA;
            // The same class name accepted by getRateData addresses the matching TV_ table for the
            // write.
            statement = statement.replace("[CLASS_NAME]", classNameIdentifier(className));

            log.debug("Statment: " + statement);
            pstmt = conn.prepareStatement(statement);
            // Indices follow the SQL column order, not the parameter order. Indices 2 and 3 take
            // the condensate and gas volume rates, 6 and 7 the condensate and gas mass rates, and
            // 10 and 11 the condensate and gas densities.
            pstmt.setDouble(1, stdOilVolRate[0]);
            pstmt.setDouble(2, stdConVolRate[0]);
            pstmt.setDouble(3, stdGasVolRate[0]);
            pstmt.setDouble(4, stdWatVolRate[0]);
            pstmt.setDouble(5, stdOilMassRate[0]);
            pstmt.setDouble(6, stdConMassRate[0]);
            pstmt.setDouble(7, stdGasMassRate[0]);
            pstmt.setDouble(8, stdWatMassRate[0]);
            pstmt.setDouble(9, stdOilDensity[0]);
            pstmt.setDouble(10, stdConDensity[0]);
            pstmt.setDouble(11, stdGasDensity[0]);
            pstmt.setDouble(12, stdWatDensity[0]);
            pstmt.setString(13, userId);
            pstmt.setString(14, objectId);
            pstmt.setString(15, resultNo);
            pstmt.execute();

        } catch (Exception e) {
            // Database errors end here, and so do a null or zero-length array, which fail while
            // binding. All are rethrown with the original as cause.
            throw new Exception("Not able to set rate data " + e.getMessage(), e);
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
            ConnectionFactory.cleanUp(conn, null, null);
        }
    }

    /**
     * Binds exactly like setRateData but writes pwel_result directly. It takes no class name and
     * so cannot fail on name validation.
     */
    public void setWellRateData(String objectId, String resultNo, String userId,
                                double[] stdOilVolRate, double[] stdGasVolRate,
                                double[] stdConVolRate, double[] stdWatVolRate,
                                double[] stdOilMassRate, double[] stdGasMassRate,
                                double[] stdConMassRate, double[] stdWatMassRate,
                                double[] stdOilDensity, double[] stdGasDensity,
                                double[] stdConDensity, double[] stdWatDensity) throws Exception {
        String statement = null;
        PreparedStatement pstmt = null;

        try {
            conn = ConnectionFactory.getConnection();
            statement = SQL_UPDATE_WELL_RATE_DATA;

            log.debug("Statment: " + statement);
            pstmt = conn.prepareStatement(statement);
            // This method keeps the same condensate-before-gas binding as setRateData, so indices
            // 2, 6 and 10 read condensate values.
            pstmt.setDouble(1, stdOilVolRate[0]);
            pstmt.setDouble(2, stdConVolRate[0]);
            pstmt.setDouble(3, stdGasVolRate[0]);
            pstmt.setDouble(4, stdWatVolRate[0]);
            pstmt.setDouble(5, stdOilMassRate[0]);
            pstmt.setDouble(6, stdConMassRate[0]);
            pstmt.setDouble(7, stdGasMassRate[0]);
            pstmt.setDouble(8, stdWatMassRate[0]);
            pstmt.setDouble(9, stdOilDensity[0]);
            pstmt.setDouble(10, stdConDensity[0]);
            pstmt.setDouble(11, stdGasDensity[0]);
            pstmt.setDouble(12, stdWatDensity[0]);
            pstmt.setString(13, userId);
            pstmt.setString(14, objectId);
            pstmt.setString(15, resultNo);
            pstmt.execute();

        } catch (Exception e) {
            throw new Exception("Not able to set well rate data " + e.getMessage(), e);
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
            ConnectionFactory.cleanUp(conn, null, null);
        }
    }

    /**
     * Binds exactly like setRateData but writes pflw_result directly. Its error message names pflw
     * rather than a class name.
     */
    public void setFlowlineRateData(String objectId, String resultNo, String userId,
                                    double[] stdOilVolRate, double[] stdGasVolRate,
                                    double[] stdConVolRate, double[] stdWatVolRate,
                                    double[] stdOilMassRate, double[] stdGasMassRate,
                                    double[] stdConMassRate, double[] stdWatMassRate,
                                    double[] stdOilDensity, double[] stdGasDensity,
                                    double[] stdConDensity, double[] stdWatDensity) throws Exception {
        String statement = null;
        PreparedStatement pstmt = null;

        try {
            conn = ConnectionFactory.getConnection();
            statement = SQL_UPDATE_FLOWLINE_RATE_DATA;

            log.debug("Statement: " + statement);
            pstmt = conn.prepareStatement(statement);
            // This method also uses the shared column order: oil, condensate, gas, water in each
            // group.
            pstmt.setDouble(1, stdOilVolRate[0]);
            pstmt.setDouble(2, stdConVolRate[0]);
            pstmt.setDouble(3, stdGasVolRate[0]);
            pstmt.setDouble(4, stdWatVolRate[0]);
            pstmt.setDouble(5, stdOilMassRate[0]);
            pstmt.setDouble(6, stdConMassRate[0]);
            pstmt.setDouble(7, stdGasMassRate[0]);
            pstmt.setDouble(8, stdWatMassRate[0]);
            pstmt.setDouble(9, stdOilDensity[0]);
            pstmt.setDouble(10, stdConDensity[0]);
            pstmt.setDouble(11, stdGasDensity[0]);
            pstmt.setDouble(12, stdWatDensity[0]);
            pstmt.setString(13, userId);
            pstmt.setString(14, objectId);
            pstmt.setString(15, resultNo);
            pstmt.execute();

        } catch (Exception e) {
            throw new Exception("Not able to set pflw rate data " + e.getMessage(), e);
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
            ConnectionFactory.cleanUp(conn, null, null);
        }
    }

    /**
     * Takes plain doubles rather than array holders because nothing is written back. It updates
     * water cut, GOR and formation GLR on one pwel_result row.
     */
    public void setWellFluidRatioData(String objectId, String resultNo, String userId,
                                      double waterCut, double gor, double glr) throws Exception {
        String statement = null;
        PreparedStatement pstmt = null;

        try {

            conn = ConnectionFactory.getConnection();
            statement = SQL_UPDATE_WELL_FLUID_RATIO_DATA;

            log.debug("Statment: " + statement);
            pstmt = conn.prepareStatement(statement);
            // The binding order must match SQL_UPDATE_WELL_FLUID_RATIO_DATA: water cut, GOR, GLR,
            // then the three string keys.
            pstmt.setDouble(1, waterCut);
            pstmt.setDouble(2, gor);
            pstmt.setDouble(3, glr);
            pstmt.setString(4, userId);
            pstmt.setString(5, objectId);
            pstmt.setString(6, resultNo);
            pstmt.execute();

        } catch (Exception e) {
            throw new Exception("Not able to set well fluid ratio data " + e.getMessage(), e);
        } finally {
            if (pstmt != null) {
                pstmt.close();
            }
            ConnectionFactory.cleanUp(conn, null, null);
        }
    }

    /**
     * Sets each phase's mass rate to its volume rate times its density. For example, an oil volume
     * rate of 100 with density 850 gives 85000. A phase whose density or volume rate is zero or
     * negative gets a mass rate of 0. Volume rates and densities are only read, and no unit
     * conversion is applied.
     */
    public void getMassRatesFromVol(double[] stdOilVolRate, double[] stdGasVolRate, double[] stdConVolRate, double[] stdWatVolRate,
                                    double[] stdOilMassRate, double[] stdGasMassRate, double[] stdConMassRate, double[] stdWatMassRate,
                                    double[] stdOilDensity, double[] stdGasDensity, double[] stdConDensity, double[] stdWatDensity) throws Exception {

        try {
            // Each of the four phases is checked and filled on its own, so one phase falling back
            // to 0 does not affect the others.
            if ((stdOilDensity[0] > 0) && (stdOilVolRate[0] > 0)) {
                stdOilMassRate[0] = stdOilVolRate[0] * stdOilDensity[0];
            } else {
                stdOilMassRate[0] = 0;
            }
            if ((stdConDensity[0] > 0) && (stdConVolRate[0] > 0)) {
                stdConMassRate[0] = stdConVolRate[0] * stdConDensity[0];
            } else {
                stdConMassRate[0] = 0;
            }
            if ((stdGasDensity[0] > 0) && (stdGasVolRate[0] > 0)) {
                stdGasMassRate[0] = stdGasVolRate[0] * stdGasDensity[0];
            } else {
                stdGasMassRate[0] = 0;
            }
            if ((stdWatDensity[0] > 0) && (stdWatVolRate[0] > 0)) {
                stdWatMassRate[0] = stdWatVolRate[0] * stdWatDensity[0];
            } else {
                stdWatMassRate[0] = 0;
            }

        } catch (Exception e) {
            // An exception here, for example from a null or zero-length array, is logged at info
            // level and not rethrown. Phases handled before it keep their new values, and later
            // ones keep their old.
            log.info("Not able to get rate data " + e.getMessage(), e);
        }

    }

    /**
     * Computes the inverse of getMassRatesFromVol: volume rate equals mass rate divided by
     * density, so 85000 over 850 gives 100. Requiring a positive density keeps the division
     * defined, and a non-positive mass rate or density yields 0.
     */
    public void getVolRatesFromMass(double[] stdOilVolRate, double[] stdGasVolRate, double[] stdConVolRate, double[] stdWatVolRate,
                                    double[] stdOilMassRate, double[] stdGasMassRate, double[] stdConMassRate, double[] stdWatMassRate,
                                    double[] stdOilDensity, double[] stdGasDensity, double[] stdConDensity, double[] stdWatDensity) throws Exception {

        try {
            if ((stdOilDensity[0] > 0) && (stdOilMassRate[0] > 0)) {
                stdOilVolRate[0] = stdOilMassRate[0] / stdOilDensity[0];
            } else {
                stdOilVolRate[0] = 0;
            }
            if ((stdConDensity[0] > 0) && (stdConMassRate[0] > 0)) {
                stdConVolRate[0] = stdConMassRate[0] / stdConDensity[0];
            } else {
                stdConVolRate[0] = 0;
            }
            if ((stdGasDensity[0] > 0) && (stdGasMassRate[0] > 0)) {
                stdGasVolRate[0] = stdGasMassRate[0] / stdGasDensity[0];
            } else {
                stdGasVolRate[0] = 0;
            }
            if ((stdWatDensity[0] > 0) && (stdWatMassRate[0] > 0)) {
                stdWatVolRate[0] = stdWatMassRate[0] / stdWatDensity[0];
            } else {
                stdWatVolRate[0] = 0;
            }

        } catch (Exception e) {
            // As in getMassRatesFromVol, a failure is logged at info level and swallowed, leaving
            // any phases not yet reached unchanged.
            log.info("Not able to get rate data " + e.getMessage(), e);
        }

    }

    /**
     * executeUserExit
     * Calls ue_pvt_calculation.calculateStdAdjValues with the flowing conditions
     * values and stores the returned standard conditions values in the supplied arrays.
     */
    public void executeUserExit(double testNo, String resultNo, String userId,
                                double[] pressure, double[] temperature,
                                double[] flcOilVolRate, double[] flcGasVolRate,
                                double[] flcConVolRate, double[] flcWatVolRate,
                                double[] flcOilMassRate, double[] flcGasMassRate,
                                double[] flcConMassRate, double[] flcWatMassRate,
                                double[] flcOilDensity, double[] flcGasDensity,
                                double[] flcConDensity, double[] flcWatDensity,
                                double[] stdOilVolRate, double[] stdGasVolRate,
                                double[] stdConVolRate, double[] stdWatVolRate,
                                double[] stdOilMassRate, double[] stdGasMassRate,
                                double[] stdConMassRate, double[] stdWatMassRate,
                                double[] stdOilDensity, double[] stdGasDensity,
                                double[] stdConDensity, double[] stdWatDensity) throws Exception {

        // Binds 17 inputs and registers 12 outputs on ue_pvt_calculation.calculateStdAdjValues.
        // The placeholder count in the call text must therefore stay at 29.
        CallableStatement cstmt = null;
        String sql = "";

        try {
            conn = ConnectionFactory.getConnection();

            sql = "call ue_pvt_calculation.calculateStdAdjValues "
                  + "(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

            // Wrapping the call in braces forms the JDBC escape syntax for a stored procedure
            // call.
            cstmt = conn.prepareCall("{" + sql + "}");
            log.debug("sql " + sql);

            // Parameters
            cstmt.setDouble(1, testNo);
            // The inputs are the test number, result number, user, pressure and temperature. Then
            // come the flowing-condition values grouped as volume rate, mass rate and density,
            // each group ordered oil, gas, condensate, water.
            cstmt.setString(2, resultNo);
            cstmt.setString(3, userId);
            cstmt.setDouble(4, pressure[0]);
            cstmt.setDouble(5, temperature[0]);
            cstmt.setDouble(6, flcOilVolRate[0]);
            cstmt.setDouble(7, flcGasVolRate[0]);
            cstmt.setDouble(8, flcConVolRate[0]);
            cstmt.setDouble(9, flcWatVolRate[0]);
            cstmt.setDouble(10, flcOilMassRate[0]);
            cstmt.setDouble(11, flcGasMassRate[0]);
            cstmt.setDouble(12, flcConMassRate[0]);
            cstmt.setDouble(13, flcWatMassRate[0]);
            cstmt.setDouble(14, flcOilDensity[0]);
            cstmt.setDouble(15, flcGasDensity[0]);
            cstmt.setDouble(16, flcConDensity[0]);
            cstmt.setDouble(17, flcWatDensity[0]);

            // Parameters 18 to 29 are outputs, using the same grouping and the same oil, gas,
            // condensate, water order as the inputs. They are registered before execution so that
            // the getDouble reads after it can return them.
            cstmt.registerOutParameter(18, Types.DOUBLE);
            cstmt.registerOutParameter(19, Types.DOUBLE);
            cstmt.registerOutParameter(20, Types.DOUBLE);
            cstmt.registerOutParameter(21, Types.DOUBLE);
            cstmt.registerOutParameter(22, Types.DOUBLE);
            cstmt.registerOutParameter(23, Types.DOUBLE);
            cstmt.registerOutParameter(24, Types.DOUBLE);
            cstmt.registerOutParameter(25, Types.DOUBLE);
            cstmt.registerOutParameter(26, Types.DOUBLE);
            cstmt.registerOutParameter(27, Types.DOUBLE);
            cstmt.registerOutParameter(28, Types.DOUBLE);
            cstmt.registerOutParameter(29, Types.DOUBLE);

            cstmt.executeUpdate();
            // Outputs are copied into element 0 of the standard-condition arrays. getDouble yields
            // 0 for any output the procedure leaves null.
            stdOilVolRate[0] = cstmt.getDouble(18);
            stdGasVolRate[0] = cstmt.getDouble(19);
            stdConVolRate[0] = cstmt.getDouble(20);
            stdWatVolRate[0] = cstmt.getDouble(21);
            stdOilMassRate[0] = cstmt.getDouble(22);
            stdGasMassRate[0] = cstmt.getDouble(23);
            stdConMassRate[0] = cstmt.getDouble(24);
            stdWatMassRate[0] = cstmt.getDouble(25);
            stdOilDensity[0] = cstmt.getDouble(26);
            stdGasDensity[0] = cstmt.getDouble(27);
            stdConDensity[0] = cstmt.getDouble(28);
            stdWatDensity[0] = cstmt.getDouble(29);

        } catch (SQLException sqlE) {
            // SQL errors are rethrown with a message about user-specific code and without the
            // original as cause. Other errors keep only their message.
            throw new SQLException("Not able to find user specific code  \n\t" + sqlE.getMessage());
        } catch (Exception e) {
            throw new Exception(e.getMessage());
        } finally {
            if (cstmt != null) {
                cstmt.close();
            }

            ConnectionFactory.cleanUp(conn, null, null);
        }

    }

    /**
     * COUNT returns exactly one row, so the loop reads a single value. The result is 0 when the
     * result number has no PWEL_RESULT rows with FLOWING_IND = 'Y'.
     */
    public int getNumberOfFlowingWells(String resultNo) throws Exception {
        int noWells = 0;

        String statement = null;
        PreparedStatement pstmt = null;
        ResultSet rs = null;

        try {

            conn = ConnectionFactory.getConnection();
            statement = " SELECT COUNT(flowing_ind) NO_WELLS FROM PWEL_RESULT" +
                        " WHERE FLOWING_IND = 'Y' AND RESULT_NO = ?";

            log.debug("Statment: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setString(1, resultNo);
            pstmt.execute();
            rs = pstmt.getResultSet();

            while (rs.next()) {
                noWells = rs.getInt("NO_WELLS");
            }

        } catch (Exception e) {
            throw new Exception("Not able to find number of well on test " + e.getMessage(), e);
        } finally {
            if (pstmt != null)
                pstmt.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }

        return noWells;

    }

    /**
     * getPVTTable
     * gets PVT Table for given object and day
     */
    public Hashtable getPVTTable(String objectId, String daytime) throws Exception {
        // Returns six parallel Vectors of Double under the keys Temperature, Pressure, Bo, Bw, Bg
        // and Rs, where index i in every vector comes from the same row. With no matching rows,
        // the map still holds all six keys, each with an empty vector.
        Hashtable returnValue = new Hashtable();
        String statement = null;
        PreparedStatement pstmt = null;

        try {

            conn = ConnectionFactory.getConnection();
            // The subquery picks the latest DAYTIME at or before the given time for this object,
            // so every row of that one version is returned, sorted by pressure. The daytime string
            // must match the pattern with a literal T between date and time, or to_date raises an
            // error.
            statement = " SELECT TEMP, PRESS, BO, BW, BG, RS FROM STRM_PT_CONVERSION SM " +
                        " WHERE OBJECT_ID = ?" +
                        "  AND DAYTIME = (SELECT MAX(DAYTIME)" +
                        "            FROM STRM_PT_CONVERSION" +
                        "            WHERE DAYTIME <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')" +
                        "            AND OBJECT_ID = SM.OBJECT_ID)" +
                        " ORDER BY PRESS";
            log.debug("Statment: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setString(1, objectId);
            pstmt.setString(2, daytime);
            pstmt.execute();
            ResultSet conversionSet = pstmt.getResultSet();

            Vector pressure = new Vector();
            Vector temperature = new Vector();
            Vector Bo = new Vector();
            Vector Bw = new Vector();
            Vector Bg = new Vector();
            Vector Rs = new Vector();

            while (conversionSet.next()) {
                // getDouble maps SQL NULL to 0, so a missing factor appears as 0.0 rather than
                // being skipped. That keeps all six vectors the same length.
                temperature.addElement(new Double(conversionSet.getDouble("TEMP")));
                pressure.addElement(new Double(conversionSet.getDouble("PRESS")));
                Bo.addElement(new Double(conversionSet.getDouble("BO")));
                Bg.addElement(new Double(conversionSet.getDouble("BG")));
                Bw.addElement(new Double(conversionSet.getDouble("BW")));
                Rs.addElement(new Double(conversionSet.getDouble("RS")));
            }
            returnValue.put("Temperature", temperature);
            returnValue.put("Pressure", pressure);
            returnValue.put("Bo", Bo);
            returnValue.put("Bw", Bw);
            returnValue.put("Bg", Bg);
            returnValue.put("Rs", Rs);
            log.debug("returnValue " + returnValue.toString());
            conversionSet.close();

        } catch (SQLException sqlE) {
            // Both catch branches pass on only the message of the failure; the original exception
            // object is not attached.
            throw new Exception("Not able to find wells  \n\t" + sqlE.getMessage());
        } catch (Exception e) {
            throw new Exception("Not able to find wells  \n\t" + e.getMessage());
        } finally {
            if (pstmt != null)
                pstmt.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }

        return (returnValue);
    }

    /**
     * getStreamShrinkageFactors
     * gets shrinkage factors for given stream and daytime
     */
    public EcDsPVTShrinkage getStreamShrinkageFactors(String resStream, String daytime) throws Exception {
        // The holders start at 0. If no reference row exists for the stream at or before daytime,
        // the returned EcDsPVTShrinkage is still built, with every constant 0. The constants come
        // in three groups of eleven (OSR, GSR, GIS): six pressure terms, four temperature terms
        // and one plain constant, passed to the constructor in that order.
        double[] OSR_CONST_PRESS_1 = new double[1];
        double[] OSR_CONST_PRESS_2 = new double[1];
        double[] OSR_CONST_PRESS_3 = new double[1];
        double[] OSR_CONST_PRESS_4 = new double[1];
        double[] OSR_CONST_PRESS_5 = new double[1];
        double[] OSR_CONST_PRESS_6 = new double[1];
        double[] OSR_CONST_TEMP_1 = new double[1];
        double[] OSR_CONST_TEMP_2 = new double[1];
        double[] OSR_CONST_TEMP_3 = new double[1];
        double[] OSR_CONST_TEMP_4 = new double[1];
        double[] OSR_CONST_1 = new double[1];
        double[] GSR_CONST_PRESS_1 = new double[1];
        double[] GSR_CONST_PRESS_2 = new double[1];
        double[] GSR_CONST_PRESS_3 = new double[1];
        double[] GSR_CONST_PRESS_4 = new double[1];
        double[] GSR_CONST_PRESS_5 = new double[1];
        double[] GSR_CONST_PRESS_6 = new double[1];
        double[] GSR_CONST_TEMP_1 = new double[1];
        double[] GSR_CONST_TEMP_2 = new double[1];
        double[] GSR_CONST_TEMP_3 = new double[1];
        double[] GSR_CONST_TEMP_4 = new double[1];
        double[] GSR_CONST_1 = new double[1];
        double[] GIS_CONST_PRESS_1 = new double[1];
        double[] GIS_CONST_PRESS_2 = new double[1];
        double[] GIS_CONST_PRESS_3 = new double[1];
        double[] GIS_CONST_PRESS_4 = new double[1];
        double[] GIS_CONST_PRESS_5 = new double[1];
        double[] GIS_CONST_PRESS_6 = new double[1];
        double[] GIS_CONST_TEMP_1 = new double[1];
        double[] GIS_CONST_TEMP_2 = new double[1];
        double[] GIS_CONST_TEMP_3 = new double[1];
        double[] GIS_CONST_TEMP_4 = new double[1];
        double[] GIS_CONST_1 = new double[1];
        EcDsPVTShrinkage returnValue = null;

        String statement = null;
        PreparedStatement pstmt = null;

        try {

            conn = ConnectionFactory.getConnection();
            // Reference values come from the latest version dated at or before daytime. That
            // version is found by the correlated MAX(daytime) subquery on the same object id.
            statement = " SELECT OBJECT_ID,  OSR_CONST_PRESS_1,  OSR_CONST_PRESS_2,  OSR_CONST_PRESS_3," +
                        "  OSR_CONST_PRESS_4,  OSR_CONST_PRESS_5,  OSR_CONST_PRESS_6,  OSR_CONST_TEMP_1 , " +
                        " OSR_CONST_TEMP_2 , OSR_CONST_TEMP_3 , OSR_CONST_TEMP_4 , OSR_CONST_1      ," +
                        "  GSR_CONST_PRESS_1,  GSR_CONST_PRESS_2,  GSR_CONST_PRESS_3," +
                        "  GSR_CONST_PRESS_4,  GSR_CONST_PRESS_5,  GSR_CONST_PRESS_6,  GSR_CONST_TEMP_1 , " +
                        " GSR_CONST_TEMP_2 , GSR_CONST_TEMP_3 , GSR_CONST_TEMP_4 , GSR_CONST_1      ," +
                        "  GIS_CONST_PRESS_1,  GIS_CONST_PRESS_2,  GIS_CONST_PRESS_3," +
                        "  GIS_CONST_PRESS_4,  GIS_CONST_PRESS_5,  GIS_CONST_PRESS_6,  GIS_CONST_TEMP_1 , " +
                        " GIS_CONST_TEMP_2 , GIS_CONST_TEMP_3 , GIS_CONST_TEMP_4 , GIS_CONST_1\t\t" +
                        "    FROM DV_STRM_REFERENCE_VALUE TV_SRV" +
                        " WHERE OBJECT_ID = ?" +
                        " AND daytime = ( " +
                        " \tSELECT MAX(daytime)" +
                        " \tFROM DV_STRM_REFERENCE_VALUE SRV" +
                        " \tWHERE tv_srv.object_id =  srv.object_id" +
                        " \tAND daytime <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) ";

            log.debug("Statment: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setString(1, resStream);
            pstmt.setString(2, daytime);
            pstmt.execute();
            ResultSet rs = pstmt.getResultSet();

            // When several rows come back, each overwrites the holders and the values from the
            // last row are used.
            while (rs.next()) {
                OSR_CONST_PRESS_1[0] = rs.getDouble("OSR_CONST_PRESS_1");
                OSR_CONST_PRESS_2[0] = rs.getDouble("OSR_CONST_PRESS_2");
                OSR_CONST_PRESS_3[0] = rs.getDouble("OSR_CONST_PRESS_3");
                OSR_CONST_PRESS_4[0] = rs.getDouble("OSR_CONST_PRESS_4");
                OSR_CONST_PRESS_5[0] = rs.getDouble("OSR_CONST_PRESS_5");
                OSR_CONST_PRESS_6[0] = rs.getDouble("OSR_CONST_PRESS_6");
                OSR_CONST_TEMP_1[0] = rs.getDouble("OSR_CONST_TEMP_1");
                OSR_CONST_TEMP_2[0] = rs.getDouble("OSR_CONST_TEMP_2");
                OSR_CONST_TEMP_3[0] = rs.getDouble("OSR_CONST_TEMP_3");
                OSR_CONST_TEMP_4[0] = rs.getDouble("OSR_CONST_TEMP_4");
                OSR_CONST_1[0] = rs.getDouble("OSR_CONST_1");
                GSR_CONST_PRESS_1[0] = rs.getDouble("GSR_CONST_PRESS_1");
                GSR_CONST_PRESS_2[0] = rs.getDouble("GSR_CONST_PRESS_2");
                GSR_CONST_PRESS_3[0] = rs.getDouble("GSR_CONST_PRESS_3");
                GSR_CONST_PRESS_4[0] = rs.getDouble("GSR_CONST_PRESS_4");
                GSR_CONST_PRESS_5[0] = rs.getDouble("GSR_CONST_PRESS_5");
                GSR_CONST_PRESS_6[0] = rs.getDouble("GSR_CONST_PRESS_6");
                GSR_CONST_TEMP_1[0] = rs.getDouble("GSR_CONST_TEMP_1");
                GSR_CONST_TEMP_2[0] = rs.getDouble("GSR_CONST_TEMP_2");
                GSR_CONST_TEMP_3[0] = rs.getDouble("GSR_CONST_TEMP_3");
                GSR_CONST_TEMP_4[0] = rs.getDouble("GSR_CONST_TEMP_4");
                GSR_CONST_1[0] = rs.getDouble("GSR_CONST_1");
                GIS_CONST_PRESS_1[0] = rs.getDouble("GIS_CONST_PRESS_1");
                GIS_CONST_PRESS_2[0] = rs.getDouble("GIS_CONST_PRESS_2");
                GIS_CONST_PRESS_3[0] = rs.getDouble("GIS_CONST_PRESS_3");
                GIS_CONST_PRESS_4[0] = rs.getDouble("GIS_CONST_PRESS_4");
                GIS_CONST_PRESS_5[0] = rs.getDouble("GIS_CONST_PRESS_5");
                GIS_CONST_PRESS_6[0] = rs.getDouble("GIS_CONST_PRESS_6");
                GIS_CONST_TEMP_1[0] = rs.getDouble("GIS_CONST_TEMP_1");
                GIS_CONST_TEMP_2[0] = rs.getDouble("GIS_CONST_TEMP_2");
                GIS_CONST_TEMP_3[0] = rs.getDouble("GIS_CONST_TEMP_3");
                GIS_CONST_TEMP_4[0] = rs.getDouble("GIS_CONST_TEMP_4");
                GIS_CONST_1[0] = rs.getDouble("GIS_CONST_1");
            }
            returnValue = new EcDsPVTShrinkage(resStream, OSR_CONST_PRESS_1[0],
                                               OSR_CONST_PRESS_2[0],
                                               OSR_CONST_PRESS_3[0],
                                               OSR_CONST_PRESS_4[0],
                                               OSR_CONST_PRESS_5[0],
                                               OSR_CONST_PRESS_6[0],
                                               OSR_CONST_TEMP_1[0],
                                               OSR_CONST_TEMP_2[0],
                                               OSR_CONST_TEMP_3[0],
                                               OSR_CONST_TEMP_4[0],
                                               OSR_CONST_1[0],
                                               GSR_CONST_PRESS_1[0],
                                               GSR_CONST_PRESS_2[0],
                                               GSR_CONST_PRESS_3[0],
                                               GSR_CONST_PRESS_4[0],
                                               GSR_CONST_PRESS_5[0],
                                               GSR_CONST_PRESS_6[0],
                                               GSR_CONST_TEMP_1[0],
                                               GSR_CONST_TEMP_2[0],
                                               GSR_CONST_TEMP_3[0],
                                               GSR_CONST_TEMP_4[0],
                                               GSR_CONST_1[0],
                                               GIS_CONST_PRESS_1[0],
                                               GIS_CONST_PRESS_2[0],
                                               GIS_CONST_PRESS_3[0],
                                               GIS_CONST_PRESS_4[0],
                                               GIS_CONST_PRESS_5[0],
                                               GIS_CONST_PRESS_6[0],
                                               GIS_CONST_TEMP_1[0],
                                               GIS_CONST_TEMP_2[0],
                                               GIS_CONST_TEMP_3[0],
                                               GIS_CONST_TEMP_4[0],
                                               GIS_CONST_1[0]);
        } catch (Exception e) {
            // The stream id and the original message are kept, but the original exception is not
            // attached as cause.
            throw new Exception("Not able to read shrinkage parameters for stream " + resStream + " \n\t" + e.getMessage());
        } finally {
            if (pstmt != null)
                pstmt.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }

        return returnValue;
    }

    /**
     * getStandardDensities
     * Reads the standard oil, gas and water densities of a well.
     * Water density defaults to 1000 when none is found.
     */
    public void getStandardDensities(String wellId, String daytime, double[] oilDensity, double[] gasDensity, double[] watDensity) throws Exception {

        // Each density comes from its own getWellStandardDensity call, and each call opens and
        // releases its own connection. Only water has a fallback: a water density of exactly 0,
        // which is also what a null function result reads as, becomes 1000.0. Zero oil and gas
        // densities pass through unchanged.
        try {
            log.debug("getStandardDensities ");
            oilDensity[0] = this.getWellStandardDensity(wellId, "OIL", daytime);
            gasDensity[0] = this.getWellStandardDensity(wellId, "GAS", daytime);
            watDensity[0] = this.getWellStandardDensity(wellId, "WAT", daytime);
            if (watDensity[0] == 0)
                watDensity[0] = 1000.0;
        } catch (Exception e) {
            // A failure in any lookup stops the rest, and arrays already filled keep their new
            // values.
            throw new Exception("Not able to find standard densities for well " + wellId + " \n\t" + e.getMessage());
        }

    }

    /**
     * getWellStandardDensity
     * Reads the standard density of the given phase (OIL, GAS or WAT) for a well.
     */
    public double getWellStandardDensity(String wellId, String phase, String daytime) throws Exception {
        // The phase is compared ignoring case, so "oil" and "Oil" select the same
        // EcBp_Well_Theoretical function. Parameter 1 is the function's return value, 2 is the
        // well, and 3 is the daytime string, which is converted inside the call.
        CallableStatement cstmt = null;
        double density = 0.0;
        boolean connected = false;
        String sql = "";
        ResultSet rs = null;

        try {
            log.debug("getWellStandardDensity GOH" + wellId + " " + phase + " " + daytime);
            conn = ConnectionFactory.getConnection();

            // Get function call
            if (phase.equalsIgnoreCase("OIL")) {
                log.debug("getWellStandardDensity OIL");
                sql = "? = call EcBp_Well_Theoretical.findOilStdDensity (?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
            } else if (phase.equalsIgnoreCase("GAS")) {
                log.debug("getWellStandardDensity GAS");
                sql = "? = call EcBp_Well_Theoretical.findGasStdDensity (?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
            } else if (phase.equalsIgnoreCase("WAT")) {
                log.debug("getWellStandardDensity WAT");
                sql = "? = call EcBp_Well_Theoretical.findWatStdDensity (?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";
            }

            cstmt = conn.prepareCall("{" + sql + "}");
            log.debug("sql " + sql);

            // Parameters
            cstmt.registerOutParameter(1, Types.DOUBLE);
            cstmt.setString(2, wellId);
            log.debug("wellId " + wellId);
            cstmt.setString(3, daytime);
            log.debug("daytime " + daytime);

            // The density is read from the registered out parameter, not from a result set.
            // getDouble returns 0 when the function returns null.
            rs = cstmt.executeQuery();
            log.debug("daytime to_date('" + daytime + "', 'YYYY-MM-DD\"T\"HH24:MI:SS')");
            density = cstmt.getDouble(1);

        } catch (SQLException sqlE) {
            throw new SQLException("Not able to find wells  \n\t" + sqlE.getMessage());
        } catch (Exception e) {
            throw new Exception("Not able to read density for stream " + wellId + " \n\t" + e.getMessage());
        } finally {
            if (cstmt != null) {
                cstmt.close();
            }

            ConnectionFactory.cleanUp(conn, null, null);
        }

        return density;
    }

    /**
     * getWellQualityStreams
     * gets the quality streams of a well together with their split factors
     */
    public Hashtable getWellQualityStreams(String wellId, String streamPhase, String daytime) throws Exception {
        // Returns a map of parallel vectors under STREAMNAME, WELLBORE, OILSPLITFACTOR,
        // GASSPLITFACTOR, WATSPLITFACTOR and CONSPLITFACTOR, plus the input string under
        // "daytime". Entry i in every vector describes one stream contribution. The vectors are
        // put into the map before they are filled, so later additions show through the returned
        // map.
        Hashtable returnValue = new Hashtable();
        Vector boreVector = new Vector();
        Vector streamNameVector = new Vector();
        Vector oilSplitFactorVector = new Vector();
        Vector gasSplitFactorVector = new Vector();
        Vector watSplitFactorVector = new Vector();
        Vector conSplitFactorVector = new Vector();

        returnValue.put("daytime", daytime);
        returnValue.put("STREAMNAME", streamNameVector);
        returnValue.put("WELLBORE", boreVector);
        returnValue.put("OILSPLITFACTOR", oilSplitFactorVector);
        returnValue.put("GASSPLITFACTOR", gasSplitFactorVector);
        returnValue.put("WATSPLITFACTOR", watSplitFactorVector);
        returnValue.put("CONSPLITFACTOR", conSplitFactorVector);

        String streamId = "";
        String statement = null;
        String blockFormationCall = "";
        CallableStatement cstmt = null;
        PreparedStatement pstmt = null;
        boolean connected = false;

        try {

            conn = ConnectionFactory.getConnection();
            // The first lookup is the fluid quality stream on the well version valid at daytime.
            // That version starts at or before daytime and ends at or after it, with an open end
            // counting as the current date.
            statement = "SELECT v.fluid_quality FROM well w, well_version v " +
                        "where v.object_id = w.object_id AND v.object_id = ? and " +
                        "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') >= v.daytime and " +
                        "to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') <= nvl(v.end_date, sysdate)";

            pstmt = conn.prepareStatement(statement);
            pstmt.setString(1, wellId);
            pstmt.setString(2, daytime);
            pstmt.setString(3, daytime);
            ResultSet rs = pstmt.executeQuery();

            // If stream is defined for the well, return that stream
            if (rs.next()) {
                streamId = rs.getString(1);
                // A version row with a null fluid_quality falls through to the reservoir lookup,
                // and so does no row at all. When a stream is set, the single entry has a null
                // bore and factors of 1 for every phase, sending the whole well to that stream.
                // The early return still runs the finally block.
                if (!rs.wasNull()) {
                    streamNameVector.add (streamId);
                    boreVector.add(null);
                    oilSplitFactorVector.add(new Double(1));
                    gasSplitFactorVector.add(new Double(1));
                    watSplitFactorVector.add(new Double(1));
                    conSplitFactorVector.add(new Double(1));

                    rs.close();
                    return returnValue;
                }
            }
            rs.close();

            // Else find the streams originating in the fault blocks and formations to which
            // the well is connected
            statement = "SELECT  WELL_BORE_ID, WEBO_INTERVAL_ID, RESV_BLOCK_ID, RESV_FORMATION_ID, " +
                        "OBJECT_ID PERF_INTERVAL_ID, NVL(OIL_PCT, 0) OIL_PCT, NVL(GAS_PCT, 0) GAS_PCT, NVL(COND_PCT, 0) COND_PCT, NVL(WATER_PCT,0) WATER_PCT  FROM ( " +
                        "SELECT wi.WELL_BORE_ID, WEBO_INTERVAL_ID, PI.OBJECT_ID PERF_INTERVAL_ID, RESV_BLOCK_ID, RESV_FORMATION_ID " +
                        " FROM webo_bore wb, webo_interval wi, perf_interval pi, resv_block_formation rbf " +
                        " WHERE wb.well_id = ?" +
                        " AND wi.well_bore_id = wb.object_id " +
                        " AND pi.webo_interval_id = wi.object_id " +
                        " AND pi.resv_block_formation_id = rbf.object_id " +
                        " AND NVL(wi.start_date, TO_DATE('01.01.1950', 'dd.mm.yyyy')) <=  TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
                        " AND NVL(wi.end_date, SYSDATE) > TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
                        " AND NVL(pi.start_date, TO_DATE('01.01.1950', 'dd.mm.yyyy')) <= TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
                        " AND NVL(pi.end_date, SYSDATE) > TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) a," +
                        " perf_interval_gor b " +
                        " WHERE a.perf_interval_id = b.object_id (+) " +
                        " AND b.daytime(+) = ec_perf_interval_gor.prev_equal_daytime(a.perf_interval_id, TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))" +
                        " AND NVL(b.end_date(+), TO_DATE('01.01.3045', 'dd.mm.yyyy')) > TO_DATE(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')";

            // The query lists each perforation interval on the well's bores whose interval and
            // perforation are both open at daytime. A missing start counts as a fixed early date
            // and a missing end as the current date. Each interval is outer-joined to the
            // perforation GOR version valid at daytime, and NVL turns absent percentages into 0.
            // The daytime string is bound six times, once for each placeholder after the well id.
            log.debug("Statement: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setString(1, wellId);
            pstmt.setString(2, daytime);
            pstmt.setString(3, daytime);
            pstmt.setString(4, daytime);
            pstmt.setString(5, daytime);
            pstmt.setString(6, daytime);
            pstmt.setString(7, daytime);
            boolean success = pstmt.execute();
            log.debug("Execute statement " + success);

            // execute returns false only when the statement gives an update count instead of a
            // result set. A query with zero rows therefore does not trigger this; it simply leaves
            // the loop below empty.
            if (!success) {
                throw new Exception("Could not find fault block and formation code for well " + wellId + "\n\t");
            }
            ResultSet weboSet = pstmt.getResultSet();

            String blockId = "";
            String formationId = "";
            String boreId = "";
            String boreIntId = "";
            double oilPct = 0, gasPct = 0, watPct = 0, conPct = 0;
            blockFormationCall = "{? = call EcDp_Well_Reservoir.findBlockFormationStream(?,?,?)}";
            log.debug("getWellQualityStreams " + weboSet.toString());
            while (weboSet.next()) {
                boreId = weboSet.getString("WELL_BORE_ID");
                log.debug("boreId " + boreId);
                boreIntId = weboSet.getString("WEBO_INTERVAL_ID");
                log.debug("boreIntId " + boreIntId);
                blockId = weboSet.getString("RESV_BLOCK_ID");
                log.debug("blockId " + blockId);
                formationId = weboSet.getString("RESV_FORMATION_ID");
                log.debug("formationId " + formationId);
                // Percentages become fractions here, so a stored 80 turns into 0.8.
                oilPct = weboSet.getDouble("OIL_PCT") / 100;
                gasPct = weboSet.getDouble("GAS_PCT") / 100;
                conPct = weboSet.getDouble("COND_PCT") / 100;
                watPct = weboSet.getDouble("WATER_PCT") / 100;

                log.debug("oilPct= " + oilPct + " gasPct= " + gasPct + " condPct= " + conPct + " watPct= " + watPct);
                double boreOilPct = 0, boreGasPct = 0, boreWatPct = 0, boreConPct = 0;
                double boreIntOilPct = 0, boreIntGasPct = 0, boreIntWatPct = 0, boreIntConPct = 0;


                // If contrubution (oil, gas or condensate) is non zero, find stream
                if (oilPct > 0 || gasPct > 0 || conPct > 0) {
                    // Water is not part of the gate above, so an interval with only a water
                    // percentage is skipped. No stream is looked up for such an interval and no
                    // entry is added. For each qualifying interval, the stream is resolved from
                    // phase, block and formation by EcDp_Well_Reservoir.findBlockFormationStream.
                    cstmt = conn.prepareCall(blockFormationCall);
                    cstmt.registerOutParameter(1, Types.VARCHAR);
                    cstmt.setString(2, streamPhase);
                    cstmt.setString(3, blockId);
                    cstmt.setString(4, formationId);
                    log.debug("streamPhase " + streamPhase);
                    log.debug("blockId " + blockId);
                    log.debug("formationId " + formationId);
                    cstmt.execute();
                    // The returned id overwrites streamId. After the loop, streamId holds the
                    // stream of the last qualifying interval, which the final check relies on.
                    streamId = cstmt.getString(1);
                    log.debug("Stream Id" + streamId);

                    // find contribution of the stream by the well bore
                    statement = "SELECT  OIL_CONTRIB_PCT,  GAS_CONTRIB_PCT, " +
                                " COND_CONTRIB_PCT,  WATER_CONTRIB_PCT " +
                                " FROM webo_split_factor wsf, webo_bore wb " +
                                "WHERE wb.object_id = ?" +
                                " AND wb.well_id = ?" +
                                " AND wsf.well_bore_id = wb.object_id" +
                                " AND Nvl(wsf.end_date, to_date('01.01.3045', 'dd.mm.yyyy')) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
                                " AND daytime = ( " +
                                " \tSELECT MAX(daytime)" +
                                " \tFROM webo_split_factor ws" +
                                " \tWHERE ws.object_id =  wsf.object_id" +
                                " \tAND daytime <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) ";
                    // This is the bore-level split for this bore of this well. It uses the version
                    // with the latest daytime at or before the given one and an end date after it,
                    // where an open end counts as a far-future date.
                    pstmt = conn.prepareStatement(statement);
                    pstmt.setString(1, boreId);
                    pstmt.setString(2, wellId);
                    pstmt.setString(3, daytime);
                    pstmt.setString(4, daytime);
                    log.debug("Statement: " + statement);
                    success = pstmt.execute();

                    // When no bore split row exists, the bore fractions are 0. Because the final
                    // factor is a product, that interval then contributes 0 for every phase.
                    if (success) {
                        ResultSet weboSplit = pstmt.getResultSet();

                        // If stream contribution defined on the bore level, extract them
                        if (weboSplit.next()) {
                            boreOilPct = weboSplit.getDouble("OIL_CONTRIB_PCT") / 100;
                            boreGasPct = weboSplit.getDouble("GAS_CONTRIB_PCT") / 100;
                            boreConPct = weboSplit.getDouble("COND_CONTRIB_PCT") / 100;
                            boreWatPct = weboSplit.getDouble("WATER_CONTRIB_PCT") / 100;
                        }

                        // Else set contributions to 0
                        else {
                            boreOilPct = 0;
                            boreGasPct = 0;
                            boreWatPct = 0;
                            boreConPct = 0;
                        }
                        weboSplit.close();
                    }
                    log.debug("boreOilPct= " + boreOilPct + " boreGasPct= " + boreGasPct + " boreConPct= " + boreConPct + " boreWatPct= " + boreWatPct);

                    // Now check for a split on the interval level
                    statement = "SELECT  OIL_PCT,  GAS_PCT,  COND_PCT,  WATER_PCT " +
                                " FROM webo_interval_gor wbis, webo_interval wbi " +
                                "WHERE wbi.object_id = ?" +
                                " AND wbi.well_bore_id = ?" +
                                " AND wbis.object_id = wbi.object_id" +
                                " AND Nvl(wbis.end_date, to_date('01.01.3045', 'dd.mm.yyyy')) > to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS') " +
                                " AND daytime = ( " +
                                " \tSELECT MAX(daytime)" +
                                " \tFROM webo_interval_gor ws" +
                                " \tWHERE ws.object_id =  wbis.object_id" +
                                " \tAND daytime <= to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS')) ";
                    // This is the interval-level split from webo_interval_gor for this interval of
                    // this bore. The version is chosen the same way, by latest daytime and an end
                    // date after the given time.
                    pstmt = conn.prepareStatement(statement);
                    pstmt.setString(1, boreIntId);
                    pstmt.setString(2, boreId);
                    pstmt.setString(3, daytime);
                    pstmt.setString(4, daytime);
                    log.debug("Statement: " + statement);
                    success = pstmt.execute();

                    // A missing interval split also leaves its fractions at 0, which zeroes this
                    // interval's product factors.
                    if (success) {
                        ResultSet weboIntSplit = pstmt.getResultSet();

                        // If stream contribution defined on the interval level, extract them
                        if (weboIntSplit.next()) {
                            boreIntOilPct = weboIntSplit.getDouble("OIL_PCT") / 100;
                            boreIntGasPct = weboIntSplit.getDouble("GAS_PCT") / 100;
                            boreIntConPct = weboIntSplit.getDouble("COND_PCT") / 100;
                            boreIntWatPct = weboIntSplit.getDouble("WATER_PCT") / 100;
                        }

                        // Else set contributions to 0
                        else {
                            boreIntOilPct = 0;
                            boreIntGasPct = 0;
                            boreIntWatPct = 0;
                            boreIntConPct = 0;
                        }
                        weboIntSplit.close();
                    }

                }
                log.debug("boreIntOilPct= " + boreIntOilPct + " boreIntGasPct= " + boreIntGasPct + " boreIntWatPct= " + boreIntWatPct + " boreIntConPct= " + boreIntConPct);
                // Add the stream with its total contribution factors
                if (oilPct > 0 || gasPct > 0 || conPct > 0) {
                    log.debug("Adding element to vector");
                    // Each qualifying interval adds one entry, even when several resolve to the
                    // same stream. Each factor is the interval share times the bore share times
                    // the interval-level share. For example, oil 80, bore oil 50 and interval oil
                    // 100 give 0.8 × 0.5 × 1.0 = 0.4. Water uses the same product even though
                    // water did not open the gate.
                    streamNameVector.addElement(streamId);
                    boreVector.addElement(boreId);
                    oilSplitFactorVector.addElement(new Double(oilPct * boreOilPct * boreIntOilPct));
                    gasSplitFactorVector.addElement(new Double(gasPct * boreGasPct * boreIntGasPct));
                    watSplitFactorVector.addElement(new Double(watPct * boreWatPct * boreIntWatPct));
                    conSplitFactorVector.addElement(new Double(conPct * boreConPct * boreIntConPct));
                }
            }
        } catch (SQLException sqlE) {
            // Failures are rethrown with the well id and the original message; the original
            // exception is not attached as cause.
            throw new Exception("Not able to find quality stream for well: " + wellId + " \n\t" + sqlE.getMessage());
        } catch (Exception e) {
            throw new Exception("Not able to find quality stream for well: " + wellId + " \n\t" + e.getMessage());
        } finally {
            if (pstmt != null)
                pstmt.close();
            if (cstmt != null)
                cstmt.close();

            ConnectionFactory.cleanUp(conn, null, null);
        }


        // A stream counts as found unless streamId is null or still the initial empty literal.
        // Otherwise neither path resolved a stream, and the call fails after resources have been
        // released.
        if (streamId != null && streamId != "") {
            log.debug("returnValue = " + returnValue.toString());
            return returnValue;
        } else
            throw new Exception("No quality stream defined for well " + wellId);

    }


    /**
     * getProcessTrainIdFromWellId
     * Gets the process train of a well.
     */
    public String getProcessTrainIdFromWellId(String wellId) throws Exception {
        // Returns null when the well has no OV_WELL row or when the lookup fails, because errors
        // are logged at info level rather than rethrown. If the object id matches several rows,
        // the last one wins.
        String statement = null;
        PreparedStatement pstmt = null;
        String processTrain = null;

        try {

            conn = ConnectionFactory.getConnection();
            statement = " SELECT PROCESS_TRAIN_ID FROM OV_WELL" +
                        " WHERE OBJECT_ID = ?";

            log.debug("Statment: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setString(1, wellId);
            pstmt.execute();
            ResultSet rs = pstmt.getResultSet();

            while (rs.next()) {
                processTrain = rs.getString("PROCESS_TRAIN_ID");
                log.debug("processTrain " + processTrain);
            }

        } catch (Exception e) {
            log.info("Not able to find process train for " + e.getMessage(), e);
        } finally {
            if (pstmt != null)
                pstmt.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }
        return processTrain;
    }

    /**
     * getTestNo
     * gets test No
     */
    public double getTestNo(String result_no) throws Exception {
        // Returns the value that EC_PTST_RESULT.test_no gives for a result number. It is read as a
        // double, so a null function result comes back as 0.0.
        CallableStatement cstmt = null;
        double test_no = 0.0;
        String sql = "";
        ResultSet rs = null;

        try {
            log.debug("getTestNo result_no is " + result_no);
            conn = ConnectionFactory.getConnection();

            // Get function call
            sql = "? = call EC_PTST_RESULT.test_no(?)";

            cstmt = conn.prepareCall("{" + sql + "}");
            log.debug("sql " + sql);

            // Parameters
            cstmt.registerOutParameter(1, Types.DOUBLE);
            cstmt.setString(2, result_no);
            log.debug("result_no " + result_no);
            log.debug("before executeQuery");
            // The function result is taken from out parameter 1 after execution, not from the
            // returned result set.
            rs = cstmt.executeQuery();
            log.debug("after executeQuery");
            log.debug("before getDouble");
            test_no = cstmt.getDouble(1);
            log.debug("after getDouble");
        } catch (SQLException sqlE) {
            throw new SQLException("Not able to find test_no  \n\t" + sqlE.getMessage());
        } catch (Exception e) {
            throw new Exception("Not able to read test_no for result_no = " + result_no + " \n\t" + e.getMessage());
        } finally {
            if (cstmt != null) {
                cstmt.close();
            }

            ConnectionFactory.cleanUp(conn, null, null);
        }
        log.debug("test_no " + test_no);
        return test_no;
    }


    /**
     * getFlowlineId
     * Gets the flowline object_id from the result_no
     */
    public String getFlowlineId (int result_no) throws Exception {
        // Takes the result number as an int, bound with setInt, unlike the String result numbers
        // used by the rate methods. Returns null when PFLW_RESULT has no row for it, and the last
        // OBJECT_ID when there are several.
        String statement = null;
        PreparedStatement pstmt = null;
        String flowlineId = null;
        ResultSet rs = null;

        try {
            conn = ConnectionFactory.getConnection();
            statement = " SELECT OBJECT_ID FROM PFLW_RESULT WHERE RESULT_NO = ?";

            log.debug("Statement: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setInt(1,result_no);

            pstmt.execute();
            rs = pstmt.getResultSet();
            while (rs.next()) {
                flowlineId = rs.getString(1);
                log.debug("Found flowlineID " + flowlineId);
            }
        } catch (Exception e) {
            throw new Exception("Not able to find flowline object_id for result_no " + result_no + " \n\t" + e.getMessage());
        } finally {
            if (pstmt != null)
                pstmt.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }

        return flowlineId;

    }

    /**
     * getTestDeviceMeasType
     * Gets the calculation base of the test device
     */
    public String getTestDeviceMeasType (String object_id) throws Exception {
        // Reads pt_calc_base from ov_test_device. Returns null when the device is unknown or the
        // column itself is null, and the last value if several rows match.
        String statement = null;
        PreparedStatement pstmt = null;
        String measType = null;
        ResultSet rs = null;


        try {
            conn = ConnectionFactory.getConnection();
            statement = " SELECT pt_calc_base FROM ov_test_device WHERE object_id = ?";

            log.debug("Statement: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setString(1,object_id);

            pstmt.execute();
            rs = pstmt.getResultSet();
            while (rs.next()) {
                measType = rs.getString(1);
            }
        } catch (Exception e) {
            throw new Exception("Not able to find Measurment Type for TestDevice " + object_id + " \n\t" + e.getMessage());
        } finally {
            if (pstmt != null)
                pstmt.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }

        return measType;

    }



    /**
     * getWellReferenceValue
     * gets Well Reference Values
     */
    public double getWellReferenceValue(String wellId, String attributeName, String daytime) throws Exception {
        // refValue starts at 1.0, but a successful call replaces it with the function result and a
        // failed call throws. A null attribute value therefore comes back as 0.0.
        CallableStatement cstmt = null;
        String sql = "";
        ResultSet rs = null;
        double refValue = 1.0;

        try {
            log.debug("getWellReferenceValue ");
            conn = ConnectionFactory.getConnection();

            // Get function call
            sql = "? = call EcDp_Well_Ref_Values.getAttribute (?, ?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'))";


            // Parameter 1 is the returned value, 2 the well, and 3 the attribute name, passed
            // straight to EcDp_Well_Ref_Values.getAttribute. Parameter 4 is the daytime string,
            // converted with the same pattern as the other lookups.
            cstmt = conn.prepareCall("{" + sql + "}");
            log.debug("sql " + sql);

            // Parameters
            cstmt.registerOutParameter(1, Types.DOUBLE);
            cstmt.setString(2, wellId);
            log.debug("wellId " + wellId);
            cstmt.setString(3, attributeName);
            log.debug("attributeName " + attributeName);
            cstmt.setString(4, daytime);
            log.debug("daytime " + daytime);

            rs = cstmt.executeQuery();
            log.debug("daytime to_date('" + daytime + "', 'YYYY-MM-DD\"T\"HH24:MI:SS')");
            refValue = cstmt.getDouble(1);

        } catch (SQLException sqlE) {
            throw new SQLException("Not able to find wells  \n\t" + sqlE.getMessage());
        } catch (Exception e) {
            throw new Exception("Not able to find standard densities for well " + wellId + " \n\t" + e.getMessage());
        } finally {
            if (cstmt != null) {
                cstmt.close();
            }

            ConnectionFactory.cleanUp(conn, null, null);
        }

        return refValue;
    }

    /**
     * getFlowingWellId
     * Gets the object_id of a flowing well from the result_no
     */
    public String getFlowingWellId(int result_no) throws Exception {
        // Reads from TV_ACTIVE_RESULT_WELL, keeping only rows with FLOWING = 'Y'. If several wells
        // flow on the result, only the last id returned comes back, and null when none does.
        String statement = null;
        PreparedStatement pstmt = null;
        String flowWellId = null;
        ResultSet rs = null;

        try {
            conn = ConnectionFactory.getConnection();
            statement = " SELECT OBJECT_ID FROM TV_ACTIVE_RESULT_WELL WHERE FLOWING = 'Y' AND RESULT_NO = ?";

            log.debug("Well Statement: " + statement);
            pstmt = conn.prepareStatement(statement);
            pstmt.setInt(1,result_no);

            pstmt.execute();
            rs = pstmt.getResultSet();
            while (rs.next()) {
                flowWellId = rs.getString(1);
                log.debug("Found flowWellId " + flowWellId);
            }
        } catch (Exception e) {
            throw new Exception("Not able to find flowing well object_id for result_no " + result_no + " \n\t" + e.getMessage());
        } finally {
            if (pstmt != null)
                pstmt.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }

        return flowWellId;

    }


}
