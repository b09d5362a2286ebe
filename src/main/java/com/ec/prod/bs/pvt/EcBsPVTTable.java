/*
 * Converts flowing rates to standard conditions for one well by blending the volume factors of its
 * quality streams. setStreamFluid must supply daytime, PVTTABLE, STREAMNAME and the oil, gas and
 * water split-factor vectors before getPVT or convertVolToStd runs. getPVT asks the database
 * function EcDp_Stream_PT_Value.findInvertedFactorFromPT for Bo, Bg, Bw and Rs per stream and sums
 * them weighted by the splits. convertVolToStd divides the input rates by those sums.
 * EcBsPVTCombinedTable calls getPVT and getStandardDensities directly to blend several wells.
 */
package com.ec.prod.bs.pvt;

import com.ec.eccore.util.sql.ConnectionFactory;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/// <summary>
/// Class to apply PVT Tables on separator level
/// The PVT Table class holds methods for conversion of volumes from Well flowing Conditions to 
/// Separator Conditions (Standard Conditions)
/// 
/// </summary>

public class EcBsPVTTable
{
	
	 // Create a logger for use in this class
    static Logger log = Logger.getLogger(EcBsPVTTable.class.getName());

	 
	/**
	 * Outputs are not reset here, so a rate whose factor is not positive keeps whatever the caller
	 * placed in its array.
	 */
	public int convertVolToStd(
			double fromPressure,
			double fromTemperature,
			double fromOilVolRate,
			double fromGasVolRate,
			double fromCondVolRate,
			double fromWatVolRate,
			double fromOilDensity,
			double fromGasDensity,
			double fromCondDensity,
			double fromWatDensity,
			double[] stdOilVolRate,
			double[] stdGasVolRate,
			double[] stdCondVolRate,
			double[] stdWatVolRate,
			double[] stdOilDensity,
			double[] stdGasDensity,
			double[] stdCondDensity,
			double[] stdWatDensity)  throws Exception
	{	
		// Get the Bo, Bg, Rs for Pressure and Temperature.
		try {
			double[] BoValue = new double[1];
			double[] BgValue = new double[1];
			double[] BwValue = new double[1];
			double[] RsValue = new double[1];
	
			log.debug("JEG ER HER! GOH");
	
			getPVT(
					fromPressure,
					fromTemperature, 
					BoValue,
					BgValue,
					BwValue,
					RsValue);
				
			// Only one of condensate or oil is converted: when condensate is above 0, the oil
			// output is not written. With Bo 1.25 and no condensate, an oil rate of 125 gives 100.
			if (BoValue[0] > 0)
					if (fromCondVolRate > 0)
					stdCondVolRate[0] = fromCondVolRate / BoValue[0];
					else 
					stdOilVolRate[0] = fromOilVolRate / BoValue[0];
			log.debug("fromOilVolRate " + fromOilVolRate);
			log.debug("BoValue " + BoValue[0]);
			log.debug("stdOilVolRate " + stdOilVolRate[0]);
	
			// Gas in solution is taken from the condensate rate when there is condensate, otherwise from the oil rate
			if (stdCondVolRate[0] > 0){
					// Free gas is divided by Bg only when Bg is positive, else it adds 0; with Bg
					// 0.005, gas 10, oil 100 and Rs 50, this gives 2000 + 5000 = 7000.
					stdGasVolRate[0] = (BgValue[0] > 0 ? fromGasVolRate / BgValue[0] : 0) + stdCondVolRate[0] * RsValue[0];
				}
				else
					stdGasVolRate[0] = (BgValue[0] > 0 ? fromGasVolRate / BgValue[0] : 0) + stdOilVolRate[0] * RsValue[0];
				
			log.debug("fromGasVolRate " + fromGasVolRate);
			log.debug("BoValue " + BoValue[0]);
			log.debug("RsValue " + RsValue[0]);
			log.debug("stdGasVolRate " + stdGasVolRate[0]);
	
			if (BwValue[0] > 0)
				stdWatVolRate[0] = fromWatVolRate / BwValue[0];
			log.debug("fromWatVolRate " + fromWatVolRate);
			log.debug("BwValue " + BwValue[0]);
			log.debug("stdWatVolRate " + stdWatVolRate[0]);
	
			// Densities come from setStandardDensities, not from the input densities, which are
			// not read; condensate density is not written.
			stdOilDensity[0] = stdOilDensity_;
			log.debug("stdOilDensity " + stdOilDensity[0]);
			stdGasDensity[0] = stdGasDensity_;
			log.debug("stdGasDensity " + stdGasDensity[0]);
			stdWatDensity[0]= stdWatDensity_;
			log.debug("stdWatDensity " + stdWatDensity[0]);
		}
		catch (Exception e) {
			// The cause is kept, so database errors from getPVT stay visible to the caller.
			throw new Exception("Not able to perform Table convert: " + e.getMessage(), e);
		}
		return 0;
	}

