/*
 * Wraps an array of nullable Double component values and reports its size.
 */
package com.ec.prod.bs.pvtcalsep.container;

import java.util.Arrays;

import org.apache.log4j.Logger;

public class MPMComposition
{
  static Logger log = Logger.getLogger(MPMComposition.class);
  private Double[] components = null;

  public String toString()
  {
    String NEW_LINE = System.getProperty("line.separator");
    return "Dump of :" + getClass().getName() + ", hashCode:" + hashCode() + NEW_LINE + " -> " + "components: " + Arrays.toString(this.components) + NEW_LINE;
  }

  public Double[] getComponents()
  {
    return components;
  }

  /**
   * Keeps the passed array itself, so later changes made through the caller's reference show up
   * here.
   */
  public void setComponents(Double[] components)
  {
    this.components = components;
  }

  public Integer getSizeCompositions()
  {
    // A null array counts as size 0, so callers get 0 rather than an exception before the array is
    // set.
    return components != null ? Integer.valueOf(components.length) : Integer.valueOf(0);
  }
}
