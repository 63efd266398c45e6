// Stand-in for the maker's enterprise gateway SDK (cannot be had): the client-side interface of the
// gateway, with the connection parameters and failure listeners the gateway services hand to it.
package com.zalrenex.maas360.android.gatewaysdk.sdk;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Client of the enterprise gateway: runs the local request proxy and carries proxied requests.
 */
public interface MaaS360GatewaySDK {

	/** The app asking for the gateway. */
	enum RequestorApp {
		BROWSER, APPSDK, DOCSAPP
	}

	/** One gateway the proxy may route to, and the hosts that go there. */
	class GatewayConnectionInfo {

		/** Direct connection to the gateway or through the relay. */
		public enum AccessMethod {
			GATEWAY, RELAY
		}

		public AccessMethod accessMethod;
		public String guid;
		public URI uri;
		public byte[] encKey;
		public byte[] initVector;
		public String deviceId;
		public String rlAuthToken;
		public String gwAuthToken;
		/** Passed back to the auth failure listener. */
		public String identifier;
		/** Hosts (whole-host matches) routed to this gateway. */
		public List<Pattern> allowedHostPatterns;
		/** Hosts never routed to this gateway, even when allowed. */
		public List<Pattern> blockedHostPatterns;
		/** Hosts whose certificates the user has trusted: no SSL failure is reported for them. */
		public List<String> sslTrustedSites;
		public boolean isGatewayAuthCert;
		public boolean isDeviceCertUsedForAuth;
		public boolean isGatewayFileShare;
	}

	/** Told when the gateway refuses the app's tokens. */
	interface GatewayAuthFailureListener {
		void handleAuthFailure(String gatewayIdentifier, int errorCode);
	}

	/** Told when a site reached through the gateway has a certificate that cannot be trusted. */
	interface GatewaySSLFailureListener {
		void handleSSLFailure(String domainName, int errorCode);
	}

	/** Told when a site reached through the gateway asks for credentials. */
	interface WebSiteAuthFailureListener {
		void handleWebSiteAuthFailure(String gatewayId, int statusCode, String serverHost,
				String authType, String realm, int subErrorCode);
	}

	void setRequestorApp(RequestorApp requestorApp);

	void setProxyConnectionParams(List<GatewayConnectionInfo> gateways);

	void setGatewayPinningEnabled(boolean enabled);

	void setGatewayPinningCerts(List<X509Certificate> certs);

	void setProxyPinningCerts(List<X509Certificate> certs);

	/** @param certificate Base64 PKCS#12 client certificate, or null. */
	void setClientCertificate(String certificate);

	void setClientCertificatePwd(String password);

	void setAuthFailureListener(GatewayAuthFailureListener listener);

	void setSSLFailureListener(GatewaySSLFailureListener listener);

	void setWebsiteAuthFailureListener(WebSiteAuthFailureListener listener);

	/**
	 * Starts the local proxy on 127.0.0.1 (or returns the port of the running one).
	 *
	 * @param port the port wanted, -1 for any free port.
	 * @return the port the proxy listens on.
	 */
	int startProxy(int port);

	/** Stops the local proxy. */
	void stopProxy();

	/** Stops routing requests to the gateway (e.g. inside the corporate network). */
	void stopRequestProxyToGateway();

	/** Routes requests for the gateway's hosts to the gateway again. */
	void startRequestProxyToGateway();

	/** @return the certificate the gateway presents to the app. */
	X509Certificate getSSLCertificate();
}
