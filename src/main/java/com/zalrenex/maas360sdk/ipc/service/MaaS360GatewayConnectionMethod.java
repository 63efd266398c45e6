/*
 * Asks the remote service to connect a MaaS360 gateway. The gateway GUID, and any credentials, are
 * packed with the shared secret into a string array. The constructors differ only in how the GUID
 * object is built and whether credentials are kept. The method reports
 * MAAS360_GATEWAY_STATUS_CHANGE as its event.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayCredentials;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class MaaS360GatewayConnectionMethod extends MaaS360RemoteMethod {
	
	private MaaS360GatewayGuid mMaaS360GatewayGuid;

	/**
	 * Stays null unless the credentials constructor is used; null means the request holds only the
	 * GUID parts.
	 */
	private MaaS360GatewayCredentials mCredentials;
	
	public MaaS360GatewayConnectionMethod(String gatewayGuid){
		mMaaS360GatewayGuid = new MaaS360GatewayGuid(gatewayGuid);
	}
	
	public MaaS360GatewayConnectionMethod(String gatewayGuid,
			boolean skipPrompt){
		
		// Passes skipPrompt on to the GUID object along with a fixed false flag. This constructor
		// never sets credentials.
		mMaaS360GatewayGuid = new MaaS360GatewayGuid(gatewayGuid
				, false, skipPrompt);
	}
	
	/**
	 * The credentials, when not null, go with the connection request.
	 */
	public MaaS360GatewayConnectionMethod(String gatewayGuid, MaaS360GatewayCredentials credentials){
		// Chains to the single-argument constructor so the GUID is built in the same way, then
		// keeps the credentials.
		this(gatewayGuid);
		mCredentials = credentials;
	}

	public MaaS360GatewayConnectionMethod(MaaS360GatewayGuid maaS360GatewayGuid){
		mMaaS360GatewayGuid = maaS360GatewayGuid;
	}
	
	
	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService remoteService) throws Exception {
		
		String[] request = Utils.writeToParcel(sharedSecret, mMaaS360GatewayGuid);
		if (mCredentials != null) {
			String[] credentials = Utils.writeToParcel(sharedSecret, mCredentials);
			// Only the first two entries of each packed array are kept: a GUID array [g0, g1] and
			// a credentials array [c0, c1] become [g0, g1, c0, c1].
			request = new String[] {request[0], request[1], credentials[0], credentials[1]};
		}
		remoteService.connectMaaS360Gateway(request);
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.MAAS360_GATEWAY_STATUS_CHANGE;
	}
}
