/*
 * Holds the details of a website authentication failure. When executed, it parcels them together
 * with the shared secret as a MaaS360WebSiteCredPromptParam and passes that to
 * promptUserForWebsiteCred on the remote service.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360WebSiteCredPromptParam;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

public class MaaS360WebsiteAuthPromptMethod extends MaaS360RemoteMethod {
	
	private static final String LOG_TAG = MaaS360WebsiteAuthPromptMethod.class.getSimpleName();

	private String mGatewayIdentifier;
	private int mErrorCode;
	private String mServerHost;
	private String mAuthType;
	private String mRealm;
	private int mSubErrorCode;
	
	/**
	 * Values are stored without validation and read only in executeRemoteMethod, so nulls and any
	 * error codes pass through unchanged.
	 */
	public MaaS360WebsiteAuthPromptMethod(String gatewayIdentifier, int errorCode, 
			String serverHost, String authType, String realm, int subErrorCode){
		this.mGatewayIdentifier = gatewayIdentifier;
		this.mRealm =realm;
		this.mErrorCode = errorCode;
		this.mServerHost = serverHost;
		this.mAuthType = authType;
		this.mSubErrorCode = subErrorCode;
	}
	
	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService service) throws Exception {
		
		Maas360Logger.i(LOG_TAG, "Executing MaaS360WebsiteAuthPromptMethod");
		// Fields go in the same order the constructor took them. Since host, auth type and realm
		// are all strings, a change to one order but not the other would swap them without any
		// compile error.
		service.promptUserForWebsiteCred(Utils.writeToParcel(sharedSecret, 
			new MaaS360WebSiteCredPromptParam(mGatewayIdentifier, mErrorCode, mServerHost, mAuthType, 
						mRealm,mSubErrorCode)));

	}

	/**
	 * PROMPT_USER_FOR_WEBSITE_AUTH is reported as this call's event.
	 */
	@Override
	protected Event getRemoteEvent() {
		return Event.PROMPT_USER_FOR_WEBSITE_AUTH;
	}

}
