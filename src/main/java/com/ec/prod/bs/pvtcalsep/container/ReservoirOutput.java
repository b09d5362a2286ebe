/*
 * Holds the results of a reservoir calculation: the added injection gas volume, the closest GOR
 * and oil density matches, a Peneloux correction factor, a pressure and the closest reservoir
 * composition as a list. It has no logging or checks, so each setter stores its value as given and
 * each getter returns it.
 */
package com.ec.prod.bs.pvtcalsep.container;

import java.util.List;

/**
 * A Java container for holding the output from Reservoir calculations
 *
 */
public class ReservoirOutput {

	/**
	 * All fields start null, so callers that unbox the Double getters must allow for null first.
	 */
	private Double addedVolumeInjectionGas = null;
	private Double closestGORMatch = null;
	private Double closestOilDensityMatch = null;
	private Double penelouxCorrectionFactor = null;
	private Double pressure = null;
	private List<Double> closestReservoirCompositionComponent = null;

	/**
	 * Begins with a line separator and prints each field, or null when it is unset; the
	 * composition list prints through List.toString.
	 */
	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");

		String s = NEW_LINE + "Dump of :" + getClass().getName() + ", hashCode:"
				+ hashCode() + NEW_LINE
				+ " -> addedVolumeInjectionGas: " + addedVolumeInjectionGas + NEW_LINE
				+ " -> closestGORMatch: " + closestGORMatch + NEW_LINE
				+ " -> closestOilDensityMatch: " + closestOilDensityMatch + NEW_LINE
				+ " -> penelouxCorrectionFactor: " + penelouxCorrectionFactor
				+ NEW_LINE + " -> pressure: " + pressure + NEW_LINE
				+ " -> closestReservoirCompositionComponent: "
				+ closestReservoirCompositionComponent + NEW_LINE;

		return s;
	}

	public Double getAddedVolumeInjectionGas() {
		return addedVolumeInjectionGas;
	}

	public void setAddedVolumeInjectionGas(Double addedVolumeInjectionGas) {
		this.addedVolumeInjectionGas = addedVolumeInjectionGas;
	}

	public Double getClosestGORMatch() {
		return closestGORMatch;
	}

	public void setClosestGORMatch(Double closestGORMatch) {
		this.closestGORMatch = closestGORMatch;
	}

	public Double getClosestOilDensityMatch() {
		return closestOilDensityMatch;
	}

	public void setClosestOilDensityMatch(Double closestOilDensityMatch) {
		this.closestOilDensityMatch = closestOilDensityMatch;
	}

	/**
	 * Reports 0 for a null list rather than throwing, and otherwise the list size; a list of 12
	 * components gives 12.
	 */
	public Integer getClosestReservoirCompositionSize() {
		return (closestReservoirCompositionComponent != null ? closestReservoirCompositionComponent
				.size()
				: 0);
	}

	public List<Double> getClosestReservoirCompositionComponent() {
		return closestReservoirCompositionComponent;
	}

	/**
	 * Stores the caller's list reference without copying it, so later changes the caller makes to
	 * that list show through the getter.
	 */
	public void setClosestReservoirCompositionComponent(List<java.lang.Double> closestReservoirComposition) {
		this.closestReservoirCompositionComponent = closestReservoirComposition;
	}

	public Double getPenelouxCorrectionFactor() {
		return penelouxCorrectionFactor;
	}

	public void setPenelouxCorrectionFactor(Double penelouxCorrectionFactor) {
		this.penelouxCorrectionFactor = penelouxCorrectionFactor;
	}

	public Double getPressure() {
		return pressure;
	}

	public void setPressure(Double pressure) {
		this.pressure = pressure;
	}
}
