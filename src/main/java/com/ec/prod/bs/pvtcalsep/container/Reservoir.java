/*
 * Holds the reservoir inputs: a gas injection switch, the injection gas composition, a maximum and
 * minimum pressure, a pressure and a temperature. The setters for the switch, the pressures and
 * the temperature log the new value at debug level, while setInjectionGas only stores the
 * reference. toString dumps the scalar fields and then the injection gas composition's own dump.
 */
package com.ec.prod.bs.pvtcalsep.container;

import org.apache.log4j.Logger;

/**
 * A Java container for holding inputs to reservoir calculations.
 *
 *
 */
public class Reservoir {
	static Logger log = Logger.getLogger(Reservoir.class);

	/**
	 * Stays -1 until it is set; the setter stores any int.
	 */
	private int gasInjectionSwitch = -1;
	/**
	 * Created up front, so getInjectionGas returns an object to fill unless a setter has replaced
	 * it, possibly with null.
	 */
	private MPMComposition injectionGas = new MPMComposition();
	/**
	 * Null until set, and printed as null by toString.
	 */
	private Double maxPressure = null;
	private Double minPressure = null;
	private Double pressure = null;
	private Double temperature = null;

	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");

		String s = "Dump of :" + getClass().getName() + ", hashCode:" + hashCode()
				+ NEW_LINE + " -> gasInjectionSwitch: " + gasInjectionSwitch + NEW_LINE
				+ " -> maxPressure       : " + maxPressure + NEW_LINE
				+ " -> minPressure       : " + minPressure + NEW_LINE
				+ " -> pressure          : " + pressure + NEW_LINE
				+ " -> temperature       : " + temperature + NEW_LINE + ""
				+ injectionGas + NEW_LINE;
		return s;
	}

	public int getGasInjectionSwitch() {
		return gasInjectionSwitch;
	}

	public void setGasInjectionSwitch(int gasInjectionSwitch) {
		this.gasInjectionSwitch = gasInjectionSwitch;
		// Guarded so the message string is built only when debug is enabled.
		if (log.isDebugEnabled()) {
			log.debug("Reservoir - gas injection switch is: " + this.gasInjectionSwitch);
		}
	}

	public MPMComposition getInjectionGas() {
		return injectionGas;
	}

	public void setInjectionGas(MPMComposition injectionGas) {
		this.injectionGas = injectionGas;
	}

	public Double getMaxPressure() {
		return maxPressure;
	}

	public void setMaxPressure(Double maxPressure) {
		this.maxPressure = maxPressure;
		if (log.isDebugEnabled()) {
			log.debug("Reservoir - max pressure is: " + this.maxPressure);
		}
	}

	public Double getMinPressure() {
		return minPressure;
	}

	public void setMinPressure(Double minPressure) {
		this.minPressure = minPressure;
		if (log.isDebugEnabled()) {
			log.debug("Reservoir - min pressure is: " + this.minPressure);
		}
	}

	public Double getPressure() {
		return pressure;
	}

	public void setPressure(Double pressure) {
		this.pressure = pressure;
		if (log.isDebugEnabled()) {
			log.debug("Reservoir - pressure is: " + this.pressure);
		}
	}

	public Double getTemperature() {
		return temperature;
	}

	public void setTemperature(Double temperature) {
		this.temperature = temperature;
		if (log.isDebugEnabled()) {
			log.debug("Reservoir - temperature is: " + this.temperature);
		}
	}
}
