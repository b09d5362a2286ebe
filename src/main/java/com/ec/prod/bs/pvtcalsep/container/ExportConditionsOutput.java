/*
 * Holds the export-condition results: a nullable GOR and one PhaseOutput each for gas, oil and
 * water.
 */
package com.ec.prod.bs.pvtcalsep.container;

public class ExportConditionsOutput
{
  /**
   * Stays null until it is set, and is printed as "null" in the dump.
   */
  private Double gor = null;
  /**
   * Created up front, so the phase getters return non-null objects unless a setter replaces them
   * with null.
   */
  private PhaseOutput gas = new PhaseOutput();
  private PhaseOutput oil = new PhaseOutput();
  private PhaseOutput water = new PhaseOutput();

  public String toString()
  {
    String NEW_LINE = System.getProperty("line.separator");
    return NEW_LINE + "Dump of :" + getClass().getName() + ", hashCode:" + hashCode() + NEW_LINE + " -> " + "GOR: " + gor + NEW_LINE + gas + oil + water;
  }

  public Double getGor()
  {
    return gor;
  }

  public void setGor(Double gor)
  {
    this.gor = gor;
  }

  public PhaseOutput getGas()
  {
    return gas;
  }

  public void setGas(PhaseOutput gas)
  {
    this.gas = gas;
  }

  public PhaseOutput getOil()
  {
    return oil;
  }

  public void setOil(PhaseOutput oil)
  {
    this.oil = oil;
  }

  public PhaseOutput getWater()
  {
    return water;
  }

  public void setWater(PhaseOutput water)
  {
    this.water = water;
  }
}
