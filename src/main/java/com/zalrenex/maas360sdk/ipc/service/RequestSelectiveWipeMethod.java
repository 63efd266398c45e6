/*
 * Requests a selective wipe from the remote service, sending the current time as a MaaS360SSOTime
 * parceled together with the shared secret.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SSOTime;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class RequestSelectiveWipeMethod extends MaaS360RemoteMethod {

	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService service) throws Exception {
		// Read at execution rather than at construction, so a delayed call sends the later time.
		long ssoTime = System.currentTimeMillis();
		service.requestSelectiveWipe(Utils.writeToParcel(sharedSecret, new MaaS360SSOTime(ssoTime)));
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.REQUEST_SELECTIVE_WIPE;
	}

}
