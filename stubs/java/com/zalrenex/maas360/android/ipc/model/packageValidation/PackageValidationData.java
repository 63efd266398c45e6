// Stand-in for the maker's ipc library (cannot be had): result of the agent's check of an app package,
// handed to IMaaS360FirstPartySDKListener.onPackageAuth.
package com.zalrenex.maas360.android.ipc.model.packageValidation;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class PackageValidationData implements IMaaS360Parcelable {
	private String packageName;
	private boolean valid;

	public PackageValidationData() {
	}

	public PackageValidationData(String packageName, boolean valid) {
		this.packageName = packageName;
		this.valid = valid;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isValid() {
		return valid;
	}
}
