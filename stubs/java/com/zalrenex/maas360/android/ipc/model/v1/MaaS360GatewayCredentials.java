// Stand-in for the maker's ipc library (cannot be had): the user's credentials for an enterprise gateway.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360GatewayCredentials implements IMaaS360Parcelable {
	private String username;
	private String domain;
	private String password;

	public MaaS360GatewayCredentials(String username, String domain, String password) {
		this.username = username;
		this.domain = domain;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getDomain() {
		return domain;
	}

	public String getPassword() {
		return password;
	}
}
