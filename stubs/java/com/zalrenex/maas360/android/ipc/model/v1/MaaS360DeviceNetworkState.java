// Stand-in for the maker's ipc library (cannot be had): where the device is on the network.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360DeviceNetworkState implements IMaaS360Parcelable {
	private boolean inCorpNetwork;
	private String currentCountryCode;

	public MaaS360DeviceNetworkState() {
	}

	public MaaS360DeviceNetworkState(boolean inCorpNetwork, String currentCountryCode) {
		this.inCorpNetwork = inCorpNetwork;
		this.currentCountryCode = currentCountryCode;
	}

	public boolean isInCorpNetwork() {
		return inCorpNetwork;
	}

	public String getCurrentCountryCode() {
		return currentCountryCode;
	}
}
