/*
 * Collects MPM calculation results: one CalibrationOutput for calibration, one for simulation, and
 * the four correction factors found at calibration. Each has a plain getter and setter.
 */
package com.ec.prod.bs.pvtcalsep.container;

/**
 * A Java container for holding Calibration and Simulation CalibrationOutput objects
 * and Correction Factors in Calibration
 *
 */
public class MultiPhaseMeterOutput {
	/**
	 * Both objects are created up front, so getCalibration and getSimulation return an object to
	 * fill until a setter replaces it.
	 */
	private CalibrationOutput calibration = new CalibrationOutput();
	private CalibrationOutput simulation = new CalibrationOutput();

	// Correction factors at calibration
	private Double definedPenelouxCorrectionFactor = null;
	/**
	 * Each factor is null until its setter runs, and toString prints it as null.
	 */
	private Double pseudoPenelouxCorrectionFactor = null;
	private Double oilCorrectionFactor = null;
	private Double gasCorrectionFactor = null;

	/**
	 * Same switch values, 0 and 1, as the constants in MultiPhaseMeter.
	 */
	public static final int MPMCompositionAdjustmentSwitch_NoMPMCompositionAdjustment = 0;
	public static final int MPMCompositionAdjustmentSwitch_MPMAdjustComposition = 1;

	/**
	 * Starts with a line separator and lists the four factors, then appends the calibration and
	 * simulation dumps in that order. A field set to null prints as null.
	 */
	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");

		String s = NEW_LINE + "Dump of :" + getClass().getName() + ", hashCode:"
				+ hashCode() + NEW_LINE
				+ " -> definedPenelouxCorrectionFactor: "
				+ definedPenelouxCorrectionFactor + NEW_LINE
				+ " -> pseudoPenelouxCorrectionFactor : "
				+ pseudoPenelouxCorrectionFactor + NEW_LINE
				+ " -> oilCorrectionFactor            : " + oilCorrectionFactor
				+ NEW_LINE + " -> gasCorrectionFactor            : "
				+ gasCorrectionFactor + NEW_LINE + calibration + simulation;
		return s;
	}

	public CalibrationOutput getCalibration() {
		return calibration;
	}

	public void setCalibration(CalibrationOutput calibration) {
		this.calibration = calibration;
	}

	public CalibrationOutput getSimulation() {
		return simulation;
	}

	public void setSimulation(CalibrationOutput simulation) {
		this.simulation = simulation;
	}

	public Double getDefinedPenelouxCorrectionFactor() {
		return definedPenelouxCorrectionFactor;
	}

	public void setDefinedPenelouxCorrectionFactor(Double definedPenelouxCorrectionFactor) {
		this.definedPenelouxCorrectionFactor = definedPenelouxCorrectionFactor;
	}

	public Double getPseudoPenelouxCorrectionFactor() {
		return pseudoPenelouxCorrectionFactor;
	}

	public void setPseudoPenelouxCorrectionFactor(Double pseudoPenelouxCorrectionFactor) {
		this.pseudoPenelouxCorrectionFactor = pseudoPenelouxCorrectionFactor;
	}

	public Double getOilCorrectionFactor() {
		return oilCorrectionFactor;
	}

	public void setOilCorrectionFactor(Double oilCorrection) {
		this.oilCorrectionFactor = oilCorrection;
	}

	public Double getGasCorrectionFactor() {
		return gasCorrectionFactor;
	}

	public void setGasCorrectionFactor(Double gasCorrection) {
		this.gasCorrectionFactor = gasCorrection;
	}
}
