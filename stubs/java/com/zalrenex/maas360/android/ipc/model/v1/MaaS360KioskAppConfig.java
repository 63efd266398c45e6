// Stand-in for the maker's ipc library (cannot be had): the configuration of the agent's kiosk app.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.util.Map;

public class MaaS360KioskAppConfig implements IMaaS360Parcelable {
	private Map<String, String> settings;

	public MaaS360KioskAppConfig() {
	}

	public MaaS360KioskAppConfig(Map<String, String> settings) {
		this.settings = settings;
	}

	public Map<String, String> getSettings() {
		return settings;
	}
}
