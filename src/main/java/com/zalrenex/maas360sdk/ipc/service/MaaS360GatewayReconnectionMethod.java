/*
 * Asks the remote service to reconnect a MaaS360 gateway. The GUID, built from a string or
 * supplied as an object, is packed with the shared secret. It reports
 * MAAS360_GATEWAY_STATUS_CHANGE like the connect and disconnect methods.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class MaaS360GatewayReconnectionMethod extends MaaS360RemoteMethod {

	private MaaS360GatewayGuid mMaaS360GatewayGuid;

	public MaaS360GatewayReconnectionMethod(String gatewayGuid) {
		mMaaS360GatewayGuid = new MaaS360GatewayGuid(gatewayGuid);
	}

	public MaaS360GatewayReconnectionMethod(
			MaaS360GatewayGuid maaS360GatewayGuid) {
		mMaaS360GatewayGuid = maaS360GatewayGuid;
	}

	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService remoteService)
			throws Exception {
		// Sends only the packed GUID. There are no credentials and no log line here, unlike the
		// connect and disconnect calls.
		remoteService.reconnectMaaS360Gateway(Utils.writeToParcel(sharedSecret,
				mMaaS360GatewayGuid));
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.MAAS360_GATEWAY_STATUS_CHANGE;
	}
}
