// Stand-in for the maker's ipc library (cannot be had): the signed-in user's name and groups.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.util.List;

public class MaaS360UserInfo implements IMaaS360Parcelable {
	private String userName;
	private List<String> groups;

	public MaaS360UserInfo() {
	}

	public MaaS360UserInfo(String userName, List<String> groups) {
		this.userName = userName;
		this.groups = groups;
	}

	public String getUserName() {
		return userName;
	}

	public List<String> getGroups() {
		return groups;
	}
}
