// Stand-in for the maker's ipc library (cannot be had): the device's security state as the agent sees it.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360DeviceSecurityInfo implements IMaaS360Parcelable {
	private boolean deviceRooted;
	private boolean policyCompliant = true;
	/** Log level the agent sets for the SDK (android.util.Log priority, 1000 locks it; 0 none). */
	private int logLevel;

	public boolean isDeviceRooted() {
		return deviceRooted;
	}

	public void setDeviceRooted(boolean deviceRooted) {
		this.deviceRooted = deviceRooted;
	}

	public boolean isPolicyCompliant() {
		return policyCompliant;
	}

	public void setPolicyCompliant(boolean policyCompliant) {
		this.policyCompliant = policyCompliant;
	}

	public int getLogLevel() {
		return logLevel;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	@Override
	public boolean equals(Object o) {
		return Models.sameContent(this, o);
	}

	@Override
	public int hashCode() {
		return Models.contentHash(this);
	}
}
