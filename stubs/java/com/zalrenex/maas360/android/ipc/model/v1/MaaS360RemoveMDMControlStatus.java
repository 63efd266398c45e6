// Stand-in for the maker's ipc library (cannot be had): whether the device's MDM control was removed.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360RemoveMDMControlStatus implements IMaaS360Parcelable {
	private boolean mdmControlRemoved;

	public MaaS360RemoveMDMControlStatus() {
	}

	public MaaS360RemoveMDMControlStatus(boolean mdmControlRemoved) {
		this.mdmControlRemoved = mdmControlRemoved;
	}

	public boolean isMDMControlRemoved() {
		return mdmControlRemoved;
	}
}
