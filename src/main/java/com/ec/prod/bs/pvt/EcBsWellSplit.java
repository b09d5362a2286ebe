/*
 * Computes each well's share of the theoretical oil, gas, condensate and water rates for one test
 * result. CreateTheoreticalWellSpilt reads one row per well from TV_PVT_PT_THEOR_WELLS for the
 * result number and sums the four rates across wells. It then divides each well's rate by that
 * sum, falling back to an even share when a sum is zero. The result maps each well's OBJECT_ID to
 * a Hashtable of its name and four fractions.
 */
package com.ec.prod.bs.pvt;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class EcBsWellSplit {

    static Logger log = Logger.getLogger(EcBsWellSplit.class.getName());

    /**
     * A connection is opened on each call and released in the finally block of the same call.
     */
    private Connection conn = null;

    public Hashtable CreateTheoreticalWellSpilt(String resultNo) throws
        Exception {

        Hashtable returnValue = new Hashtable();

        PreparedStatement pstmt = null;
        

        try {

            // The arrays hold at most 100 wells. A 101st row throws
            // ArrayIndexOutOfBoundsException, which the catch wraps.
            double[] allWellSepOilRate = new double[100];
            double[] allWellSepGasRate = new double[100];
            double[] allWellSepConRate = new double[100];
            double[] allWellSepWatRate = new double[100];

            double[] wellOilPart = new double[100];
            double[] wellGasPart = new double[100];
            double[] wellConPart = new double[100];
            double[] wellWatPart = new double[100];

            String[] wellNames = new String[100];

            double wellsTotOilRate = 0.0;
            double wellsTotGasRate = 0.0;
            double wellsTotConRate = 0.0;
            double wellsTotWatRate = 0.0;

            int count = 0;


            conn = ConnectionFactory.getConnection();

            // Sett opp statement
            String statement =
                " SELECT OBJECT_ID, RESULT_NO, THEOR_NET_OIL_RATE, THEOR_GAS_RATE, THEOR_NET_COND_RATE, THEOR_WATER_RATE" +
                " FROM TV_PVT_PT_THEOR_WELLS" +
                " WHERE RESULT_NO = ? ";

            pstmt = conn.prepareStatement(statement);

            log.debug("Statment " + statement);
            
            pstmt.setString(1, resultNo);

            ResultSet rs = pstmt.executeQuery();

            while (rs.next()) {
                wellNames[count] = rs.getString("OBJECT_ID");
                allWellSepOilRate[count] =
                        rs.getDouble("THEOR_NET_OIL_RATE");
                allWellSepGasRate[count] =
                        rs.getDouble("THEOR_GAS_RATE");
                allWellSepConRate[count] =
                        rs.getDouble("THEOR_NET_COND_RATE");
                allWellSepWatRate[count] =
                        rs.getDouble("THEOR_WATER_RATE");

                // The totals add up the same columns stored per well, so the fractions of each
                // phase sum to 1 across wells.
                wellsTotOilRate += rs.getDouble("THEOR_NET_OIL_RATE");
                wellsTotGasRate += rs.getDouble("THEOR_GAS_RATE");
                wellsTotConRate += rs.getDouble("THEOR_NET_COND_RATE");
                wellsTotWatRate += rs.getDouble("THEOR_WATER_RATE");


                count++;
            }


            int noWells = count;

            Hashtable wellFraction = null;

            for (int i = 0; i < noWells; i++) {

                wellFraction = new Hashtable();

                // A well with an oil rate of 300 beside another well with 100 gets 300/400 = 0.75.
                // When a phase total is zero, every well gets 1.0/noWells; for example, four wells
                // with no gas get 0.25 each.
                wellOilPart[i] = wellsTotOilRate != 0 ? allWellSepOilRate[i] / wellsTotOilRate : 1.0 / noWells;
                wellGasPart[i] = wellsTotGasRate != 0 ? allWellSepGasRate[i] / wellsTotGasRate : 1.0 / noWells;
                wellConPart[i] = wellsTotConRate != 0 ? allWellSepConRate[i] / wellsTotConRate : 1.0 / noWells;
                wellWatPart[i] = wellsTotWatRate != 0 ? allWellSepWatRate[i] / wellsTotWatRate : 1.0 / noWells;

                wellFraction.put("WELLNAME", wellNames[i]);
                wellFraction.put("OILFRACTION", new Double(wellOilPart[i]));
                wellFraction.put("GASFRACTION", new Double(wellGasPart[i]));
                wellFraction.put("CONFRACTION", new Double(wellConPart[i]));
                wellFraction.put("WATFRACTION", new Double(wellWatPart[i]));


                // A repeated OBJECT_ID replaces the earlier entry. A null OBJECT_ID makes the
                // Hashtable put throw, and that error is wrapped below.
                returnValue.put(wellNames[i], wellFraction);
            }

            log.debug("Well fractions" + returnValue.toString());


        } catch (Exception e) {
            // Wraps any SQL or indexing failure and keeps it as the cause.
            throw new Exception("Could not convert separator rates from standard conditions \n\t" +
                                e.getMessage(), e);
        } finally {
            // Runs on both success and failure, so the connection is released before the result is
            // returned or the error propagates.
            ConnectionFactory.cleanUp(conn, null, null);
        }

        return returnValue;

    }
}
