/*
 * Collects the result of a surface separation as one PhaseOutput each for gas, oil and water, plus
 * the saturated water flow rates carried in the gas and in the oil.
 */
package com.ec.prod.bs.pvtcalsep.container;

public class SurfaceSeparationOutput {
	/**
	 * Each phase starts as a fresh PhaseOutput rather than null, so a getter returns an object to
	 * fill in until a setter replaces it.
	 */
	private PhaseOutput gas = new PhaseOutput();
	private PhaseOutput oil = new PhaseOutput();
	private PhaseOutput water = new PhaseOutput();
	/**
	 * Both water rates have package access and stay null until set, which toString prints as null.
	 */
	Double saturatedWaterInGasFlowRate = null;
	Double saturatedWaterInOilFlowRate = null; 

	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");
		// Begins with a line break so it can follow another dump, then appends each phase's own
		// toString after the two rates.
		return  NEW_LINE + "Dump of :" + this.getClass().getName()+", hashCode:"+this.hashCode() + NEW_LINE
				+ " -> saturatedWaterInGasFlowRate: "  + saturatedWaterInGasFlowRate + NEW_LINE
				+ " -> saturatedWaterInOilFlowRate: "  + saturatedWaterInOilFlowRate + NEW_LINE 
				+ gas
				+ oil
				+ water
			   ;
	}

	public PhaseOutput getGas() {
		return gas;
	}
	public void setGas(PhaseOutput gas) {
		this.gas = gas;
	}
	public PhaseOutput getOil() {
		return oil;
	}
	public void setOil(PhaseOutput oil) {
		this.oil = oil;
	}
	public PhaseOutput getWater() {
		return water;
	}
	public void setWater(PhaseOutput water) {
		this.water = water;
	}

	public Double getSaturatedWaterInGasFlowRate() {
		return saturatedWaterInGasFlowRate;
	}

	public void setSaturatedWaterInGasFlowRate(
			Double saturatedWaterInGasFlowRate) {
		this.saturatedWaterInGasFlowRate = saturatedWaterInGasFlowRate;
	}

	public Double getSaturatedWaterInOilFlowRate() {
		return saturatedWaterInOilFlowRate;
	}

	public void setSaturatedWaterInOilFlowRate(Double saturatedWaterInOilFlowRate) {
		this.saturatedWaterInOilFlowRate = saturatedWaterInOilFlowRate;
	}

}
