package com.ec.prod.bs.agalib;

/**
 * Wrapper class for int values.
 * Mainly for use when sending in/out parameters with remote calls.
 */
public class IntValue
{
	/**
	 * Package-private, so code outside this package reads it only via getValue.
	 */
	int value;
	public IntValue(int v) { value = v; }

	/**
	 * Accessor method for the int value.
	 * @return int value
	 */
	public int getValue()
	{
		return value;
	}
}
