// Stand-in for the maker's DLP SDK library (cannot be had): holds the data-loss-prevention
// restrictions that policy updates set (MaaS360IPCUtils.handlePolicyUpdate). The SDK's own
// MaaS360SSOActivityUtils reads them to enforce copy-paste, share/export and screenshot limits.
package com.zalrenex.maas360.android.dlpsdk;

import android.app.Application;

import com.zalrenex.maas360sdk.external.IMaaS360SDKPolicyAutoEnforceInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Shared holder of the DLP restrictions. Created once per initSDK; the last instance created is
 * the shared one.
 */
public class MaaS360DLPSDK {

	private static volatile MaaS360DLPSDK sInstance;

	private final IMaaS360SDKPolicyAutoEnforceInfo mAutoEnforceInfo;
	private volatile IMaaS360SDKNotificationConfig mBlockingNotification;

	private volatile boolean mRestrictCopyPaste;
	private volatile boolean mRestrictExport;
	private volatile boolean mRestrictShare;
	private volatile boolean mRestrictScreenshot;
	private volatile boolean mRestrictRootedDevice;
	private volatile boolean mRestrictPrint;
	private volatile boolean mSuppressNotificationsOnContainerLock;
	private volatile boolean mContainerLocked;
	private volatile boolean mSecureViewerEnabled;
	private volatile boolean mSecureEditorEnabled;
	private volatile boolean mSecureEmailEnabled;
	private volatile boolean mSecureBrowserEnabled;
	private volatile boolean mRestrictImportFromCamera;
	private volatile boolean mRestrictImportFromGallery;
	private volatile boolean mRestrictImportFromSDCard;
	private volatile boolean mAllowImportFromApps;
	private volatile boolean mRestrictImport;
	private volatile Set<String> mWhitelistedApps = Collections.emptySet();
	private volatile Set<String> mFileImportAllowedApps = Collections.emptySet();
	private volatile Set<String> mWorkplaceApps = Collections.emptySet();

	/**
	 * Creates the DLP SDK and makes it the shared instance.
	 *
	 * @param application
	 *            the app.
	 * @param autoEnforceInfo
	 *            which restrictions the SDK enforces by itself.
	 * @param blockingNotification
	 *            notification configuration, may be null.
	 * @param maasPackageName
	 *            package of the installed agent, may be null.
	 */
	public MaaS360DLPSDK(Application application, IMaaS360SDKPolicyAutoEnforceInfo autoEnforceInfo,
			IMaaS360SDKNotificationConfig blockingNotification, String maasPackageName) {
		mAutoEnforceInfo = autoEnforceInfo;
		mBlockingNotification = blockingNotification;
		sInstance = this;
	}

	/**
	 * @return the shared instance, null before the SDK is initialized.
	 */
	public static MaaS360DLPSDK getInstance() {
		return sInstance;
	}

	public IMaaS360SDKPolicyAutoEnforceInfo getAutoEnforceInfo() {
		return mAutoEnforceInfo;
	}

	public void setBlockingNotification(IMaaS360SDKNotificationConfig blockingNotification) {
		mBlockingNotification = blockingNotification;
	}

	public IMaaS360SDKNotificationConfig getBlockingNotification() {
		return mBlockingNotification;
	}

	/**
	 * @param locked
	 *            true while the container is locked and SSO is auto-enforced.
	 */
	public void onContainerLockUpdate(boolean locked) {
		mContainerLocked = locked;
	}

	public boolean isContainerLocked() {
		return mContainerLocked;
	}

	public void setRestrictCopyPaste(boolean restrict) {
		mRestrictCopyPaste = restrict;
	}

	public boolean isRestrictCopyPaste() {
		return mRestrictCopyPaste;
	}

	public void setRestrictExport(boolean restrict) {
		mRestrictExport = restrict;
	}

	public boolean isRestrictExport() {
		return mRestrictExport;
	}

	public void setRestrictShare(boolean restrict) {
		mRestrictShare = restrict;
	}

	public boolean isRestrictShare() {
		return mRestrictShare;
	}

	public void setRestrictScreenshot(boolean restrict) {
		mRestrictScreenshot = restrict;
	}

	public boolean isRestrictScreenshot() {
		return mRestrictScreenshot;
	}

	public void setRestrictRootedDevice(boolean restrict) {
		mRestrictRootedDevice = restrict;
	}

	public boolean isRestrictRootedDevice() {
		return mRestrictRootedDevice;
	}

	public void setRestrictPrint(boolean restrict) {
		mRestrictPrint = restrict;
	}

	public boolean isRestrictPrint() {
		return mRestrictPrint;
	}

	public void setShouldSuppressNotificationsOnContainerLock(boolean suppress) {
		mSuppressNotificationsOnContainerLock = suppress;
	}

	public void onSecureViewerPolicyUpdate(boolean enabled) {
		mSecureViewerEnabled = enabled;
	}

	public void onSecureEditorPolicyUpdate(boolean enabled) {
		mSecureEditorEnabled = enabled;
	}

	public void onSecureEmailPolicyUpdate(boolean enabled) {
		mSecureEmailEnabled = enabled;
	}

	public void onSecureBrowserPolicyUpdate(boolean enabled) {
		mSecureBrowserEnabled = enabled;
	}

	/**
	 * @param apps
	 *            packages that may receive shares and exports; null means none.
	 */
	public void setWhitelistedApps(Set<String> apps) {
		mWhitelistedApps = copyOf(apps);
	}

	/**
	 * @return packages that may receive shares and exports, never null.
	 */
	public Set<String> getWhitelistedApps() {
		return mWhitelistedApps;
	}

	public void setRestrictImportFromCamera(boolean restrict) {
		mRestrictImportFromCamera = restrict;
	}

	public void setRestrictImportFromGallery(boolean restrict) {
		mRestrictImportFromGallery = restrict;
	}

	public void setRestrictImportFromSDCard(boolean restrict) {
		mRestrictImportFromSDCard = restrict;
	}

	public void setAllowImportFromApps(boolean allow) {
		mAllowImportFromApps = allow;
	}

	public void setFileImportAllowedApps(Set<String> apps) {
		mFileImportAllowedApps = copyOf(apps);
	}

	public void setRestrictImport(boolean restrict) {
		mRestrictImport = restrict;
	}

	public void setWorkplaceApps(Set<String> apps) {
		mWorkplaceApps = copyOf(apps);
	}

	private static Set<String> copyOf(Set<String> apps) {
		return apps == null ? Collections.<String>emptySet()
				: Collections.unmodifiableSet(new HashSet<String>(apps));
	}
}
