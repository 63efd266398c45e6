/*
 * A checked exception with a fixed message; the SSO hooks and the WebView tracker catch it and
 * treat it as nothing to apply.
 */
package com.zalrenex.maas360sdk.exception;

/**
 * Thrown by calls that need an activated SDK while it is not initialized or not activated.
 */
public class MaaS360SDKNotActivatedException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaaS360SDKNotActivatedException() {
		super("MaaS360 SDK not activated");
	}
}
