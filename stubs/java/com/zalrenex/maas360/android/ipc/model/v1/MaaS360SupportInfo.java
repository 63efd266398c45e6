// Stand-in for the maker's ipc library (cannot be had): how the user reaches support, for the agent's own apps.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360SupportInfo implements IMaaS360Parcelable {
	private String supportEmail;
	private String supportPhone;

	public MaaS360SupportInfo() {
	}

	public MaaS360SupportInfo(String supportEmail, String supportPhone) {
		this.supportEmail = supportEmail;
		this.supportPhone = supportPhone;
	}

	public String getSupportEmail() {
		return supportEmail;
	}

	public String getSupportPhone() {
		return supportPhone;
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
