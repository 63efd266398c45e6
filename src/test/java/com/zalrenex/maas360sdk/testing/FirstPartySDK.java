/*
 * Holds the docs, browser, PIM, kiosk and first-party context objects passed to its setters in
 * plain fields, and hands each back unchanged from the matching getter, so a test can check what
 * the SDK delivered to a first-party app. No value is copied, checked or combined here. Every
 * getter returns null until its own setter has run, and a later set replaces the earlier value.
 */
package com.zalrenex.maas360sdk.testing;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360sdk.internal.IMaaS360FirstPartySDK;

/** A first-party app's own SDK part: keeps the configs the SDK hands it. */
public class FirstPartySDK implements IMaaS360FirstPartySDK {
	/**
	 * Only this field's own setter writes it, and the fields never affect one another, so setting
	 * the browser config leaves the docs config as it was.
	 */
	private MaaS360DocsAppConfig docs;
	private MaaS360BrowserAppConfig browser;
	private MaaS360PIMAppConfig pim;
	private MaaS360FirstPartyAppContext context;
	private MaaS360KioskAppConfig kiosk;

	public MaaS360DocsAppConfig getDocsAppConfig() {
		return docs;
	}

	public void setDocsAppConfig(MaaS360DocsAppConfig config) {
		docs = config;
	}

	public MaaS360PIMAppConfig getPIMAppConfig() {
		return pim;
	}

	public void setPIMAppConfig(MaaS360PIMAppConfig config) {
		pim = config;
	}

	public MaaS360FirstPartyAppContext getFirstPartyAppContext() {
		return context;
	}

	public void setFirstPartyAppContext(MaaS360FirstPartyAppContext config) {
		context = config;
	}

	public void setBrowserAppConfig(MaaS360BrowserAppConfig config) {
		browser = config;
	}

	public MaaS360BrowserAppConfig getBrowserAppConfig() {
		return browser;
	}

	public MaaS360KioskAppConfig getKioskAppConfig() {
		return kiosk;
	}

	public void setKioskAppConfig(MaaS360KioskAppConfig config) {
		kiosk = config;
	}
}
