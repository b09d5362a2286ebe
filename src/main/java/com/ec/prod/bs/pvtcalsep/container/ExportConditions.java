/*
 * Holds the gas shrinkage factor, pressure and temperature for export conditions as nullable
 * Double values.
 */
package com.ec.prod.bs.pvtcalsep.container;

public class ExportConditions
{
  /**
   * All three values stay null until they are set, and the dump prints them as "null".
   */
  private Double gasShrinkageFactor = null;
  private Double pressure = null;
  private Double temperature = null;

  public String toString()
  {
    String NEW_LINE = System.getProperty("line.separator");
    // The labels are padded to the same width so the three values line up in the dump.
    return "Dump of :" + getClass().getName() + ", hashCode:" + hashCode() + NEW_LINE + " -> " + "gasShrinkageFactor: " + gasShrinkageFactor + NEW_LINE + " -> " + "pressure          : " + pressure + NEW_LINE + " -> " + "temperature       : " + temperature + NEW_LINE;
  }

  public Double getGasShrinkageFactor()
  {
    return gasShrinkageFactor;
  }

  public void setGasShrinkageFactor(Double gasShrinkageFactor)
  {
    this.gasShrinkageFactor = gasShrinkageFactor;
  }

  public Double getPressure()
  {
    return pressure;
  }

  public void setPressure(Double pressure)
  {
    this.pressure = pressure;
  }

  public Double getTemperature()
  {
    return temperature;
  }

  public void setTemperature(Double temperature)
  {
    this.temperature = temperature;
  }
}