	Hashtable getStreamFluid()
	{
		return streamFluid_;
	}
	
	void setStreamFluid(Hashtable streamFluid)
	{
		streamFluid_ = streamFluid;
	}

	void getPVT(
			double pressure,
			double temperature,
			double[] BoValue,
			double[] BgValue,
			double[] BwValue,
			double[] RsValue) throws Exception
	{
		try {
		log.debug("getPVT");
		// daytime must match the format YYYY-MM-DD"T"HH24:MI:SS that to_date uses in
		// findInvertedFactorFromPT.
		String daytime = (String) streamFluid_.get("daytime");
		Vector pvtData = (Vector) streamFluid_.get("PVTTABLE");
		Vector streamNames = (Vector) streamFluid_.get("STREAMNAME");
		
		Vector oilSplitFactorVector = (Vector) streamFluid_.get("OILSPLITFACTOR");
		log.debug("oilSplitFactorVector " + oilSplitFactorVector.toString());
		Vector gasSplitFactorVector = (Vector) streamFluid_.get("GASSPLITFACTOR");
		log.debug("gasSplitFactorVector " + gasSplitFactorVector.toString());
		Vector watSplitFactorVector = (Vector) streamFluid_.get("WATSPLITFACTOR");
		log.debug("watSplitFactorVector " + watSplitFactorVector.toString());
		
		BoValue[0] = 0;
		BgValue[0] = 0;
		BwValue[0] = 0;
		RsValue[0] = 0;

		Enumeration streamEnum = streamNames.elements();
		Enumeration pvtEnum = pvtData.elements();
		Enumeration oilEnum = oilSplitFactorVector.elements();
		Enumeration gasEnum = gasSplitFactorVector.elements();
		Enumeration watEnum = watSplitFactorVector.elements();
		
		Hashtable pvtTable = null;
		String qualityStream = null;
		
		double oilPart = 0;
		double gasPart = 0;
		double watPart = 0;
		
		double BoPart = 0;
		double BgPart = 0;
		double BwPart = 0;
		double RsPart = 0;
		
		// Every stream is used whatever the split totals. The split vectors and PVTTABLE are read
		// in step with STREAMNAME and must be at least as long.
		while (streamEnum.hasMoreElements())
		{
			oilPart = ((Double) oilEnum.nextElement()).doubleValue();
			gasPart = ((Double) gasEnum.nextElement()).doubleValue();
			watPart = ((Double) watEnum.nextElement()).doubleValue();
						
			qualityStream = (String) streamEnum.nextElement();
			log.debug("qualityStream " + qualityStream);
			pvtTable = (Hashtable) pvtEnum.nextElement();

			// These table vectors are fetched only for logging, and a missing key makes the
			// toString calls below throw; the factors themselves come from the database.
			Vector pressureVector  = (Vector) pvtTable.get("Pressure");
			Vector temperatureVector = (Vector) pvtTable.get("Temperature");
			Vector Bo = (Vector) pvtTable.get("Bo");
			Vector Bg = (Vector) pvtTable.get("Bg");
			Vector Bw = (Vector) pvtTable.get("Bw");
			Vector Rs = (Vector) pvtTable.get("Rs");
		
			log.debug("pressure " + pressure);
			log.debug("temperature " + temperature);
			log.debug("pressureVector " + pressureVector.toString());
			log.debug("temperatureVector " + temperatureVector.toString());
			log.debug("Bg " + Bg.toString());
			log.debug("Bw " + Bw.toString());
			log.debug("Rs " + Rs.toString());
			log.debug("getPVT 4");
		
			// Four database calls per stream, each opening its own connection, so two streams mean
			// eight calls.
			BoPart = findInvertedFactorFromPT(qualityStream, daytime, pressure, temperature, "BO");
			log.debug("getPVT 5");
			BgPart = findInvertedFactorFromPT(qualityStream, daytime, pressure, temperature, "BG");
			log.debug("getPVT 6");
			BwPart = findInvertedFactorFromPT(qualityStream, daytime, pressure, temperature, "BW");
			log.debug("getPVT 7");
			RsPart = findInvertedFactorFromPT(qualityStream, daytime, pressure, temperature, "RS");
			log.debug("getPVT 8");

			// Bo and Rs use the oil split, Bg the gas split and Bw the water split: oil splits 0.7
			// and 0.3 with Bo 1.2 and 1.4 give 0.84 + 0.42 = 1.26.
			BoValue[0] = BoValue[0] + BoPart * oilPart;
			log.debug("getPVT 9");
			BgValue[0] = BgValue[0] + BgPart * gasPart;
			log.debug("getPVT 10");
			BwValue[0] = BwValue[0] + BwPart * watPart;
			log.debug("getPVT 11");
			RsValue[0] = RsValue[0] + RsPart * oilPart;
			log.debug("getPVT 12");
		}// end while loop

		}
		catch (Exception e){	   
			// Any failure, including database errors, is rewrapped with this prefix and the
			// original cause.
			throw new Exception("Not able to create PVT for interpolation" + e.getMessage(), e);
		}

	}// end void getPVT

