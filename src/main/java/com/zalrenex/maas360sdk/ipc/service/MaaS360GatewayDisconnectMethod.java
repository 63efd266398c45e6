/*
 * Asks the remote service to disconnect one MaaS360 gateway, logging the call first. The gateway
 * GUID is wrapped in a MaaS360GatewayGuid, either built from a string or supplied as is. It
 * reports the same gateway status-change event as the connect and reconnect methods.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class MaaS360GatewayDisconnectMethod extends MaaS360RemoteMethod {
	
	private static final String LOG_TAG = MaaS360GatewayDisconnectMethod.class
											.getSimpleName();
	private MaaS360GatewayGuid mMaaS360GatewayGuid;
	
	public MaaS360GatewayDisconnectMethod(String gatewayGuid){
		mMaaS360GatewayGuid = new MaaS360GatewayGuid(gatewayGuid);
	}
	
	public MaaS360GatewayDisconnectMethod(MaaS360GatewayGuid maaS360GatewayGuid){
		mMaaS360GatewayGuid = maaS360GatewayGuid;
	}
	
	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService remoteService) throws Exception {
		
		Maas360Logger.i(LOG_TAG, "Executing MaaS360GatewayDisconnectMethod");
		// writeToParcel packs the GUID object with the shared secret, and the resulting string
		// array is the whole request; the context is not used.
		remoteService.disconnectMaaS360Gateway(Utils
				.writeToParcel(sharedSecret, 
						mMaaS360GatewayGuid));
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.MAAS360_GATEWAY_STATUS_CHANGE;
	}
}
