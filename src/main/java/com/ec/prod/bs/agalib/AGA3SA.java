package com.ec.prod.bs.agalib;

/**
 * Wraps calls to com.ec.prod.bs.agalib.dll
 */
public class AGA3SA extends AGALIB  {
	static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(AGA3SA.class);
	public synchronized native static int ORIFICE(int calcMethod, double orificeDiameter, double pipeDiameter,
			int tapType, double basePressure, double baseTemperature,
			int fluidType, double specificGravity,
			double pressure, double temperature, double compressibility, double viscosity, double isentropicExponent, double differentialPressure,
			int flowUnits, double flowRate, double energyRate, int rateUnits,
			double upstreamDensity, double downstreamDensity,
			double expansionFactor, double dischargeCoefficient, DoubleValue massFlowRate,
			DoubleValue volumeFlowRate, DoubleValue normalVolumeFlowRate,
			DoubleValue standardVolumeFlowRate, DoubleValue energyFlowRate,
			DoubleValue reynoldsNumber, DoubleValue velocity, DoubleValue throatVelocity,
			DoubleValue approachFactor, DoubleValue gasDensityResult 
			,DoubleValue liquidDensityResult, DoubleValue dischargeResult, 
			DoubleValue uncertaintyResult, DoubleValue tapResult, DoubleValue pressureResult, 
			DoubleValue temperatureResult, DoubleValue densityResult, IntValue statusResult, DoubleValue extraResult1, 
			DoubleValue extraResult2, DoubleValue extraResult3);
}
