/*
 * A checked exception whose message is supplied by the thrower, so callers can report why
 * initialization was refused; it adds no fields.
 */
package com.zalrenex.maas360sdk.exception;

/**
 * Thrown when the SDK cannot be initialized, e.g. invalid parameters or a second initialization
 * of an activated SDK.
 */
public class MaaS360SDKInitializationException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            reason the initialization was refused.
	 */
	public MaaS360SDKInitializationException(String message) {
		super(message);
	}
}
