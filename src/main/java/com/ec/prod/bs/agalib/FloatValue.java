package com.ec.prod.bs.agalib;

/**
 * Wrapper class for float values.
 * Mainly for use when sending in/out parameters with remote calls.
 */
public class FloatValue
{
	/**
	 * Package-private, so code outside this package can only read it through getValue.
	 */
	float value;
	public FloatValue(float v) { value = v; }

	/**
	 * Accessor method for the float value.
	 * @return float value
	 */
	public float getValue()
	{
		return value;
	}
}
