// Stand-in for the maker's ipc library (cannot be had): whether the agent wants the app's data wiped and the app blocked.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;

public class MaaS360SelectiveWipeStatus implements IMaaS360Parcelable {
	private boolean selectiveWipeEnforced;
	private boolean blockContainerOnWipe;
	private SelectiveWipeReasons selectiveWipeReason;

	public MaaS360SelectiveWipeStatus() {
	}

	public MaaS360SelectiveWipeStatus(boolean enforced, boolean blockContainerOnWipe, SelectiveWipeReasons reason) {
		this.selectiveWipeEnforced = enforced;
		this.blockContainerOnWipe = blockContainerOnWipe;
		this.selectiveWipeReason = reason;
	}

	public boolean isSelectiveWipeEnforced() {
		return selectiveWipeEnforced;
	}

	public boolean isBlockContainerOnWipe() {
		return blockContainerOnWipe;
	}

	public SelectiveWipeReasons getSelectiveWipeReason() {
		return selectiveWipeReason;
	}
}
