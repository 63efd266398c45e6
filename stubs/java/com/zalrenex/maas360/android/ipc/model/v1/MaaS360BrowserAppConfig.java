// Stand-in for the maker's ipc library (cannot be had): the configuration of the agent's secure browser: intranet access
// through the enterprise gateway. A new config names no hosts and no regional gateways; its lists are empty.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MaaS360BrowserAppConfig implements IMaaS360Parcelable {
	private boolean maaS360GatewayForIntranetAccessEnabled;
	private List<String> proxyAllowedList = new ArrayList<String>();
	private List<String> proxyBlockedList = new ArrayList<String>();
	private Map<String, String> regionalMaaS360EnterpriseGateways = new HashMap<String, String>();
	private String defaultMaaS360EnterpriseGateway;

	public boolean isMaaS360GatewayForIntranetAccessEnabled() {
		return maaS360GatewayForIntranetAccessEnabled;
	}

	public void setMaaS360GatewayForIntranetAccessEnabled(boolean enabled) {
		this.maaS360GatewayForIntranetAccessEnabled = enabled;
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

	/** Country code to gateway guid. */
	public Map<String, String> getRegionalMaaS360EnterpriseGateways() {
		return regionalMaaS360EnterpriseGateways;
	}

	public void setRegionalMaaS360EnterpriseGateways(Map<String, String> gateways) {
		this.regionalMaaS360EnterpriseGateways = gateways;
	}

	public String getDefaultMaaS360EnterpriseGateway() {
		return defaultMaaS360EnterpriseGateway;
	}

	public void setDefaultMaaS360EnterpriseGateway(String guid) {
		this.defaultMaaS360EnterpriseGateway = guid;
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
