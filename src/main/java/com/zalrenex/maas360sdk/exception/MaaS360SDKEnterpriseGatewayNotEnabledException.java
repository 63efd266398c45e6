/*
 * A checked exception with one fixed message; the secure WebView tracker catches it and leaves its
 * WebViews as they are.
 */
package com.zalrenex.maas360sdk.exception;

/**
 * Thrown by enterprise gateway calls while the gateway is not enabled for the app.
 */
public class MaaS360SDKEnterpriseGatewayNotEnabledException extends Exception {

	private static final long serialVersionUID = 1L;

	public MaaS360SDKEnterpriseGatewayNotEnabledException() {
		super("MaaS360 enterprise gateway not enabled");
	}
}
