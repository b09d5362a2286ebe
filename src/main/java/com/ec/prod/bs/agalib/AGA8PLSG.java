package com.ec.prod.bs.agalib;

/**
 * Wraps calls to com.ec.prod.bs.agalib.dll
 */
public class AGA8PLSG extends AGALIB {
	static org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(AGA8PLSG.class);

	public synchronized native static int CALCGS(int calcType, double pressure, double temperature, double[] composition,
				  double specificGravity, double heatingValue, double molarMass,
				  double compressibility, double density, double zFactor,
				  double speedOfSound, double viscosity, double isentropicExponent,
				  DoubleValue resultDensity, DoubleValue resultZ, DoubleValue resultHeating,
				  DoubleValue resultMolarMass, DoubleValue resultSpeedOfSound,
				  DoubleValue resultViscosity, DoubleValue resultIsentropic,
				  DoubleValue resultCp, DoubleValue resultCv, DoubleValue resultEnthalpy,
				  DoubleValue resultEntropy, DoubleValue resultInternalEnergy);
}
