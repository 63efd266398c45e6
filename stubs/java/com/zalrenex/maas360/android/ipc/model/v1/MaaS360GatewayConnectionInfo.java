// Stand-in for the maker's ipc library (cannot be had): the agent's enterprise-gateway connection for one gateway
// guid: its state, how to reach the gateway (direct or through the relay) and the credentials in use.
// Certificates are kept as Base64 DER text so that the model travels as JSON.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.security.cert.X509Certificate;
import java.util.List;

public class MaaS360GatewayConnectionInfo implements IMaaS360Parcelable {

	/** How the gateway is reached. */
	public enum GatewayConnectionMode {
		DIRECT, RELAY
	}

	/** State of the connection as the agent reports it. */
	public enum State {
		CONNECTED, NOT_CONNECTED, FAILED, FAILED_AUTH, FAILED_TIMED_OUT, FAILED_NO_CONNECTION, FAILED_BLOCKED,
		CANCELLED, FAILED_TIMESTAMP, FAILED_CERT_DOWNLOAD, FAILED_CERT_AUTH
	}

	private String gatewayConnectionGuid;
	private State state = State.NOT_CONNECTED;
	private GatewayConnectionMode gatewayConnectionMode = GatewayConnectionMode.DIRECT;
	private String gatewayConnectionUrl;
	private String relayAuthToken;
	private String gatewayAuthToken;
	private String sessionKey;
	private String initVector;
	private List<String> sSLTrustedSites;
	private boolean gatewayAuthCert;
	private boolean deviceCertUsedForAuth;
	private boolean gatewayPinningEnabled;
	private String clientCertificate;
	private String clientCertificatePwd;
	private String username;
	private String domain;
	private String password;
	private List<String> gatewayPinningCerts;
	private List<String> proxyPinningCerts;

	public String getGatewayConnectionGuid() {
		return gatewayConnectionGuid;
	}

	public void setGatewayConnectionGuid(String gatewayConnectionGuid) {
		this.gatewayConnectionGuid = gatewayConnectionGuid;
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	public GatewayConnectionMode getGatewayConnectionMode() {
		return gatewayConnectionMode;
	}

	public void setGatewayConnectionMode(GatewayConnectionMode gatewayConnectionMode) {
		this.gatewayConnectionMode = gatewayConnectionMode;
	}

	public String getGatewayConnectionUrl() {
		return gatewayConnectionUrl;
	}

	public void setGatewayConnectionUrl(String gatewayConnectionUrl) {
		this.gatewayConnectionUrl = gatewayConnectionUrl;
	}

	public String getRelayAuthToken() {
		return relayAuthToken;
	}

	public void setRelayAuthToken(String relayAuthToken) {
		this.relayAuthToken = relayAuthToken;
	}

	public String getGatewayAuthToken() {
		return gatewayAuthToken;
	}

	public void setGatewayAuthToken(String gatewayAuthToken) {
		this.gatewayAuthToken = gatewayAuthToken;
	}

	/** Base64 */
	public String getSessionKey() {
		return sessionKey;
	}

	public void setSessionKey(String sessionKey) {
		this.sessionKey = sessionKey;
	}

	/** Base64 */
	public String getInitVector() {
		return initVector;
	}

	public void setInitVector(String initVector) {
		this.initVector = initVector;
	}

	public List<String> getSSLTrustedSites() {
		return sSLTrustedSites;
	}

	public void setSSLTrustedSites(List<String> sSLTrustedSites) {
		this.sSLTrustedSites = sSLTrustedSites;
	}

	public boolean isGatewayAuthCert() {
		return gatewayAuthCert;
	}

	public void setGatewayAuthCert(boolean gatewayAuthCert) {
		this.gatewayAuthCert = gatewayAuthCert;
	}

	public boolean isDeviceCertUsedForAuth() {
		return deviceCertUsedForAuth;
	}

	public void setDeviceCertUsedForAuth(boolean deviceCertUsedForAuth) {
		this.deviceCertUsedForAuth = deviceCertUsedForAuth;
	}

	public boolean isGatewayPinningEnabled() {
		return gatewayPinningEnabled;
	}

	public void setGatewayPinningEnabled(boolean gatewayPinningEnabled) {
		this.gatewayPinningEnabled = gatewayPinningEnabled;
	}

	/** Base64 PKCS#12 */
	public String getClientCertificate() {
		return clientCertificate;
	}

	public void setClientCertificate(String clientCertificate) {
		this.clientCertificate = clientCertificate;
	}

	public String getClientCertificatePwd() {
		return clientCertificatePwd;
	}

	public void setClientCertificatePwd(String clientCertificatePwd) {
		this.clientCertificatePwd = clientCertificatePwd;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** @return a new list, never null */
	public List<X509Certificate> getGatewayPinningCerts() {
		return Models.decodeAll(gatewayPinningCerts);
	}

	public void setGatewayPinningCerts(List<X509Certificate> certs) {
		this.gatewayPinningCerts = Models.encodeAll(certs);
	}

	/** @return a new list, never null */
	public List<X509Certificate> getProxyPinningCerts() {
		return Models.decodeAll(proxyPinningCerts);
	}

	public void setProxyPinningCerts(List<X509Certificate> certs) {
		this.proxyPinningCerts = Models.encodeAll(certs);
	}

	/** Takes the user name, domain and password from the credentials (null clears them). */
	public void setCredentials(MaaS360GatewayCredentials credentials) {
		this.username = credentials == null ? null : credentials.getUsername();
		this.domain = credentials == null ? null : credentials.getDomain();
		this.password = credentials == null ? null : credentials.getPassword();
	}
}
