/*
 * Holds the result of an MPM calculation for one phase: mass and volume flow rates, a list of
 * properties and a list of composition components. There is no logic beyond getters, setters, a
 * size helper and a dump.
 */
package com.ec.prod.bs.pvtcalsep.container;

import java.util.List;

/**
 * A Java container for holding the output from MPM calculations for one single phase
 *
 */
public class PhaseOutput {

	private Double massFlowRate = null;
	private Double volumeFlowRate = null;
	private List<Double> properties = null;
	private List<Double> mpmCompositionComponents = null;

	/**
	 * Starts with a line separator, so several phase dumps joined one after another, as in
	 * StandardConditionsOutput, stay on separate lines.
	 */
	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");

		String s = NEW_LINE + "Dump of :" + getClass().getName() + ", hashCode:"
				+ hashCode() + NEW_LINE + " -> massFlowRate            : "
				+ massFlowRate + NEW_LINE + " -> volumeFlowRate          : "
				+ volumeFlowRate + NEW_LINE + " -> properties              : "
				+ properties + NEW_LINE
				+ " -> mpmCompositionComponents: " + mpmCompositionComponents
				+ NEW_LINE;
		return s;
	}

	public Double getMassflowrate() {
		return massFlowRate;
	}

	public void setMassflowrate(Double massflowrate) {
		this.massFlowRate = massflowrate;
	}

	public Double getVolumeflowrate() {
		return volumeFlowRate;
	}

	public void setVolumeflowrate(Double volumeflowrate) {
		this.volumeFlowRate = volumeflowrate;
	}

	public List<Double> getProperties() {
		return properties;
	}

	public void setProperties(List<Double> properties) {
		this.properties = properties;
	}

	/**
	 * Returns 0 when the list is null instead of throwing. A list of 3 components gives 3 and an
	 * unset list gives 0; the int is boxed to Integer.
	 */
	public Integer getMpmCompositionSize() {
		return (mpmCompositionComponents != null ? mpmCompositionComponents.size() : 0);
	}

	public List<Double> getMpmCompositionComponents() {
		return mpmCompositionComponents;
	}

	public void setMpmCompositionComponents(List<Double> mpmComposition) {
		this.mpmCompositionComponents = mpmComposition;
	}
}
