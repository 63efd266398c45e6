/*
 * Asks the remote MaaS360 service to clear its SSL trusted list and logs the call first. It
 * reports CLEAR_SSL_TRUSTED_LIST as its event.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class MaaS360GatewayClearSSLTrustedList extends MaaS360RemoteMethod {
	
	private static final String LOG_TAG = MaaS360GatewayClearSSLTrustedList.class
											.getSimpleName();
	
	public MaaS360GatewayClearSSLTrustedList(){
	
	}
	
	/**
	 * Uses neither the context nor the shared secret. The request carries no payload, unlike the
	 * gateway methods that pack a GUID with the secret.
	 */
	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService remoteService) throws Exception {
		Maas360Logger.i(LOG_TAG, "Executing Maas360 clear ssl trusted list");
		remoteService.clearSslTrustedList();
	}
	
	@Override
	protected Event getRemoteEvent() {
		return Event.CLEAR_SSL_TRUSTED_LIST;
	}
}
