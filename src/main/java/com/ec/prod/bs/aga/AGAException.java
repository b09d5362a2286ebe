package com.ec.prod.bs.aga;

/**
 * Base class for any exceptions that may occur in the AGA library.
 */
public class AGAException extends Exception {

	/**
	 * Constructs a new AGA exception
	 */
	public AGAException() {
		// Checked exception, so callers must catch it or declare it.
		super();
	}

	/**
	 * Constructs a new AGA exception with the given error message
	 * @param message error message
	 */
	public AGAException(String message) {
		super(message);
	}

}
