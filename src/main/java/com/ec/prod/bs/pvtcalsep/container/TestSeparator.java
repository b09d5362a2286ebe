package com.ec.prod.bs.pvtcalsep.container;

/**
 * Input data for the test separator calibration. The Double fields stay null until set, and the
 * three switches stay at -1, which marks them as not given.
 */
public class TestSeparator {

	/*************************************************************************************
	 * Data Member
	 * 
	 *************************************************************************************/
	// Calibration of test separator - input data
	private Double measuredGasDensity = null; // REAL: Measured gas density
	private Double measuredOilDensity = null; // REAL: Measured oil density
	private Double pressure = null; // REAL: Pressure of test separator at which the situation has been observed.
	private Double temperature = null; // REAL: Temperature of test separator at which the situation has been observed.
	private Double matchToleranceOnDensity = null; // REAL: Tolerable deviation between the calculated density of products and measured ones.
	private Double matchToleranceOnGOR = null; // REAL: Tolerable deviation between calculated GOR (Gas over Oil Ratio) and measured GOR of the surface separation process.
	/**
	 * The two flow rates have no default except null and carry no unit here. toString prints
	 * "null" for any that were never set.
	 */
	private Double gasFlowRate = null;
	private Double oilFlowRate = null;
	/**
	 * No constants for the valid switch values are defined in this class, so any int is accepted,
	 * and -1 stays the unset marker.
	 */
	private int compositionAdjustmentSwitch = -1; // INTEGER: Adjust feed composition control
	private int oilDensityCorrectionSwitch = -1; // INTEGER: Correction of measured oil density
	private int gasDensityCorrectionSwitch = -1; // INTEGER: Correction of measured gas density
	
	/*************************************************************************************
	 * Getters & Setters
	 * 
	 *************************************************************************************/

	public Double getMeasuredGasDensity() {
		return measuredGasDensity;
	}

	public void setMeasuredGasDensity(Double measuredGasDensity) {
		this.measuredGasDensity = measuredGasDensity;
	}

	public Double getMeasuredOilDensity() {
		return measuredOilDensity;
	}

	public void setMeasuredOilDensity(Double measuredOilDensity) {
		this.measuredOilDensity = measuredOilDensity;
	}

	public Double getPressure() {
		return pressure;
	}

	public void setPressure(Double pressure) {
		this.pressure = pressure;
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
	}

	public Double getMatchToleranceOnDensity() {
		return matchToleranceOnDensity;
	}

	public void setMatchToleranceOnDensity(Double matchToleranceOnDensity) {
		this.matchToleranceOnDensity = matchToleranceOnDensity;
	}

	public Double getMatchToleranceOnGOR() {
		return matchToleranceOnGOR;
	}

	public void setMatchToleranceOnGOR(Double matchToleranceOnGOR) {
		this.matchToleranceOnGOR = matchToleranceOnGOR;
	}

	public int getCompositionAdjustmentSwitch() {
		return compositionAdjustmentSwitch;
	}

	public void setCompositionAdjustmentSwitch(int compositionAdjustmentSwitch) {
		this.compositionAdjustmentSwitch = compositionAdjustmentSwitch;
	}

	public int getOilDensityCorrectionSwitch() {
		return oilDensityCorrectionSwitch;
	}

	public void setOilDensityCorrectionSwitch(int oilDensityCorrectionSwitch) {
		this.oilDensityCorrectionSwitch = oilDensityCorrectionSwitch;
	}

	public int getGasDensityCorrectionSwitch() {
		return gasDensityCorrectionSwitch;
	}

	public void setGasDensityCorrectionSwitch(int gasDensityCorrectionSwitch) {
		this.gasDensityCorrectionSwitch = gasDensityCorrectionSwitch;
	}

	
	public Double getGasFlowRate() {
		return gasFlowRate;
	}

	public void setGasFlowRate(Double gasFlowRate) {
		this.gasFlowRate = gasFlowRate;
	}

	public Double getOilFlowRate() {
		return oilFlowRate;
	}

	public void setOilFlowRate(Double oilFlowRate) {
		this.oilFlowRate = oilFlowRate;
	}


	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");
		// One line per field in declaration order. Boxed Double fields print as "null" when unset,
		// and the int switches print -1.
		return  "Dump of :" + this.getClass().getName()+", hashCode:"+this.hashCode() + NEW_LINE
				+ " -> measuredGasDensity         : " + measuredGasDensity + NEW_LINE
				+ " -> measuredOilDensity         : " + measuredOilDensity + NEW_LINE
				+ " -> pressure                   : " + pressure + NEW_LINE
				+ " -> temperature                : " + temperature + NEW_LINE
				+ " -> matchToleranceOnDensity    : " + matchToleranceOnDensity + NEW_LINE
				+ " -> matchToleranceOnGOR        : " + matchToleranceOnGOR + NEW_LINE
				+ " -> gasFlowRate                : " + gasFlowRate + NEW_LINE
				+ " -> oilFlowRate                : " + oilFlowRate + NEW_LINE
				+ " -> compositionAdjustmentSwitch: " + compositionAdjustmentSwitch + NEW_LINE
				+ " -> oilDensityCorrectionSwitch : " + oilDensityCorrectionSwitch + NEW_LINE
				+ " -> gasDensityCorrectionSwitch : " + gasDensityCorrectionSwitch + NEW_LINE
				;
	}
	
}
