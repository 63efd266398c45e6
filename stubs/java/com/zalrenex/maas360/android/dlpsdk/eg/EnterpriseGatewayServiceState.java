// Stand-in for the maker's DLP SDK library (cannot be had): the enterprise gateway connection states.
package com.zalrenex.maas360.android.dlpsdk.eg;

/**
 * States of the enterprise gateway connection as reported to the app.
 */
public enum EnterpriseGatewayServiceState {
	STATE_DISCONNECTED,
	STATE_CONNECTING,
	STATE_CONNECTED,
	STATE_FAILED_AUTH,
	STATE_REQUEST_TIMED_OUT,
	STATE_FAILED_NO_CONNECTION,
	STATE_FAILED_BLOCKED,
	STATE_CANCELLED,
	STATE_FAILED_TIMESTAMP,
	STATE_FAILED_CERT_DOWNLOAD,
	STATE_FAILED_CERT_AUTH
}
