/*
 * A checked exception that carries an optional message.
 */
package com.ec.prod.bs.pvtcalsep.container;

public class CalsepMPMDllException
  extends Exception
{
  private static final long serialVersionUID = -4013396867002236340L;

  public CalsepMPMDllException()
  {
  }

  public CalsepMPMDllException(String msg)
  {
    super(msg);
  }
}
