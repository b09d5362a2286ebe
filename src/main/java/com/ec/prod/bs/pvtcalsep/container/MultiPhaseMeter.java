/*
 * Holds the multiphase meter inputs to an MPM calculation: oil and gas flow rates, temperature,
 * pressure, four correction factors and a composition adjustment switch. Callers set each value
 * through its setter and read it back through the matching getter. Each setter stores the value
 * and, when debug logging is on, logs it, so the input can be followed value by value in the log.
 * toString gives a multi-line dump of every field.
 */
package com.ec.prod.bs.pvtcalsep.container;

import org.apache.log4j.Logger;

/**
 * A Java container for holding inputs to MPM calculations.
 *
 */
public class MultiPhaseMeter {
	/**
	 * One static logger is shared by all instances and is used only by the setters.
	 */
	static Logger log = Logger.getLogger(MultiPhaseMeter.class);

	/**
	 * The Double fields stay null until their setters run, so a getter can return null and
	 * unboxing that result throws NullPointerException.
	 */
	private Double oilFlowRate = null;
	private Double gasFlowRate = null;
	private Double temperature = null;
	private Double pressure = null;
	private Double oilCorrectionFactor = null;
	private Double gasCorrectionFactor = null;
	private Double definedPenelouxCorrectionFactor = null;
	private Double pseudoPenelouxCorrectionFactor = null;
	/**
	 * Stays -1 until it is set, equal to neither switch constant below.
	 */
	private int compositionAdjustmentSwitch = -1;

	/**
	 * Values meant for the switch; the setter does not check them, so any int is stored.
	 */
	public static final int MPMCompositionAdjustmentSwitch_NoMPMCompositionAdjustment = 0;
	public static final int MPMCompositionAdjustmentSwitch_MPMAdjustComposition = 1;

	/**
	 * Builds a new string on each call using the platform line separator; unset Double fields
	 * print as null and an unset switch prints as -1.
	 */
	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");

		String s = "Dump of :" + getClass().getName() + ", hashCode:" + hashCode() + NEW_LINE
				+ " -> oilFlowRate                    : " + oilFlowRate + NEW_LINE
				+ " -> gasFlowRate                    : " + gasFlowRate + NEW_LINE
				+ " -> temperature                    : " + temperature + NEW_LINE
				+ " -> pressure                       : " + pressure + NEW_LINE
				+ " -> oilCorrectionFactor            : " + oilCorrectionFactor + NEW_LINE
				+ " -> gasCorrectionFactor            : " + gasCorrectionFactor + NEW_LINE
				+ " -> definedPenelouxCorrectionFactor: " + definedPenelouxCorrectionFactor
				+ NEW_LINE + " -> pseudoPenelouxCorrectionFactor : "
				+ pseudoPenelouxCorrectionFactor + NEW_LINE
				+ " -> compositionAdjustmentSwitch    : " + compositionAdjustmentSwitch
				+ NEW_LINE;
		return s;
	}

	public Double getOilFlowRate() {
		return oilFlowRate;
	}

	/**
	 * The isDebugEnabled guard skips building the message string when debug is off; every setter
	 * in this class repeats the same pattern.
	 */
	public void setOilFlowRate(Double oilFlowRate) {
		this.oilFlowRate = oilFlowRate;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - oil flow rate is: " + this.oilFlowRate);
		}
	}

	public Double getGasFlowRate() {
		return gasFlowRate;
	}

	public void setGasFlowRate(Double gasFlowRate) {
		this.gasFlowRate = gasFlowRate;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - gas flow rate is: " + this.gasFlowRate);
		}
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - temperature is: " + this.temperature);
		}
	}

	public Double getPressure() {
		return pressure;
	}

	public void setPressure(Double pressure) {
		this.pressure = pressure;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - pressure is: " + this.pressure);
		}
	}

	public Double getOilCorrectionFactor() {
		return oilCorrectionFactor;
	}

	public void setOilCorrectionFactor(Double oilCorrectionFactor) {
		this.oilCorrectionFactor = oilCorrectionFactor;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - oil correction factor is: "
					+ this.oilCorrectionFactor);
		}
	}

	public Double getGasCorrectionFactor() {
		return gasCorrectionFactor;
	}

	public void setGasCorrectionFactor(Double gasCorrectionFactor) {
		this.gasCorrectionFactor = gasCorrectionFactor;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - gas correction factor is: "
					+ this.gasCorrectionFactor);
		}
	}

	public Double getDefinedPenelouxCorrectionFactor() {
		return definedPenelouxCorrectionFactor;
	}

	public void setDefinedPenelouxCorrectionFactor(Double definedPenelouxCorrectionFactor) {
		this.definedPenelouxCorrectionFactor = definedPenelouxCorrectionFactor;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - defined peneloux correction factor is: "
					+ this.definedPenelouxCorrectionFactor);
		}
	}

	public Double getPseudoPenelouxCorrectionFactor() {
		return pseudoPenelouxCorrectionFactor;
	}

	public void setPseudoPenelouxCorrectionFactor(Double pseudoPenelouxCorrectionFactor) {
		this.pseudoPenelouxCorrectionFactor = pseudoPenelouxCorrectionFactor;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - pseudo peneloux correction factor is: "
					+ this.pseudoPenelouxCorrectionFactor);
		}
	}

	public int getCompositionAdjustmentSwitch() {
		return compositionAdjustmentSwitch;
	}

	/**
	 * Stores the value without checking it against the two switch constants.
	 */
	public void setCompositionAdjustmentSwitch(int compositionAdjustmentSwitch) {
		this.compositionAdjustmentSwitch = compositionAdjustmentSwitch;
		if (log.isDebugEnabled()) {
			log.debug("Multi phase meter - composition adjustment switch is: "
					+ this.compositionAdjustmentSwitch);
		}
	}

}
