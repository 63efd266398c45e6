// Stand-in for the maker's ipc library (cannot be had): asks the agent to prompt the user for a web site's credentials
// when a request through the enterprise gateway needs authentication.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360WebSiteCredPromptParam implements IMaaS360Parcelable {
	private String gatewayIdentifier;
	private int errorCode;
	private String serverHost;
	private String authType;
	private String realm;
	private int subErrorCode;

	public MaaS360WebSiteCredPromptParam(String gatewayIdentifier, int errorCode, String serverHost,
			String authType, String realm, int subErrorCode) {
		this.gatewayIdentifier = gatewayIdentifier;
		this.errorCode = errorCode;
		this.serverHost = serverHost;
		this.authType = authType;
		this.realm = realm;
		this.subErrorCode = subErrorCode;
	}

	public String getGatewayIdentifier() {
		return gatewayIdentifier;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getServerHost() {
		return serverHost;
	}

	public String getAuthType() {
		return authType;
	}

	public String getRealm() {
		return realm;
	}

	public int getSubErrorCode() {
		return subErrorCode;
	}
}
