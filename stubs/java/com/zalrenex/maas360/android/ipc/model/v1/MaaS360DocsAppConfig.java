// Stand-in for the maker's ipc library (cannot be had): the configuration of the agent's Docs app: which document sources
// go through the enterprise gateway.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360DocsAppConfig implements IMaaS360Parcelable {
	private boolean maaS360GatewayForCMISEnabled;
	private boolean maaS360GatewayForIBMConnEnabled;
	private boolean maaS360GatewayForISPEnabled;
	private boolean maaS360GatewayForWFSEnabled;

	public boolean isMaaS360GatewayForCMISEnabled() {
		return maaS360GatewayForCMISEnabled;
	}

	public void setMaaS360GatewayForCMISEnabled(boolean enabled) {
		this.maaS360GatewayForCMISEnabled = enabled;
	}

	public boolean isMaaS360GatewayForIBMConnEnabled() {
		return maaS360GatewayForIBMConnEnabled;
	}

	public void setMaaS360GatewayForIBMConnEnabled(boolean enabled) {
		this.maaS360GatewayForIBMConnEnabled = enabled;
	}

	public boolean isMaaS360GatewayForISPEnabled() {
		return maaS360GatewayForISPEnabled;
	}

	public void setMaaS360GatewayForISPEnabled(boolean enabled) {
		this.maaS360GatewayForISPEnabled = enabled;
	}

	public boolean isMaaS360GatewayForWFSEnabled() {
		return maaS360GatewayForWFSEnabled;
	}

	public void setMaaS360GatewayForWFSEnabled(boolean enabled) {
		this.maaS360GatewayForWFSEnabled = enabled;
	}
}
