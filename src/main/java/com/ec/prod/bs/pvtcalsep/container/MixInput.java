/*
 * Holds the inputs for a mix calculation: a mix type, one flow rate per fluid and one fluid string
 * per fluid. MixCalculation.run reads these values.
 */
package com.ec.prod.bs.pvtcalsep.container;

import java.util.List;

public class MixInput {
	public static final int MolarMix = 0; // FlowRates list has molar flow.
	public static final int MassMix = 1; // FlowRates list has mass flow.

	protected List<Double> flowRates = null;
	protected List<String> XMLFluids = null;
	/**
	 * Stays -1 until it is set, matching neither MolarMix nor MassMix.
	 */
	int mixType = -1;

	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");

		String s = "Dump of :" + getClass().getName() + ", hashCode:" + hashCode() + NEW_LINE
				+ " -> flowRates         : " + flowRates + NEW_LINE
				+ " -> XMLFluids         : " + XMLFluids + NEW_LINE;
		return s;
	}

	/**
	 * The fluid count comes from XMLFluids alone and is 0 when that list is null; it sets how many
	 * flow rates are read.
	 */
	public int getNumberOfFluids() {
		return ((XMLFluids == null) ? 0 : XMLFluids.size());
	}

	public int getMixType() {
		return mixType;
	}

	public void setMixType(int mixType) {
		this.mixType = mixType;
	}

	public List<Double> getFlowRates() {
		return flowRates;
	}

	public void setFlowRates(List<java.lang.Double> flowRates) {
		this.flowRates = flowRates;
	}

	public List<String> getXMLFluids() {
		return XMLFluids;
	}

	public void setXMLFluids(List<String> fluid) {
		XMLFluids = fluid;
	}
}
