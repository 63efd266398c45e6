/*
 * Remote method reported as FORCE_AUTHENTICATION whose execution only writes an info log line. It
 * ignores the context, shared secret and remote interface it receives.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class ForceAuthenticateMethod extends MaaS360RemoteMethod {
	private static final String TAG = ForceAuthenticateMethod.class.getSimpleName();

	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService aidlInterface)
			throws Exception {
		Maas360Logger.i(TAG, "Force authenticated app");
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.FORCE_AUTHENTICATION;
	}
}
