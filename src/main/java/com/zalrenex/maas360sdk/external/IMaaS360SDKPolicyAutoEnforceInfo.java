/*
 * Lets the app decide, restriction by restriction, whether the SDK enforces a policy or only
 * reports it. The SSO activity hooks first check the policy flag and then ask for this answer each
 * time they apply a restriction, so an answer can change between calls. The last two methods have
 * defaults that return true, so an implementation keeps enforcement on without overriding them.
 */
package com.zalrenex.maas360sdk.external;

/**
 * Tells the SDK which policies it enforces by itself. A policy that is not auto-enforced is only
 * reported to the app, which then enforces it on its own.
 */
public interface IMaaS360SDKPolicyAutoEnforceInfo {

	/**
	 * @return true if the SDK removes copy, cut and share from text selections while the policy
	 *         restricts copy-paste.
	 */
	boolean shouldAutoEnforceRestrictCopyPaste();

	/**
	 * @return true if the SDK marks the app's windows secure while the policy restricts
	 *         screenshots.
	 */
	boolean shouldAutoEnforceRestrictScreenshot();

	/**
	 * @return true if the SDK wipes the app's data when a selective wipe is enforced.
	 */
	boolean shouldAutoEnforceSelectiveWipe();

	/**
	 * @return true if the SDK drops exports to apps outside the whitelist while the policy
	 *         restricts export (save as).
	 */
	boolean shouldAutoEnforceRestrictExport();

	/**
	 * @return true if the SDK runs the single sign-on check and masks the app while the
	 *         container is locked.
	 */
	boolean shouldAutoEnforceSSO();

	/**
	 * @return true if the SDK wipes the app's data on a rooted device while the policy restricts
	 *         rooted devices. Enforced unless an implementation says otherwise.
	 */
	default boolean shouldAutoEnforceRootedDeviceRestriction() {
		return true;
	}

	/**
	 * @return true if the SDK drops shares to apps outside the whitelist while the policy
	 *         restricts sharing. Enforced unless an implementation says otherwise.
	 */
	default boolean shouldAutoEnforceRestrictShare() {
		// Consulted together with shouldAutoEnforceRestrictExport: a share is checked against the
		// whitelist when either restriction is both set and enforced.
		return true;
	}
}
