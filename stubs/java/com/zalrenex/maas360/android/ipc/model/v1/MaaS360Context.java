// Stand-in for the maker's ipc library (cannot be had): the agent's context of the app: who is signed in on which device.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360Context implements IMaaS360Parcelable {
	private String maaS360PackageName;
	private String username;
	private String domain;
	private String deviceCsn;
	private boolean sharedDevice;
	private boolean userSignedIn = true;

	public String getMaaS360PackageName() {
		return maaS360PackageName;
	}

	public void setMaaS360PackageName(String maaS360PackageName) {
		this.maaS360PackageName = maaS360PackageName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getDeviceCsn() {
		return deviceCsn;
	}

	public void setDeviceCsn(String deviceCsn) {
		this.deviceCsn = deviceCsn;
	}

	public boolean isSharedDevice() {
		return sharedDevice;
	}

	public void setSharedDevice(boolean sharedDevice) {
		this.sharedDevice = sharedDevice;
	}

	public boolean isUserSignedIn() {
		return userSignedIn;
	}

	public void setUserSignedIn(boolean userSignedIn) {
		this.userSignedIn = userSignedIn;
	}
}
