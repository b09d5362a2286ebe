package com.ec.prod.bs.aga;

import org.apache.log4j.Logger;

/**
 * A utility class for converting _different_ variable types from one to another.
 */
public class ConvertValue {
	
	/**
	 * constructor
	 * to be removed
	 */
	@Deprecated
	public ConvertValue() {
		
	}

	 /**
	  * All members are static, so the deprecated constructor is never needed.
	  */
	 private static final  Logger   log = Logger.getLogger(ConvertValue.class);
	/**
	 * Converts a <code>String</code> to a <code>double</code>.
	 * @param in {@link String} with double value
	 * @return double value, or NaN if it cannot be parsed
	 */
	public static double convertStringToDouble(String in) {
		try {
			return java.lang.Double.parseDouble(in);
		}
		catch (NumberFormatException e) {
			log.error( "Got an exception: " + e.getMessage(), e );
			// Callers must test with Double.isNaN, since NaN never equals itself.
			return Double.NaN;
		}
	}

	
	/**
	 * Converts a <code>String</code> to int.
	 * @param in {@link String} of int value
	 * @return int value, or -1 if it cannot be parsed
	 */
	public static int convertStringToInt(String in) {
		try {
			return java.lang.Integer.parseInt(in);
		}
		catch (NumberFormatException e) {
			log.error( "Got an exception: " + e.getMessage(), e );
			// A null input also ends here, and -1 cannot be told apart from a parsed "-1".
			return -1;
		}
	}
}
