/*
 * Asks the remote service to prompt the user about a host name, passing the host and an error code
 * as given. It logs the call first and reports PROMPT_USER_FOR_UNTRUSTED_SITES as its event.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class MaaS360GatewayPromptMethod extends MaaS360RemoteMethod {

	private static final String LOG_TAG = MaaS360GatewayPromptMethod.class
			.getSimpleName();

	/**
	 * The host name and error code are sent as plain arguments. Unlike the gateway methods,
	 * nothing is packed with the shared secret.
	 */
	private String mHostName;
	private int mErrorCode;

	public MaaS360GatewayPromptMethod(String hostName,int errorCode) {
		mHostName = hostName;
		mErrorCode = errorCode;
	}

	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService remoteService)
			throws Exception {
		Maas360Logger.i(LOG_TAG, "Executing MaaS360GatewayPromptUserMethod");
		remoteService.promptUserForHostName(mHostName,mErrorCode);
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.PROMPT_USER_FOR_UNTRUSTED_SITES;
	}
}
