/*
 * Gathers the outputs for a test separator: one CalibrationOutput for the calibration and another
 * for the simulation, plus two Peneloux correction factors and a total saturated water flow rate.
 * The two nested outputs start as new objects, while the Double values start as null. All of them
 * are exchanged only through plain getters and setters.
 */
package com.ec.prod.bs.pvtcalsep.container;

public class TestSeparatorOutput {
	
	/*************************************************************************************
	 * Data Member
	 * 
	 *************************************************************************************/
	private CalibrationOutput calibration = new CalibrationOutput();
	/**
	 * Like calibration above, this is created up front, so getSimulation returns an object to fill
	 * in until setSimulation swaps in another instance, which may be null.
	 */
	private CalibrationOutput simulation = new CalibrationOutput(); // Result of the simulation of the test separator
	/**
	 * Both correction factors stay null until their setters run; toString then prints them as
	 * null.
	 */
	private Double definedPenelouxCorrectionFactor = null;
	private Double pseudoPenelouxCorrectionFactor = null;
	/**
	 * Null until setTotalSaturatedWaterFlowRate is called; nothing here derives it from the nested
	 * outputs.
	 */
	private Double totalSaturatedWaterFlowRate = null;
	
	/*************************************************************************************
	 * Getters & Setters
	 * 
	 *************************************************************************************/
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

	public Double getTotalSaturatedWaterFlowRate() {
		return totalSaturatedWaterFlowRate;
	}

	public void setTotalSaturatedWaterFlowRate(Double totalSaturatedWaterFlowRate) {
		this.totalSaturatedWaterFlowRate = totalSaturatedWaterFlowRate;
	}

	
	
	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");
		// Starts with a line break and prints the three numbers, then appends the calibration dump
		// followed by the simulation dump; a nested output that was set to null prints as null.
		return  NEW_LINE + "Dump of :" + this.getClass().getName()+", hashCode:"+this.hashCode() + NEW_LINE
				+ " -> definedPenelouxCorrectionFactor: " + definedPenelouxCorrectionFactor + NEW_LINE
				+ " -> pseudoPenelouxCorrectionFactor: " + pseudoPenelouxCorrectionFactor + NEW_LINE
				+ " -> totalSaturatedWaterFlowRate: " + totalSaturatedWaterFlowRate + NEW_LINE
				+ calibration
				+ simulation
			;
	}

	
	
}
