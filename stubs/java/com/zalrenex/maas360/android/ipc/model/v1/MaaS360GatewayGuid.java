// Stand-in for the maker's ipc library (cannot be had): names an enterprise gateway in a request to the agent.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360GatewayGuid implements IMaaS360Parcelable {
	private String guid;
	private boolean clearCachedCredentials;
	private boolean skipPrompt;

	public MaaS360GatewayGuid(String guid) {
		this(guid, false, false);
	}

	/** @param clearCachedCredentials true to make the agent forget the credentials it holds for this gateway */
	public MaaS360GatewayGuid(String guid, boolean clearCachedCredentials) {
		this(guid, clearCachedCredentials, false);
	}

	/** @param skipPrompt true when the agent should not ask the user for credentials */
	public MaaS360GatewayGuid(String guid, boolean clearCachedCredentials, boolean skipPrompt) {
		this.guid = guid;
		this.clearCachedCredentials = clearCachedCredentials;
		this.skipPrompt = skipPrompt;
	}

	public String getGuid() {
		return guid;
	}

	public boolean isClearCachedCredentials() {
		return clearCachedCredentials;
	}

	public boolean isSkipPrompt() {
		return skipPrompt;
	}
}
