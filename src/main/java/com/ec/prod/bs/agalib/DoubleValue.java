package com.ec.prod.bs.agalib;

/**
 * Wrapper class for double values.
 * Mainly for use when sending in/out parameters with remote calls.
 */
public class DoubleValue
{
    /**
     * Public, so callers and native code can set the result directly.
     */
    public double value;
    public DoubleValue(double v) { value = v; }

	/**
	 * Accessor method for the double value.
	 * @return double value
	 */
	public double getValue()
	{
		return value;
	}
}
