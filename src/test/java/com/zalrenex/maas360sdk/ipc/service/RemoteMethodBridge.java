/*
 * A test-only helper placed in the same package as MaaS360RemoteMethod, so that tests in other
 * packages can call its executeRemoteMethod. The execute method passes its arguments straight
 * through.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

/**
 * Test-only bridge to the protected body of a remote method (what runs after the agent accepted the app).
 */
public final class RemoteMethodBridge {
	private RemoteMethodBridge() {
	}

	public static void execute(MaaS360RemoteMethod method, MaaS360SDKContextWrapper wrapper, String sharedSecret,
			MaaS360RemoteService service) throws Exception {
		method.executeRemoteMethod(wrapper, sharedSecret, service);
	}
}
