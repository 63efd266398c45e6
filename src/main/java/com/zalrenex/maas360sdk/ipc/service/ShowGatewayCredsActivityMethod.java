/*
 * Asks the remote service to show the gateway credentials activity for one gateway GUID, and tells
 * it whether this app is in the foreground at that moment.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class ShowGatewayCredsActivityMethod extends MaaS360RemoteMethod {

	private static final String TAG = ForceAuthenticateMethod.class.getSimpleName();
	
	private MaaS360GatewayGuid mMaaS360GatewayGuid;
	
	public ShowGatewayCredsActivityMethod(String gatewayGuid) {
		// The GUID is wrapped once here, and the same object is parceled on every execution.
		mMaaS360GatewayGuid = new MaaS360GatewayGuid(gatewayGuid);
	}	
	
	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService service) throws Exception {
		Maas360Logger.i(TAG, "Prompting for gateway creds activity");

		// Checked when the call runs, not when the method object was built, so it reflects the
		// app's current state.
		boolean isForeground = MaaS360AppUtils.isAppInForeground(context.getApplicationContext()); 
		
		service.showGatewayCredsActivity(isForeground, Utils.writeToParcel(sharedSecret, mMaaS360GatewayGuid));
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.SHOW_GATEWAY_CREDS_ACTIVITY;
	}

}
