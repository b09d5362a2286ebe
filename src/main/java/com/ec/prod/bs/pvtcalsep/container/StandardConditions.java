/*
 * Holds the standard condition inputs: conductivity temperature, electrical conductivity, pressure
 * and temperature. Each is a nullable Double with a plain getter and setter, and there are no
 * checks or logging.
 */
package com.ec.prod.bs.pvtcalsep.container;

/**
 * A Java container for holding inputs to the Standard Conditions calculations.
 *
 *
 */
public class StandardConditions {
	/**
	 * Null until set, so the getters return null and unboxing without a check throws
	 * NullPointerException.
	 */
	private Double conductivityTemperature = null;
	private Double electricalConductivity = null;
	private Double pressure = null;
	private Double temperature = null;

	/**
	 * Builds a new multi-line dump on each call using the platform line separator, printing null
	 * for unset values.
	 */
	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");

		String s = "Dump of :" + getClass().getName() + ", hashCode:" + hashCode()
				+ NEW_LINE
				+ " -> conductivityTemperature: " + conductivityTemperature
				+ NEW_LINE + " -> electricalConductivity : " + electricalConductivity
				+ NEW_LINE + " -> pressure          : " + pressure + NEW_LINE
				+ " -> temperature       : " + temperature + NEW_LINE;
		return s;
	}

	public Double getConductivityTemperature() {
		return conductivityTemperature;
	}

	public void setConductivityTemperature(Double conductivityTemperature) {
		this.conductivityTemperature = conductivityTemperature;
	}

	public Double getElectricalConductivity() {
		return electricalConductivity;
	}

	public void setElectricalConductivity(Double electricalConductivity) {
		this.electricalConductivity = electricalConductivity;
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
}
