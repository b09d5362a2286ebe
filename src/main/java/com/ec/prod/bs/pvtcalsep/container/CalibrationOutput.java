/*
 * Holds the result of one calibration: an optional match factor plus one PhaseOutput each for gas,
 * oil, water and total.
 */
package com.ec.prod.bs.pvtcalsep.container;

public class CalibrationOutput
{
  private Double matchFactor = null;
  /**
   * The phase holders are created up front, so their getters return a non-null object unless a
   * setter has been passed null.
   */
  private PhaseOutput gas = new PhaseOutput();
  private PhaseOutput oil = new PhaseOutput();
  private PhaseOutput water = new PhaseOutput();
  private PhaseOutput total = new PhaseOutput();

  public String toString()
  {
    String NEW_LINE = System.getProperty("line.separator");
    // Appends each phase's own toString directly with no separator between them, so the layout
    // depends on PhaseOutput's text ending in a line break.
    return NEW_LINE + "Dump of :" + getClass().getName() + ", hashCode:" + hashCode() + NEW_LINE + " -> " + "matchFactor: " + matchFactor + NEW_LINE + gas + oil + water + total;
  }

  public Double getMatchFactor()
  {
    return matchFactor;
  }

  public void setMatchFactor(Double matchFactor)
  {
    this.matchFactor = matchFactor;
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

  public PhaseOutput getTotal()
  {
    return total;
  }

  public void setTotal(PhaseOutput total)
  {
    this.total = total;
  }
}
