/*
 * Gives the SDK fixed auto-enforce answers: copy-paste, screenshot and export restrictions are
 * always on, SSO is fixed when the object is built, and selective wipe and the rooted-device
 * restriction sit in public fields. The getters return the current field values, so a change a
 * test makes shows from the next call on.
 */
package com.zalrenex.maas360sdk.testing;

import com.zalrenex.maas360sdk.external.IMaaS360SDKPolicyAutoEnforceInfo;

/**
 * Auto-enforcement settings for a test: selective wipe and SSO as given, the DLP restrictions on; a test may switch
 * selective wipe and the rooted-device restriction afterwards.
 */
public class AutoEnforce implements IMaaS360SDKPolicyAutoEnforceInfo {
	public boolean selectiveWipe;
	/**
	 * The rooted-device restriction starts on unless a test turns it off.
	 */
	public boolean rootedDevice = true;
	/**
	 * Final, so SSO cannot change after construction.
	 */
	private final boolean sso;

	public AutoEnforce(boolean selectiveWipe, boolean sso) {
		this.selectiveWipe = selectiveWipe;
		this.sso = sso;
	}

	@Override
	public boolean shouldAutoEnforceRestrictCopyPaste() {
		return true;
	}

	@Override
	public boolean shouldAutoEnforceRestrictScreenshot() {
		return true;
	}

	@Override
	public boolean shouldAutoEnforceSelectiveWipe() {
		return selectiveWipe;
	}

	@Override
	public boolean shouldAutoEnforceRestrictExport() {
		return true;
	}

	@Override
	public boolean shouldAutoEnforceSSO() {
		return sso;
	}

	@Override
	public boolean shouldAutoEnforceRootedDeviceRestriction() {
		return rootedDevice;
	}
}
