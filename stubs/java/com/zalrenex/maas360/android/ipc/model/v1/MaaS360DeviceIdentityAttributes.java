// Stand-in for the maker's ipc library (cannot be had): the device's identity attributes (name to value).
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.util.Map;

public class MaaS360DeviceIdentityAttributes implements IMaaS360Parcelable {
	private Map<String, String> attributes;

	public MaaS360DeviceIdentityAttributes() {
	}

	public MaaS360DeviceIdentityAttributes(Map<String, String> attributes) {
		this.attributes = attributes;
	}

	public Map<String, String> getAttributes() {
		return attributes;
	}
}
