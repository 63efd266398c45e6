// Stand-in for the maker's ipc library (cannot be had): the agent's context for its own (first-party) apps.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.util.Map;

public class MaaS360FirstPartyAppContext implements IMaaS360Parcelable {
	private Map<String, String> settings;

	public MaaS360FirstPartyAppContext() {
	}

	public MaaS360FirstPartyAppContext(Map<String, String> settings) {
		this.settings = settings;
	}

	public Map<String, String> getSettings() {
		return settings;
	}
}
