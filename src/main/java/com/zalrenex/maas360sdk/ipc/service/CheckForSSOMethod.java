/*
 * Remote method that runs an SSO check by passing its two constructor flags straight to
 * MaaS360IPCUtils.checkForSSO and reports itself as CHECK_FOR_SSO.
 */
package com.zalrenex.maas360sdk.ipc.service;

import android.os.RemoteException;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

public class CheckForSSOMethod extends MaaS360RemoteMethod {
	/**
	 * Both flags are fixed at construction and never change, so each instance always repeats the
	 * same kind of check.
	 */
	private boolean mForceCheck;
	private boolean mIsFromUI;

	public CheckForSSOMethod(boolean forceCheck, boolean isFromUI) {
		mForceCheck = forceCheck;
		mIsFromUI = isFromUI;
	}

	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService aidlInterface)
			throws RemoteException {
		MaaS360IPCUtils.checkForSSO(aidlInterface, sharedSecret, mForceCheck,
				mIsFromUI);
	}

	@Override
	protected Event getRemoteEvent() {
		return Event.CHECK_FOR_SSO;
	}
}
