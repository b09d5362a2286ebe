/*
 * Holds the input settings for one surface separation step as mutable fields that are set one by
 * one through setters and read back through getters, with no checks and no logic between them.
 * Integer switches start at -1 and object fields start at null, so a caller can tell an unset
 * value apart from the named codes, which all begin at 0. The three arrays are kept by reference,
 * and two size helpers report array lengths, using 0 for an absent array. toString writes every
 * field on its own line.
 */
package com.ec.prod.bs.pvtcalsep.container;

import java.util.Arrays;

public class SurfaceSeparation {
	// Surface Separation parameters
	public static final int WaterSaturationSwitch_NoWaterSaturation = 0; 
	public static final int WaterSaturationSwitch_SaturateWithWater = 1;
	// Surface Separation mode
	public static final int SeparationMode_SingleStagePTFlash = 0;
	public static final int SeparationMode_SeparationProcessPlant = 1;
	public static final int SeparationMode_SingleStageKFactorFlash = 2;
	// Surface Separation plant configuration
	public static final int SeparationPlantConfiguration_ProductionSeparatorMode = 0;
	public static final int SeparationPlantConfiguration_HighPressureTestSeparatorMode = 1;
	public static final int SeparationPlantConfiguration_LowPressureTestSeparatorMode = 2;
	
	
	/*************************************************************************************
	 * Data Member
	 * 
	 *************************************************************************************/
	private int separationMode = -1; // The Separation mode INTEGER: 0:Single Stage SS P/T Flash, 1:Separation Processing Plant, 2:Single Stage SS K-Factor Flash
	private Double gasSaturationPressure = null; // REAL: Gas saturation pressure at saturation temperature
	private Double gasSaturationTemperature = null; // REAL: Gas saturation temperature
	private Double inletFlowRate = null; // REAL: Inlet flow rate of surface separation
	/**
	 * Kept as the caller's own array rather than a copy, so later edits to that array show up
	 * here; its length is what getSizeKfactors reports.
	 */
	private Double[] kfactors = null; // REAL: K_F, Kxy factors of test or production separator
	private Double oilSaturationPressure = null; // REAL: Oil saturation pressure at saturation temperature
	private Double oilSaturationTemperature = null; // REAL: Oil saturation temperature
	/**
	 * Its length alone decides getSizeSeparatorPressuresTemperatures; the temperatures array is
	 * not consulted for the stage count.
	 */
	private Double[] pressures = null; // REAL: PRESS. Stage Pressure of test or production separator
	private Double[] temperatures = null; // REAL: TEMP, Stage Temperature of test or production separator
	private int waterSaturationSwitch = -1; // INTEGER: Switch for separator saturation by water
	/**
	 * Starts at -1, outside the SeparationPlantConfiguration codes, until
	 * setSeparationPlantConfiguration stores a value; any int is accepted.
	 */
	private int separationPlantConfiguration = -1;
	
	/*************************************************************************************
	 * Getters & Setters
	 * 
	 *************************************************************************************/
	
	public int getSeparationMode() {
		return separationMode;
	}
	
	public void setSeparationMode(int separationMode) {
		this.separationMode = separationMode;
	}
	
	public Double getGasSaturationPressure() {
		return gasSaturationPressure;
	}
	
	public void setGasSaturationPressure(Double gasSaturationPressure) {
		this.gasSaturationPressure = gasSaturationPressure;
	}
	
	public Double getGasSaturationTemperature() {
		return gasSaturationTemperature;
	}
	
	public void setGasSaturationTemperature(Double gasSaturationTemperature) {
		this.gasSaturationTemperature = gasSaturationTemperature;
	}
	
	public Double getInletFlowRate() {
		return inletFlowRate;
	}
	
	public void setInletFlowRate(Double inletFlowRate) {
		this.inletFlowRate = inletFlowRate;
	}
	
	public Double[] getKfactors() {
		return kfactors;
	}
	
	/**
	 * Stores the reference as given, so passing null clears the factors and makes getSizeKfactors
	 * return 0.
	 */
	public void setKfactors(Double[] kfactors) {
		this.kfactors = kfactors;
	}
	
	public Double getOilSaturationPressure() {
		return oilSaturationPressure;
	}
	
	public void setOilSaturationPressure(Double oilSaturationPressure) {
		this.oilSaturationPressure = oilSaturationPressure;
	}
	
	public Double getOilSaturationTemperature() {
		return oilSaturationTemperature;
	}
	
	public void setOilSaturationTemperature(Double oilSaturationTemperature) {
		this.oilSaturationTemperature = oilSaturationTemperature;
	}
	
	public Double[] getPressures() {
		return pressures;
	}
	
	public void setPressures(Double[] pressures) {
		this.pressures = pressures;
	}
	
	public Double[] getTemperatures() {
		return temperatures;
	}
	
	public void setTemperatures(Double[] temperatures) {
		this.temperatures = temperatures;
	}
	
	public int getWaterSaturationSwitch() {
		return waterSaturationSwitch;
	}
	
	public void setWaterSaturationSwitch(int waterSaturationSwitch) {
		this.waterSaturationSwitch = waterSaturationSwitch;
	}
	
	public int getSeparationPlantConfiguration() {
		return separationPlantConfiguration;
	}
	
	public void setSeparationPlantConfiguration(int separationPlantConfiguration) {
		this.separationPlantConfiguration = separationPlantConfiguration;
	}
	
	/**
	 * Returns the number of K-factors, or 0 when the array is null; an empty array also gives 0,
	 * so a result of 0 does not tell null from empty.
	 */
	public int getSizeKfactors() {
		return kfactors!=null? kfactors.length: 0;
	}
	
	/**
	 * Counts stages from the pressures array only and returns 0 when it is null; for example, 3
	 * pressures with 2 temperatures still gives 3.
	 */
	public int getSizeSeparatorPressuresTemperatures() {
		return pressures!=null? pressures.length: 0;
	}
	
	
	
	@Override
	public String toString() {
		// Reads the platform line separator on each call so the dump breaks lines the host's way;
		// null Doubles and null arrays appear as the text null.
		String NEW_LINE = System.getProperty("line.separator");
		return  "Dump of :" + this.getClass().getName()+", hashCode:"+this.hashCode() + NEW_LINE
				+ " -> separationMode               : " + separationMode + NEW_LINE
				+ " -> separationPlantConfiguration : " + separationPlantConfiguration + NEW_LINE
				+ " -> gasSaturationPressure        : " + gasSaturationPressure + NEW_LINE
				+ " -> gasSaturationTemperature     : " + gasSaturationTemperature + NEW_LINE
				+ " -> inletFlowRate                : " + inletFlowRate + NEW_LINE
				+ " -> oilSaturationPressure        : " + oilSaturationPressure + NEW_LINE
				+ " -> oilSaturationTemperature     : " + oilSaturationTemperature + NEW_LINE
				+ " -> waterSaturationSwitch        : " + waterSaturationSwitch + NEW_LINE
				+ " -> kfactors                     : " + Arrays.toString(kfactors) + NEW_LINE
				+ " -> pressures                    : " + Arrays.toString(pressures) + NEW_LINE
				+ " -> temperatures                 : " + Arrays.toString(temperatures) + NEW_LINE
				;
	}

	

}
