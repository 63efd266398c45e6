/*
 * Asks the remote service for a PIN prompt through MaaS360IPCUtils.promptForPIN, passing the
 * shared secret and whether the request came from the UI.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

public class PromptForPINMethod extends MaaS360RemoteMethod {
	
	/**
	 * Fixed at construction and passed unchanged on every execution.
	 */
	private boolean mIsFromUI;
	
	public PromptForPINMethod(boolean isFromUI){
		this.mIsFromUI = isFromUI;
	}

	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService remoteService)
					throws Exception {
				MaaS360IPCUtils.promptForPIN(remoteService, sharedSecret, mIsFromUI);
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.PROMPT_FOR_PIN;
	}

}
