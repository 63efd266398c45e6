// Stand-in for the maker's secure HTTP connection library (cannot be had): the library's HttpClient,
// the relocated Apache DefaultHttpClient with the constructors the SDK uses.
package com.zalrenex.maas360.android.securehttpconnection;

import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.impl.client.DefaultHttpClient;
import ch.boye.httpclientandroidlib.params.CoreProtocolPNames;
import ch.boye.httpclientandroidlib.params.HttpParams;

/**
 * Apache HttpClient over a given connection manager (see MaaS360HttpClientUtils).
 */
public class MaaS360HttpClient extends DefaultHttpClient {

	public MaaS360HttpClient(ClientConnectionManager connectionManager) {
		super(connectionManager);
	}

	/** @param userAgent sent as the User-Agent of every request. */
	public MaaS360HttpClient(ClientConnectionManager connectionManager, String userAgent) {
		super(connectionManager);
		getParams().setParameter(CoreProtocolPNames.USER_AGENT, userAgent);
	}

	public MaaS360HttpClient(ClientConnectionManager connectionManager, HttpParams params) {
		super(connectionManager, params);
	}
}
