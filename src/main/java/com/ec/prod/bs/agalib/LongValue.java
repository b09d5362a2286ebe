package com.ec.prod.bs.agalib;

/**
 * Wrapper class for long values.
 * Mainly for use when sending in/out parameters with remote calls.
 */
public class LongValue
{
	/**
	 * Package-private, so code outside this package reads it only via getValue.
	 */
	long value;
	public LongValue(long v) { value = v; }

	/**
	 * Accessor method for the long value.
	 * @return long value
	 */
	public long getValue()
	{
		return value;
	}
}
