// Stand-in for the maker's ipc library (cannot be had): the administrator's policy for the app (DLP restrictions,
// companion apps, import rules, enterprise gateway). A new policy restricts nothing; its lists are empty.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;
import com.zalrenex.maas360.android.ipc.util.EnabledStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MaaS360Policy implements IMaaS360Parcelable {
	private String name;
	private String version;
	private boolean copyPasteAllowed = true;
	private boolean saveAsAllowed = true;
	private boolean shareAllowed = true;
	private boolean printAllowed = true;
	private EnabledStatus screenshotAllowed = EnabledStatus.ENABLED;
	private boolean restrictRootedDevice;
	private boolean restrictNotificationsOnLock;
	private boolean secureViewerEnabled;
	private boolean secureEditorEnabled;
	private boolean secureEmailEnabled;
	private boolean secureBrowserEnabled;
	private Set<String> whiteListedApps = new HashSet<String>();
	private Set<String> whitelistedDocTypes = new HashSet<String>();
	private boolean restrictImportFromCamera;
	private boolean restrictImportFromGallery;
	private boolean restrictImportFromSDCard;
	private boolean allowImportFromApps = true;
	private boolean restrictImport;
	private Set<String> fileImportAllowedApps = new HashSet<String>();
	private Set<String> workplaceApps = new HashSet<String>();
	private boolean maaS360GatewayForAppSdkEnabled;
	private List<String> proxyAllowedList = new ArrayList<String>();
	private List<String> proxyBlockedList = new ArrayList<String>();
	private Map<String, String> regionalMaaS360EnterpriseGateways = new HashMap<String, String>();
	private String defaultMaaS360EnterpriseGateway;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public boolean isCopyPasteAllowed() {
		return copyPasteAllowed;
	}

	public void setCopyPasteAllowed(boolean copyPasteAllowed) {
		this.copyPasteAllowed = copyPasteAllowed;
	}

	public boolean isSaveAsAllowed() {
		return saveAsAllowed;
	}

	public void setSaveAsAllowed(boolean saveAsAllowed) {
		this.saveAsAllowed = saveAsAllowed;
	}

	public boolean isShareAllowed() {
		return shareAllowed;
	}

	public void setShareAllowed(boolean shareAllowed) {
		this.shareAllowed = shareAllowed;
	}

	public boolean isPrintAllowed() {
		return printAllowed;
	}

	public void setPrintAllowed(boolean printAllowed) {
		this.printAllowed = printAllowed;
	}

	public EnabledStatus isScreenshotAllowed() {
		return screenshotAllowed;
	}

	public void setScreenshotAllowed(EnabledStatus screenshotAllowed) {
		this.screenshotAllowed = screenshotAllowed;
	}

	public boolean shouldRestrictRootedDevice() {
		return restrictRootedDevice;
	}

	public void setRestrictRootedDevice(boolean restrictRootedDevice) {
		this.restrictRootedDevice = restrictRootedDevice;
	}

	public boolean isRestrictNotificationsOnLock() {
		return restrictNotificationsOnLock;
	}

	public void setRestrictNotificationsOnLock(boolean restrictNotificationsOnLock) {
		this.restrictNotificationsOnLock = restrictNotificationsOnLock;
	}

	public boolean isSecureViewerEnabled() {
		return secureViewerEnabled;
	}

	public void setSecureViewerEnabled(boolean secureViewerEnabled) {
		this.secureViewerEnabled = secureViewerEnabled;
	}

	public boolean isSecureEditorEnabled() {
		return secureEditorEnabled;
	}

	public void setSecureEditorEnabled(boolean secureEditorEnabled) {
		this.secureEditorEnabled = secureEditorEnabled;
	}

	public boolean isSecureEmailEnabled() {
		return secureEmailEnabled;
	}

	public void setSecureEmailEnabled(boolean secureEmailEnabled) {
		this.secureEmailEnabled = secureEmailEnabled;
	}

	public boolean isSecureBrowserEnabled() {
		return secureBrowserEnabled;
	}

	public void setSecureBrowserEnabled(boolean secureBrowserEnabled) {
		this.secureBrowserEnabled = secureBrowserEnabled;
	}

	public Set<String> getWhiteListedApps() {
		return whiteListedApps;
	}

	public void setWhiteListedApps(Set<String> whiteListedApps) {
		this.whiteListedApps = whiteListedApps;
	}

	public Set<String> getWhitelistedDocTypes() {
		return whitelistedDocTypes;
	}

	public void setWhitelistedDocTypes(Set<String> whitelistedDocTypes) {
		this.whitelistedDocTypes = whitelistedDocTypes;
	}

	public boolean isRestrictImportFromCamera() {
		return restrictImportFromCamera;
	}

	public void setRestrictImportFromCamera(boolean restrictImportFromCamera) {
		this.restrictImportFromCamera = restrictImportFromCamera;
	}

	public boolean isRestrictImportFromGallery() {
		return restrictImportFromGallery;
	}

	public void setRestrictImportFromGallery(boolean restrictImportFromGallery) {
		this.restrictImportFromGallery = restrictImportFromGallery;
	}

	public boolean isRestrictImportFromSDCard() {
		return restrictImportFromSDCard;
	}

	public void setRestrictImportFromSDCard(boolean restrictImportFromSDCard) {
		this.restrictImportFromSDCard = restrictImportFromSDCard;
	}

	public boolean isAllowImportFromApps() {
		return allowImportFromApps;
	}

	public void setAllowImportFromApps(boolean allowImportFromApps) {
		this.allowImportFromApps = allowImportFromApps;
	}

	public boolean isRestrictImport() {
		return restrictImport;
	}

	public void setRestrictImport(boolean restrictImport) {
		this.restrictImport = restrictImport;
	}

	public Set<String> getFileImportAllowedApps() {
		return fileImportAllowedApps;
	}

	public void setFileImportAllowedApps(Set<String> fileImportAllowedApps) {
		this.fileImportAllowedApps = fileImportAllowedApps;
	}

	public Set<String> getWorkplaceApps() {
		return workplaceApps;
	}

	public void setWorkplaceApps(Set<String> workplaceApps) {
		this.workplaceApps = workplaceApps;
	}

	public boolean isMaaS360GatewayForAppSdkEnabled() {
		return maaS360GatewayForAppSdkEnabled;
	}

	public void setMaaS360GatewayForAppSdkEnabled(boolean maaS360GatewayForAppSdkEnabled) {
		this.maaS360GatewayForAppSdkEnabled = maaS360GatewayForAppSdkEnabled;
	}

	public List<String> getProxyAllowedList() {
		return proxyAllowedList;
	}

	public void setProxyAllowedList(List<String> proxyAllowedList) {
		this.proxyAllowedList = proxyAllowedList;
	}

	public List<String> getProxyBlockedList() {
		return proxyBlockedList;
	}

	public void setProxyBlockedList(List<String> proxyBlockedList) {
		this.proxyBlockedList = proxyBlockedList;
	}

	public Map<String, String> getRegionalMaaS360EnterpriseGateways() {
		return regionalMaaS360EnterpriseGateways;
	}

	public void setRegionalMaaS360EnterpriseGateways(Map<String, String> regionalMaaS360EnterpriseGateways) {
		this.regionalMaaS360EnterpriseGateways = regionalMaaS360EnterpriseGateways;
	}

	public String getDefaultMaaS360EnterpriseGateway() {
		return defaultMaaS360EnterpriseGateway;
	}

	public void setDefaultMaaS360EnterpriseGateway(String defaultMaaS360EnterpriseGateway) {
		this.defaultMaaS360EnterpriseGateway = defaultMaaS360EnterpriseGateway;
	}

	/** Whether the app's own traffic goes through the enterprise gateway (same as isMaaS360GatewayForAppSdkEnabled). */
	public boolean isEGEnabled() {
		return maaS360GatewayForAppSdkEnabled;
	}

	/** @return true if the other policy says the same, so that applying it changes nothing */
	public boolean isDuplicatePolicy(MaaS360Policy other) {
		return Models.sameContent(this, other);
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
