/*
 * Converts rates between flowing and standard conditions using shrinkage factors blended across
 * quality streams. Before either conversion runs, setStreamFluid must supply the PVTTABLE,
 * STREAMNAME, OILSPLITFACTOR and GASSPLITFACTOR vectors, and setStandardDensities the standard
 * densities. getPVT walks the streams in step and sums each EcDsPVTShrinkage's oil shrinkage, gas
 * shrinkage and gas in solution, weighted by the split factors. convertVolToStd multiplies the
 * input rates by these sums, while convertVolFromStd divides by them.
 */
package com.ec.prod.bs.pvt;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

/// <summary>
/// Class to apply PVT Consatants on separator level, methods includes
/// the conversion of volumes from Well Flowing Condtion to Separator Condition (Standard Condition)
/// 
/// </summary>

/*
 * Rs is always weighted by the oil split factor.
 */

public class EcBsPVTShrinkage
{
	
	 // Create a logger for use in this class
    static Logger log = Logger.getLogger(EcBsPVTShrinkage.class.getName());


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
		double[] shrinkageFactor = new double[1];
		double[] gasOilRatio = new double[1];
		double[] Bg = new double[1];
		try {
			// getPVT fills the three one-element arrays: shrinkageFactor with the oil-weighted oil
			// shrinkage, Bg with the gas-weighted gas shrinkage and gasOilRatio with the
			// oil-weighted gas in solution.
			getPVT(
					fromPressure,
					fromTemperature,
					fromGasDensity,
					shrinkageFactor,
					Bg,
					gasOilRatio);
			
			// Factors multiply here, so a shrinkage of 0.9 turns an oil rate of 100 into 90.
			stdOilVolRate[0] = fromOilVolRate * shrinkageFactor[0];
			stdCondVolRate[0] = fromCondVolRate * shrinkageFactor[0];
			log.debug("fromOilVolRate " + fromOilVolRate);
			log.debug("fromCondVolRate " + fromCondVolRate);
			log.debug("shrinkageFactor " + shrinkageFactor[0]);

			// Solution gas comes from condensate when there is any, else from oil: gas 10 with
			// factor 2 and oil 90 at ratio 50 give 20 + 4500 = 4520.
			if (stdCondVolRate[0] > 0){
				stdGasVolRate[0] = fromGasVolRate * Bg[0] + stdCondVolRate[0] * gasOilRatio[0];
			}
			else
				stdGasVolRate[0] = fromGasVolRate * Bg[0] + stdOilVolRate[0] * gasOilRatio[0];
			
			log.debug("fromGasVolRate " + fromGasVolRate);
			log.debug("Bg " + Bg[0]);
			log.debug("stdOilVolRate " + stdOilVolRate[0]);
			log.debug("gasOilRatio " + gasOilRatio[0]);
			log.debug("stdGasVolRate " + stdGasVolRate[0]);

			// Water passes through unchanged, and water density comes from the input rather than
			// the stored standard value.
			stdWatVolRate[0] = fromWatVolRate;
			stdOilDensity[0] = oilStandardDensity_;
			stdGasDensity[0] = gasStandardDensity_;
			stdWatDensity[0]= fromWatDensity;
		}
		catch (Exception e) {
			// Rethrown with the message only, so the original cause is not attached.
			throw new Exception(e.getMessage());
		}
		