	void setStandardDensities(
			double oilDensity,	
			double gasDensity,
			double watDensity)
	{
		stdOilDensity_ = oilDensity;
		stdGasDensity_ = gasDensity;
		stdWatDensity_ = watDensity;
	}
	
	void getStandardDensities(double[] oilDensity,
			double[] gasDensity,
			double[] watDensity) 
	{
		oilDensity[0] = stdOilDensity_;
		gasDensity[0] = stdGasDensity_;
		watDensity[0] = stdWatDensity_;
	}
	
	/**
	 * Returns one factor, named BO, BG, BW or RS, for a stream at a given time, pressure and
	 * temperature. It uses a callable statement whose first parameter is the DOUBLE result.
	 */
	private double findInvertedFactorFromPT(String streamId, String daytime, double pressure, double temperature, String factor) throws Exception
	{
		Connection conn = null;
		CallableStatement cstmt = null;
		double retVal = 0.0;

		boolean connected = false;
		String sql = "";
		  ResultSet rs = null;

		try {

			conn = ConnectionFactory.getConnection();
			sql =
				"? = call EcDp_Stream_PT_Value.findInvertedFactorFromPT(?, to_date(?, 'YYYY-MM-DD\"T\"HH24:MI:SS'), ?, ?, ?)";

			cstmt = conn.prepareCall("{" + sql + "}");

			log.debug("sql " + sql);
			
			cstmt.registerOutParameter(1, Types.DOUBLE);
		     cstmt.setString(2,streamId);
		     cstmt.setString(3,daytime);	
		     cstmt.setDouble(4,pressure);	
		     cstmt.setDouble(5,temperature);	
		     cstmt.setString(6,factor);	
		     
		     rs = cstmt.executeQuery();
			
		     // The value is read from the out parameter, not from the result set.
		     retVal = cstmt.getDouble(1);

			 
		} catch (SQLException sqlE) {
			// SQL errors are rethrown as a new SQLException carrying the message only; other
			// errors name the factor and stream.
			throw new SQLException("Not able to find wells  \n\t" + sqlE.getMessage());
		} catch (Exception e) {
			throw new Exception("Not able to read " + factor + "factor for quality stream " + streamId +
								" \n\t" +
								e.getMessage());
		} finally {
			// The statement and connection are released on every path, including after an error.
			if (cstmt != null){
				cstmt.close();
			}
			ConnectionFactory.cleanUp(conn,null,null);
		}
		
		return retVal;

	}  // end method


	/**
	 * Read only by convertVolToStd and getStandardDensities; these stay 0 until
	 * setStandardDensities is called.
	 */
	private double stdOilDensity_ = 0;
	private double stdGasDensity_ = 0;
	private double stdWatDensity_ =0;
	private Hashtable streamFluid_ = null;

}
