// Stand-in for the maker's ipc library (cannot be had): the app's configuration as set up by the administrator.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360AppConfig implements IMaaS360Parcelable {
	private byte[] config;

	public MaaS360AppConfig() {
	}

	public MaaS360AppConfig(byte[] config) {
		this.config = config;
	}

	public byte[] getConfig() {
		return config;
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
