// Stand-in for the maker's DLP SDK library (cannot be had): listener for gateway state changes.
package com.zalrenex.maas360.android.dlpsdk.eg;

/**
 * Told about every change of the enterprise gateway connection state.
 */
public interface IEnterpriseGatewayListener {

	/**
	 * @param state
	 *            the new connection state.
	 */
	void onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState state);
}
