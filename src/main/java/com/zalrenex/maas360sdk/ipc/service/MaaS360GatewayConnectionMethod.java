package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

/**
 * Asks the remote service to connect the given gateway. Results come back as gateway status change
 * events.
 */
public class MaaS360GatewayConnectionMethod extends MaaS360RemoteMethod {
	
	private MaaS360GatewayGuid mMaaS360GatewayGuid;
	
	public MaaS360GatewayConnectionMethod(String gatewayGuid){
		mMaaS360GatewayGuid = new MaaS360GatewayGuid(gatewayGuid);
	}
	
	public MaaS360GatewayConnectionMethod(String gatewayGuid,
			boolean skipPrompt){
		
		// The second argument is fixed at false here, and only skipPrompt comes from the caller.
		mMaaS360GatewayGuid = new MaaS360GatewayGuid(gatewayGuid
				, false, skipPrompt);
	}
	
	public MaaS360GatewayConnectionMethod(MaaS360GatewayGuid maaS360GatewayGuid){
		mMaaS360GatewayGuid = maaS360GatewayGuid;
	}
	
	
	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService remoteService) throws Exception {
		
		// The guid object is written with the shared secret through Utils.writeToParcel before it
		// crosses the IPC boundary.
		remoteService.connectMaaS360Gateway(Utils
				.writeToParcel(sharedSecret, 
						mMaaS360GatewayGuid));
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.MAAS360_GATEWAY_STATUS_CHANGE;
	}
}
