// Stand-in for the maker's ipc library (cannot be had): the time (ms) at which the app asks about single sign-on.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360SSOTime implements IMaaS360Parcelable {
	private long timeMillis;

	public MaaS360SSOTime(long timeMillis) {
		this.timeMillis = timeMillis;
	}

	public long getTimeMillis() {
		return timeMillis;
	}
}
