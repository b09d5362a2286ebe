package com.ec.prod.bs.pvt;

import com.ec.eccommon.dao.model.ejb.util.DAO;
import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * This Class is used to create FluidRatios.
 */
public class EcBsFluidRatio
{
      static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(EcBsFluidRatio.class.getName());
      public EcBsFluidRatio()
      {

      }
      private DAO dao = null;
      /**
       * Both database methods share this field and overwrite it on each call, so one instance must
       * not run them concurrently.
       */
      private java.sql.Connection conn = null;

      /** Calculates the WaterCut, the relation between the free water and the oil (or condensate).
       *
       * @param stdOilVolRate
       *           Current calculated Standard Volume Oil rate in SM3/day.
       * @param stdWatVolRate
       *           Current calculated Standard Volume Water rate in SM3/day.
       * @param stdConVolRate
       *           Current calculated Standard Volume Condensate rate in SM3/day.
       * @param isCondensateProd
       *           Flag indicating either the well is a condensate producer.
       * @return double
       * @throws Exception
       */
      public double getWaterCut (double[] stdOilVolRate, double[] stdWatVolRate, double[] stdConVolRate, String isCondensateProd)  throws Exception
      {
            double tempVolRate = 0.0;
            double waterCut = 0.0;

            try {
            	
            	// If CONDENSATE producer use stdConVolRate otherwise use stdOilVolRate
                if ("Y".equalsIgnoreCase(isCondensateProd)) {
                  // The flag match ignores case. Null or any other value selects the oil rate.
                  tempVolRate  = stdConVolRate[0];
                }
                else {
                  tempVolRate  = stdOilVolRate[0];
                }

            	// A zero total returns 0.0 rather than dividing by zero.
            	if ((stdWatVolRate[0]+tempVolRate) != 0.0) {
                    // Percent of liquid. Example: water 30, oil 70 gives 30 / 100 * 100 = 30.0.
                    waterCut = (stdWatVolRate[0]/(stdWatVolRate[0]+tempVolRate))*100.0;
                }

            } catch (Exception e) {
                // Only the message is kept, and the cause and its stack trace are dropped. Null or
                // empty arrays end up here.
                throw new Exception("Not able to create WaterCut " +e.getMessage()) ;
            }
          return waterCut;
      }

      /** Calculates the Gas to Oil Ratio/Condensate Gas Ratio.
       *
       * @param stdOilVolRate
       *           Current calculated Standard Volume Oil rate in SM3/day.
       * @param stdGasVolRate
       *           Current calculated Standard Volume Gas rate in SM3/day.
       * @return double
       * @throws Exception
       */
      public double getGasOilRatio (double[] stdOilVolRate, double[] stdGasVolRate) throws Exception
      {
          double gor = 0.0;
          try {
        	  
        	  // If std Oil Volume rate not equal zero, compute the GOR 
            if (Double.compare(stdOilVolRate[0], 0.0) != 0) {
                // Example: gas 1500, oil 10 gives 150.
                gor = stdGasVolRate[0] / stdOilVolRate[0];
            }
          } catch (Exception e) {
            throw new Exception("Not able to create GasOilRatio " +e.getMessage()) ;
          }
          return  gor;
      }

      /** Calculates the Ratio between Total Standard Volume Gas and Liquid (incl. free water).
       *
       * @param stdOilVolRate
       *           Current calculated Standard Volume Oil rate in SM3/day.
       * @param stdGasVolRate
       *           Current calculated Standard Volume Gas rate in SM3/day.
       * @param stdWatVolRate
       *           Current calculated Standard Volume Water rate in SM3/day.
       * @return double
       * @throws Exception
       */
      public double getFormationGLR (double[] stdOilVolRate, double[] stdGasVolRate, double[] stdWatVolRate)  throws Exception
      {
          double glr = 0.0;
          try {
        	  
            // Condensate is not in the denominator. A zero oil plus water total returns 0.0.
            if ((stdOilVolRate[0] + stdWatVolRate[0]) != 0.0) {
            	// Example: gas 2000, oil 60, water 40 gives 2000 / 100 = 20.
            	glr = stdGasVolRate[0] / (stdOilVolRate[0] + stdWatVolRate[0]);
            }
          } catch (Exception e) {
            throw new Exception("Not able to create FormationGLR " +e.getMessage()) ;
          }
          return glr ;
      }

      public String  isGasProducer(String  objectid, String daytime)  throws Exception
      {
          String       sql   = null;
          PreparedStatement psql  = null;
          ResultSet       rs    = null;
          String       retVal = null;

          try {
            conn  = ConnectionFactory.getConnection();

            // daytime must match this pattern, with a literal T between the date and the 24-hour
            // time.
            sql = "select ec_well_version.isgasproducer(" +
                "?," +
                "to_date(" + "?" + "," + "\'" + "YYYY-MM-DD\"T\"hh24:mi:ss" + "\'" + "), '<=') from dual";

              log.debug( "Statement: " + sql);
            psql     = conn.prepareStatement(sql);
            psql.setString(1, objectid);
            psql.setString(2, daytime);
            psql.execute();
            rs = psql.getResultSet();

            // If several rows come back the last one wins. With none, null is returned.
            while (rs.next())  {
                    retVal = rs.getString(1);
            }

          } catch (Exception e) {

            throw new Exception("Not able to check well type is a Gas Producer. " + e.getMessage(), e);

          } finally {

            if (psql  != null) psql.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }
           return  retVal;
      }


      public String  isCondProducer(String  objectid, String daytime)  throws Exception
      {
          String       sql   = null;
          PreparedStatement psql  = null;
          ResultSet       rs    = null;
          String       retVal = null;

          try {
            conn  = ConnectionFactory.getConnection();

            // Same query shape as isGasProducer. EcBsNoShrink passes the result to getWaterCut,
            // which compares it to "Y".
            sql = "select ec_well_version.iscondensateproducer(" +
                "?," +
                "to_date(" + "?" + "," + "\'" + "YYYY-MM-DD\"T\"hh24:mi:ss" + "\'" + "), '<=') from dual";

                log.debug("Statement: " + sql);
            psql     = conn.prepareStatement(sql);
            psql.setString(1, objectid);
            psql.setString(2, daytime);
            psql.execute();
            rs = psql.getResultSet();

            while (rs.next())  {
                    retVal = rs.getString(1);
            }

          } catch (Exception e) {
              throw new Exception("Not able to check well type is a Condensate Producer. " + e.getMessage(), e);

          } finally {

            if (psql  != null) psql.close();
            ConnectionFactory.cleanUp(conn, null, null);
        }
           return  retVal;
      }
}
