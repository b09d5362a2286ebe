package com.ec.prod.bs.pvtcalsep.container;

/**
 * A Java container for holding the output from standard condition calculations.
 * Output for all 3 phases (i.e. gas, oil and water).
 *
 */
public class StandardConditionsOutput {

	/**
	 * All three phases exist from construction, so getGas().setMassflowrate(...) works without
	 * calling setGas first.
	 */
	private PhaseOutput gas = new PhaseOutput();
	private PhaseOutput oil = new PhaseOutput();
	private PhaseOutput water = new PhaseOutput();

	@Override
	public String toString() {
		String NEW_LINE = System.getProperty("line.separator");
		// The phase dumps follow in the order gas, oil, water.
		String s = NEW_LINE + "Dump of :" + getClass().getName() + ", hashCode:"
				+ hashCode() + NEW_LINE + gas + oil + water;
		return s;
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
}
