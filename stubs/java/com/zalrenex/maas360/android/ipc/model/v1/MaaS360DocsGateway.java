// Stand-in for the maker's ipc library (cannot be had): an enterprise gateway used by a document source of the Docs app.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.util.List;
import java.util.Map;

public class MaaS360DocsGateway implements IMaaS360Parcelable {
	private List<String> maaS360GatewayProxyList;
	private boolean gatewayFileShare;
	private Map<String, String> regionalMaaS360EnterpriseGateways;
	private String defaultMaaS360EnterpriseGateway;

	public MaaS360DocsGateway() {
	}

	/**
	 * @param proxyList host patterns that go through the gateway
	 * @param regionalGateways country code to gateway guid, may be null
	 * @param defaultGateway guid of the gateway used when no regional one applies
	 */
	public MaaS360DocsGateway(List<String> proxyList, boolean gatewayFileShare, Map<String, String> regionalGateways,
			String defaultGateway) {
		this.maaS360GatewayProxyList = proxyList;
		this.gatewayFileShare = gatewayFileShare;
		this.regionalMaaS360EnterpriseGateways = regionalGateways;
		this.defaultMaaS360EnterpriseGateway = defaultGateway;
	}

	public List<String> getMaaS360GatewayProxyList() {
		return maaS360GatewayProxyList;
	}

	public boolean isGatewayFileShare() {
		return gatewayFileShare;
	}

	public Map<String, String> getRegionalMaaS360EnterpriseGateways() {
		return regionalMaaS360EnterpriseGateways;
	}

	public String getDefaultMaaS360EnterpriseGateway() {
		return defaultMaaS360EnterpriseGateway;
	}
}