		return 0;
	}

	public int convertVolFromStd(
			double toPressure,
			double toTemperature,
			double stdOilVolRate,
			double stdGasVolRate,
			double stdCondVolRate,
			double stdWatVolRate,
			double stdOilDensity,
			double stdGasDensity,
			double stdCondDensity,
			double stdWatDensity,
			double[] toOilVolRate,
			double[] toGasVolRate,
			double[] toCondVolRate,
			double[] toWatVolRate,
			double[] toOilDensity,
			double[] toGasDensity,
			double[] toCondDensity,
			double[] toWatDensity) throws Exception
	{	
		double[] Bo = new double[1];
		double[] Bg = new double[1];
		double[] Rs = new double[1];
		try {
			getPVT(toPressure,
					toTemperature,
					stdGasDensity,
					Bo,
					Bg,
					Rs);

			// Oil is left untouched when Bo is zero; condensate outputs and oil and gas densities
			// are not written by this method.
			if (Bo[0] != 0)
				toOilVolRate[0] = stdOilVolRate / Bo[0];
			if (Bg[0] != 0)
			{
				// Solution gas, the oil rate times Rs, is removed before free gas is scaled; when
				// Bg is zero the remainder is returned unscaled.
				toGasVolRate[0] = (stdGasVolRate - stdOilVolRate * Rs[0]) / Bg[0];
			}
			else
			{
				toGasVolRate[0] = stdGasVolRate - stdOilVolRate * Rs[0];
			}
			toWatVolRate[0] = stdWatVolRate;
			
			toWatDensity[0] = stdWatDensity;
		}
		catch (Exception e) {
			throw new Exception(e.getMessage());
		}
		return 0;
	}

	void setStreamFluid(Hashtable streamFluid)
	{
		streamFluid_ = streamFluid;
	}
	
	void setStandardDensities(
			double oilDensity,	
			double gasDensity,
			double watDensity)
	{
		oilStandardDensity_ = oilDensity;
		gasStandardDensity_ = gasDensity;
		watStandardDensity_ = watDensity;
	}

	void getStandardDensities(double[] oilDensity,
			double[] gasDensity,
			double[] watDensity) 
	{
		oilDensity[0] = oilStandardDensity_;
		gasDensity[0] = gasStandardDensity_;
		watDensity[0] = watStandardDensity_;
	}

	/**
	 * Outputs start at zero, so if the stream vectors are empty all three factors are 0.
	 */
	void getPVT(
			double pressure,
			double temperature,
			double fromGasDensity,
			double[] Bo,
			double[] Bg,
			double[] Rs) throws Exception
	{
		Vector pvtData = (Vector) streamFluid_.get("PVTTABLE");
		Vector streamNames = (Vector) streamFluid_.get("STREAMNAME");
		
		Vector oilSplitFactorVector = (Vector) streamFluid_.get("OILSPLITFACTOR");
		Vector gasSplitFactorVector = (Vector) streamFluid_.get("GASSPLITFACTOR");
		
		Bo[0] = 0;
		Bg[0] = 0;
		Rs[0] = 0;

		Enumeration streamEnum = streamNames.elements();
		Enumeration pvtEnum = pvtData.elements();
		Enumeration oilEnum = oilSplitFactorVector.elements();
		Enumeration gasEnum = gasSplitFactorVector.elements();
		
		String qualityStream = null;
		double gasTotal = 0;
		double oilTotal = 0;

		double gasPart = 0;
		double oilPart = 0;
		
		double BoPart = 0;
		double BgPart = 0;
		double RsPart = 0;
		
		EcDsPVTShrinkage shrinkage = null;
		// Accumulate split-weighted factors until both the oil and the gas split reach 1
		while (streamEnum.hasMoreElements() && (oilTotal < 1 || gasTotal < 1))
		{
			// All four vectors are advanced in step and must share stream order. With splits 0.5,
			// 0.5, 0.3 for both phases, the loop stops after the second stream and the third is
			// ignored.
			oilPart = ((Double) oilEnum.nextElement()).doubleValue();
			oilTotal = oilTotal + oilPart;
			
			gasPart = ((Double) gasEnum.nextElement()).doubleValue();
			gasTotal = gasTotal + gasPart;

			qualityStream = (String) streamEnum.nextElement();
			shrinkage = (EcDsPVTShrinkage) pvtEnum.nextElement();
			
			BoPart = shrinkage.calculateOilShrinkage(pressure,temperature);

			BgPart = shrinkage.calculateGasShrinkage(pressure,temperature);

			RsPart = shrinkage.calculateGasInSolution(pressure,temperature);
	
			Bo[0] = Bo[0] + BoPart * oilPart;
			Bg[0] = Bg[0] + BgPart * gasPart;
			Rs[0] = Rs[0] + RsPart * oilPart ;
		}
	}

	/**
	 * Set only by setStandardDensities; convertVolToStd returns the oil and gas values.
	 */
	private double gasStandardDensity_ = 0;
	private double oilStandardDensity_ = 0;
	private double watStandardDensity_ =0;
	private Hashtable streamFluid_ = null;

}
