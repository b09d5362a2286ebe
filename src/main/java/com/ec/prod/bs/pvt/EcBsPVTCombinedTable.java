/*
 * Converts a separator's oil, gas, condensate and water rates from flowing to standard conditions
 * by combining the EcBsPVTTable objects registered per well. addPVTObject must be called first to
 * fill two hashtables that share the well name taken from each rate-fraction table. With one well,
 * convertVolToStd hands the whole job to that well's table. With several, it first collects each
 * well's oil, gas and water fractions, then weights each table's Bo, Bg, Bw, Rs and standard
 * densities by them and divides the input rates by the blended factors. With no wells it throws.
 */
package com.ec.prod.bs.pvt;

import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;

/// <summary>
/// Class to apply PVT Tables on separator level
/// The PVT Table class holds methods for conversion of volumes from Well flowing Conditions to 
/// Separator Conditions (Standard Conditions)
/// 
/// </summary>
public class EcBsPVTCombinedTable
{
	
	 // Create a logger for use in this class
    static Logger log = Logger.getLogger(EcBsPVTCombinedTable.class.getName());

	 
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
			double[] stdWatDensity) throws Exception
	{	
		// Stays 0 unless the single-well path sets it from the delegated call.
		int returnValue = 0;
		try {
			EcBsPVTTable pvt=null;
			Enumeration pvtListEnumFrac = wellPVTList_.elements();
			Enumeration pvtListEnumShrink = wellPVTList_.elements();
			Enumeration keySetFrac = wellPVTList_.keys();
			Enumeration keySetShrink = wellPVTList_.keys();
			// All outputs start at zero because the multi-well path adds densities into them and
			// leaves a rate at zero when its blended factor is not positive.
			stdOilDensity[0] = 0;
			stdGasDensity[0] = 0;
			stdWatDensity[0] = 0;
			stdOilVolRate[0] = 0;
			stdGasVolRate[0] = 0;
			stdWatVolRate[0] = 0;
			stdCondVolRate[0] = 0;
			stdCondDensity[0] = 0;
		
			// PVT table for one well
			if (wellPVTList_.size() == 1)
			{
				log.debug("JEG ER HER 1 WELL! GOH");
				// The single table is used directly and its rate fractions are not read, so they
				// need not sum to one.
				pvt = (EcBsPVTTable) pvtListEnumFrac.nextElement();
				returnValue = pvt.convertVolToStd(
						fromPressure,
						fromTemperature,
						fromOilVolRate,
						fromGasVolRate,
						fromCondVolRate,
						fromWatVolRate,
						fromOilDensity,
						fromGasDensity,
						fromCondDensity,
						fromWatDensity,
						stdOilVolRate,
						stdGasVolRate,
						stdCondVolRate,
						stdWatVolRate,
						stdOilDensity,
						stdGasDensity,
						stdCondDensity,
						stdWatDensity);
			}
			// PVT table for more than one well
			else if (wellPVTList_.size() > 1)
			{
				log.debug("JEG ER HER MORE WELLS! GOH");
				String wellName = null;
				double Bo = 0;
				double Bg = 0;
				double Bw = 0;
				double Rs = 0;
				// Get the Bo, Bg, Rs for all the PVT tables.
				
				int size = wellPVTList_.size();
				// Fractions are stored by enumeration position. The second loop walks the same
				// hashtable in the same order, so index count refers to the same well in both
				// passes.
				double[] wellOilPart = new double[size];
				double[] wellGasPart = new double[size];
				double[] wellWatPart = new double[size];
				int count = 0; 
				log.debug("size " + size);
				while (pvtListEnumFrac.hasMoreElements())
				{
					pvt = (EcBsPVTTable) pvtListEnumFrac.nextElement();
					log.debug("pvt " + pvt);
					log.debug("pvtList " + pvtListEnumFrac);
					log.debug("wellPVTList_ GOH " + wellPVTList_.toString());
					
					wellName = (String) keySetFrac.nextElement();
					log.debug("wellName GOH" + wellName);

					// A well missing from rateFractionsList_, or a fraction missing from its
					// table, raises an exception here that the catch below rewraps.
					Hashtable rateFractions = (Hashtable)rateFractionsList_.get(wellName);
					log.debug("rateFractions " + rateFractions.toString());
					wellOilPart[count] = ((Double)rateFractions.get("OILFRACTION")).doubleValue();
					log.debug("wellOilPart " + wellOilPart[count]);
					wellGasPart[count] = ((Double)rateFractions.get("GASFRACTION")).doubleValue(); 
					log.debug("wellGasPart " + wellGasPart[count]);
					wellWatPart[count] = ((Double)rateFractions.get("WATFRACTION")).doubleValue();
					log.debug("wellWatPart " + wellWatPart[count]);
					count++;
					log.debug("count " + count);

				}
				// Reset so the second pass reuses the same indexes as the first.
				count = 0; 
				double[] BoValue = new double[1];
				double[] BgValue = new double[1];
				double[] BwValue = new double[1];
				double[] RsValue = new double[1];
				double[] oilDensity = new double[1];
				double[] gasDensity = new double[1];
				double[] watDensity = new double[1];
				log.debug("pvtListEnumShrink ");
				while (pvtListEnumShrink.hasMoreElements())
				{
					log.debug("pvtListEnumShrink 2");
					pvt = (EcBsPVTTable) pvtListEnumShrink.nextElement();
					log.debug("pvt " + pvt);
					log.debug("pvtList " + pvtListEnumFrac);
					log.debug("wellPVTList_ GOH " + wellPVTList_.toString());
					
					wellName = (String) keySetShrink.nextElement();
					log.debug("wellName GOH" + wellName);

					// Each table gives its own factors at the given pressure and temperature;
					// these one-element arrays are overwritten on every pass.
					pvt.getPVT(
							fromPressure,
							fromTemperature,
							BoValue,
							BgValue,
							BwValue,
							RsValue);
				
					pvt.getStandardDensities(oilDensity,gasDensity,watDensity);
					log.debug("Bo " + BoValue[0]);
					log.debug("Bg " + BgValue[0]);
					log.debug("Rs " + RsValue[0]);
					log.debug("wellOilPart " + wellOilPart[count]);
					log.debug("wellGasPart " + wellGasPart[count]);
					
					// Bo and Rs are weighted by oil fraction, Bg by gas fraction and Bw by water
					// fraction, and the matching standard densities are weighted the same way. For
					// example, oil fractions 0.6 and 0.4 with Bo 1.2 and 1.5 give Bo = 0.72 + 0.6
					// = 1.32.
					Bo = Bo + BoValue[0] * wellOilPart[count];
					Bg = Bg + BgValue[0] * wellGasPart[count];
					Bw = Bw + BwValue[0] * wellWatPart[count];
					Rs = Rs + RsValue[0] * wellOilPart[count];
					stdOilDensity[0] = stdOilDensity[0] +
						oilDensity[0] * wellOilPart[count] ;
					log.debug("stdOilDensity " + stdOilDensity[0]);
					log.debug("oilDensity " + oilDensity[0]);
					stdGasDensity[0] = stdGasDensity[0] +
						gasDensity[0] * wellGasPart[count] ;
					log.debug("stdGasDensity " + stdGasDensity[0]);
					log.debug("gasDensity " + gasDensity[0]);
					stdWatDensity[0] = stdWatDensity[0] +
						watDensity[0] * wellWatPart[count] ;
					log.debug("stdWatDensity " + stdWatDensity[0]);	
					log.debug("watDensity " + watDensity[0]);	
					count++;
				}
				log.debug("Calc Bo " + Bo);
				log.debug("Calc Bg " + Bg);
				log.debug("Calc Bw " + Bw);
				log.debug("Calc Rs " + Rs);

				// Condensate also uses the blended Bo; with Bo 1.32, an oil rate of 132 gives 100.
				// If Bo is not positive, both rates stay 0.
				if (Bo > 0){
						stdOilVolRate[0] = fromOilVolRate / Bo;
						stdCondVolRate[0] = fromCondVolRate / Bo;
				}
				log.debug("fromOilVolRate " + fromOilVolRate);
				log.debug("BoValue " + Bo);
				log.debug("stdOilVolRate " + stdOilVolRate[0]);

				// Free gas is divided by Bg when Bg is positive. Solution gas is then added from
				// condensate if there is any, else from oil: with Bg 0.005, gas 10 and oil 100 at
				// Rs 50, this gives 2000 + 5000 = 7000.
				stdGasVolRate[0] = (Bg > 0 ? fromGasVolRate / Bg : 0) + (stdCondVolRate[0] > 0 ? stdCondVolRate[0] : stdOilVolRate[0]) * Rs;
				log.debug("fromGasVolRate " + fromGasVolRate);
				log.debug("BgValue " + Bg);
				log.debug("RsValue " + Rs);
				log.debug("stdGasVolRate " + stdGasVolRate[0]);

				if (Bw > 0)
					stdWatVolRate[0] = fromWatVolRate / Bw;
				log.debug("fromWatVolRate " + fromWatVolRate);
				log.debug("BwValue " + Bw);
				log.debug("stdWatVolRate " + stdWatVolRate[0]);

			}
			else
				throw new Exception ("No wells assigned to separator, not able to convert rates to standard conditions");
		}
		catch (Exception e){
				// Every failure, including the no-wells case thrown above, is rethrown with this
				// prefix plus the original message and cause.
				throw new Exception("No wells assigned to separator, not able to convert rates to standard conditions" + e.getMessage(), e);
		}
		
		return returnValue;
	}
	
	/**
	 * Registers a well. A repeated WELLNAME replaces the earlier table and fractions, and a
	 * missing WELLNAME makes Hashtable.put throw. For the multi-well path, the fractions table
	 * must also hold OILFRACTION, GASFRACTION and WATFRACTION as Double values.
	 */
	void addPVTObject(
			EcBsPVTTable pvt,
			Hashtable rateFractions)
	{
		String wellName = (String) rateFractions.get("WELLNAME");
		wellPVTList_.put(wellName, pvt);
		rateFractionsList_.put(wellName, rateFractions);
	}

	/**
	 * Both maps use the well name as key; convertVolToStd looks up fractions by the keys of
	 * wellPVTList_.
	 */
	private Hashtable wellPVTList_ = new Hashtable();
	private Hashtable rateFractionsList_ = new Hashtable();
}
