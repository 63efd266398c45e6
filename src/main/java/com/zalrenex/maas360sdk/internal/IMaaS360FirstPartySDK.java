/*
 * Declares paired getters and setters that hold per-app configuration: the docs, PIM, browser and
 * kiosk app configs and the first-party app context. It is a plain holder contract that gives no
 * notification on change and sets no rule on the order of calls.
 */
package com.zalrenex.maas360sdk.internal;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;

public interface IMaaS360FirstPartySDK {
	MaaS360DocsAppConfig getDocsAppConfig();
	void setDocsAppConfig(MaaS360DocsAppConfig config);
	
	MaaS360PIMAppConfig getPIMAppConfig();
	void setPIMAppConfig(MaaS360PIMAppConfig config);
	
	MaaS360FirstPartyAppContext getFirstPartyAppContext();
	void setFirstPartyAppContext(MaaS360FirstPartyAppContext config);
	
	void setBrowserAppConfig(MaaS360BrowserAppConfig config);
	MaaS360BrowserAppConfig getBrowserAppConfig();
	MaaS360KioskAppConfig getKioskAppConfig();
	void setKioskAppConfig(MaaS360KioskAppConfig config);
}
