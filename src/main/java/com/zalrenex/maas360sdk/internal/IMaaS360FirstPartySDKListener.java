/*
 * Callback contract with six notifications, covering updated first-party context, browser, PIM and
 * kiosk configs, policy changes and package validation results. Unlike the config holder, it has
 * no docs-config callback, and it adds policy and package-auth events that have no holder
 * counterpart.
 */
package com.zalrenex.maas360sdk.internal;

import com.zalrenex.maas360.android.ipc.model.packageValidation.PackageValidationData;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;

public interface IMaaS360FirstPartySDKListener {	
	void onFirstPartyAppContextUpdate(MaaS360FirstPartyAppContext firstPartyAppContext);
	void onBrowserAppConfigUpdate(MaaS360BrowserAppConfig config);
	void onPIMAppConfigUpdate(MaaS360PIMAppConfig pimAppConfig);
	void onPolicyUpdate(MaaS360Policy maas360Policy);
	void onPackageAuth(PackageValidationData packageValidationData);
	void onKioskAppConfigUpdate(MaaS360KioskAppConfig maaS360KioskAppConfig);
}
