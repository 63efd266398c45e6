/*
 * Tests the enterprise gateway service as it is seen from the app. It covers connecting through
 * the fake agent, the local proxy that routes requests to a named gateway, and which hosts get
 * proxied. It also covers how the secure HTTP client and the secure WebView follow the gateway,
 * and which certificates those clients accept. The base class provides the policies, gateway
 * registration, activation under a chosen package, a local test site and fetch. From the asserts,
 * fetch returns the status, the Via header (null when the request went direct) and the body.
 * Agent-side changes reach the SDK only through an event followed by AgentHost.idle().
 */
package com.zalrenex.maas360sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;

import ch.boye.httpclientandroidlib.HttpResponse;
import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsGateway;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayCredentials;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360WebSiteCredPromptParam;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.exception.MaaS360SDKEnterpriseGatewayNotEnabledException;
import com.zalrenex.maas360sdk.external.MaaS360SecureHttpClient;
import com.zalrenex.maas360sdk.external.MaaS360SecureWebView;
import com.zalrenex.maas360sdk.external.MaaS360SecureWebViewClient;
import com.zalrenex.maas360sdk.testing.AgentHost;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The enterprise gateway, its proxying clients and the gateway's trust. */
@RunWith(RobolectricTestRunner.class)
public class GatewayJobsTest extends GatewayTestBase {

	/**
	 * Prefix of the listener calls for gateway state changes. Tests add the state name, as in
	 * STATE + "CONNECTED".
	 */
	private static final String STATE = "onEnterpriseGatewayStateUpdated STATE_";

	/** The workplace app's gateway, from connect() to a page fetched through it and back. */
	@Test
	public void workplaceGatewayConnectsProxiesAndDisconnects() throws Exception {
		installAgent();
		// The policy names gateway g-work and two host patterns to proxy, one with a wildcard. The
		// last argument is a host that must not be proxied even though it matches the wildcard.
		MaaS360RemoteService.policy = gatewayPolicy("g-work", new String[] {"127.0.0.1", "*.corp.example"},
				"secret.corp.example");
		agentGateway("g-work");
		activateAs(null);
		EnterpriseGatewayServiceProxy gateway = gateway();
		// No proxy exists before connect. connect returns while the state is still CONNECTING, and
		// it becomes CONNECTED only after the agent's reply has been handled.
		assertNull(gateway.getProxy());

		gateway.connect();
		assertEquals(EnterpriseGatewayServiceState.STATE_CONNECTING, gateway.getState());
		AgentHost.idle();
		assertTrue(listener.calls.toString(), listener.has(STATE + "CONNECTING") && listener.has(STATE + "CONNECTED"));
		assertTrue(gateway.isConnected());
		Proxy proxy = gateway.getProxy();
		String[] page = fetch(proxy, site + "/hello");
		assertEquals("200", page[0]);
		assertEquals("hello /hello", page[2]);
		assertEquals("routed to the gateway", "1.1 g-work", page[1]);
		// "*.corp.example" matches wiki.corp.example. secret.corp.example is excluded despite
		// matching, and an unlisted host is never proxied.
		assertTrue(gateway.shouldProxy("https://wiki.corp.example/page"));
		assertFalse(gateway.shouldProxy("https://secret.corp.example/"));
		assertFalse(gateway.shouldProxy("https://www.example.org/"));

		// Inside the corporate network nothing goes to the gateway.
		MaaS360RemoteService.networkState = new MaaS360DeviceNetworkState(true, "US");
		MaaS360RemoteService.sendEvent(Event.DEVICE_NETWORK_STATE_UPDATE);
		AgentHost.idle();
		assertFalse(gateway.shouldProxy("https://wiki.corp.example/page"));
		page = fetch(proxy, site + "/hello");
		assertEquals("hello /hello", page[2]);
		assertNull("carried directly", page[1]);

		// disconnect reports DISCONNECTED without an idle and removes the proxy. The old Proxy
		// object then refuses connections with an IOException.
		gateway.disconnect();
		assertTrue(listener.has(STATE + "DISCONNECTED"));
		assertNull(gateway.getProxy());
		try {
			fetch(proxy, site + "/hello");
			fail("the local proxy is closed");
		} catch (IOException expected) {
		}

		// A policy without a gateway turns the service off. After that, connect and getState throw
		// instead of returning a state.
		MaaS360RemoteService.policy = gatewayPolicy(null, new String[0]);
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		assertFalse(gateway.isEnabled());
		try {
			gateway.connect();
			fail("gateway disabled by policy");
		} catch (MaaS360SDKEnterpriseGatewayNotEnabledException expected) {
		}
		try {
			gateway.getState();
			fail("gateway disabled by policy");
		} catch (MaaS360SDKEnterpriseGatewayNotEnabledException expected) {
		}
	}

	/** A MaaS360SecureHttpClient and a MaaS360SecureWebView go through the gateway while it is connected. */
	@Test
	public void secureHttpClientAndSecureWebViewUseTheGateway() throws Exception {
		installAgent();
		MaaS360RemoteService.policy = gatewayPolicy("g-work", new String[] {"127.0.0.1"});
		agentGateway("g-work");
		activateAs(null);
		EnterpriseGatewayServiceProxy gateway = gateway();
		MaaS360SecureWebView webView = new MaaS360SecureWebView(app);
		// No system proxy is set before connect. Connecting sets http.proxyHost and http.proxyPort
		// to the local proxy, which is the route the WebView uses.
		assertNull(System.getProperty("http.proxyPort"));

		gateway.connect();
		AgentHost.idle();
		int port = ((InetSocketAddress) gateway.getProxy().address()).getPort();
		assertEquals("localhost", System.getProperty("http.proxyHost"));
		assertEquals(String.valueOf(port), System.getProperty("http.proxyPort"));

		MaaS360SecureHttpClient client = new MaaS360SecureHttpClient();
		// The HTTP client goes through the gateway only after it has been given to proxy(). The
		// Via header shows g-work.
		gateway.proxy(client);
		HttpResponse response = client.execute(new HttpGet(site + "/api"));
		assertEquals("1.1 g-work", response.getFirstHeader("Via").getValue());
		assertEquals("hello /api", EntityUtils.toString(response.getEntity()));

		gateway.disconnect();
		// Disconnecting clears the system proxy properties, so the WebView goes back to direct
		// connections.
		assertNull("the WebView is off the proxy", System.getProperty("http.proxyPort"));
		webView.destroy();
	}

	/** The Docs app's gateways, one per usage identifier, and the regional gateway after a country change. */
	@Test
	public void docsGatewaysPerUsageIdentifier() throws Exception {
		installAgent();
		MaaS360DocsAppConfig docs = new MaaS360DocsAppConfig();
		docs.setMaaS360GatewayForCMISEnabled(true);
		MaaS360RemoteService.docsAppConfig = docs;
		agentGateway("g-docs");
		agentGateway("g-de");
		MaaS360RemoteService.gatewayCredentials = new MaaS360GatewayCredentials("alice", "corp", "secret");
		activateAs(DOCS_PACKAGE);
		EnterpriseGatewayServiceProxy gateway = gateway();
		// The entry lists the host to proxy, maps country DE to g-de and names g-docs as the
		// default gateway.
		gateway.addMaaS360EnterpriseGateway("sharepoint", new MaaS360DocsGateway(Arrays.asList("127.0.0.1"), false,
				Collections.singletonMap("DE", "g-de"), "g-docs"));

		gateway.connect("sharepoint", true);
		assertEquals(EnterpriseGatewayServiceState.STATE_CONNECTING, gateway.getState("sharepoint"));
		AgentHost.idle();
		assertEquals(EnterpriseGatewayServiceState.STATE_CONNECTED, gateway.getState("sharepoint"));
		// The credentials come from the agent's MaaS360GatewayCredentials and are looked up by
		// usage id.
		assertEquals("alice", gateway.getCredentials("sharepoint").getUsername());
		assertEquals("secret", gateway.getCredentials("sharepoint").getPassword());
		Proxy defaultProxy = gateway.getProxy("sharepoint");
		assertEquals("1.1 g-docs", fetch(defaultProxy, site + "/doc")[1]);

		// The listener size is stored so that the assert below can check that this change produced
		// exactly one new call.
		int calls = listener.calls.size();
		// The country becomes DE. The connected default gateway no longer fits, so it is
		// disconnected and its local proxy closed.
		MaaS360RemoteService.networkState = new MaaS360DeviceNetworkState(false, "DE");
		MaaS360RemoteService.sendEvent(Event.DEVICE_NETWORK_STATE_UPDATE);
		AgentHost.idle();
		assertEquals(EnterpriseGatewayServiceState.STATE_DISCONNECTED, gateway.getState("sharepoint"));
		assertEquals(Arrays.asList(STATE + "DISCONNECTED"), listener.calls.subList(calls, listener.calls.size()));
		try {
			fetch(defaultProxy, site + "/doc");
			fail("the default gateway is disconnected and the local proxy closed");
		} catch (IOException expected) {
		}
		gateway.connect("sharepoint", true);
		AgentHost.idle();
		assertEquals(EnterpriseGatewayServiceState.STATE_CONNECTED, gateway.getState("sharepoint"));
		// Reconnecting after the change picks the regional gateway, as the Via value g-de shows.
		assertEquals("1.1 g-de", fetch(gateway.getProxy("sharepoint"), site + "/doc")[1]);

		gateway.updateMaaS360EnterpriseGateway("sharepoint",
				new MaaS360DocsGateway(Arrays.asList("127.0.0.1"), true, null, "g-other"));
		// Updating the entry disconnects it at once, with no idle needed. Removing it makes the
		// proxy and the credentials lookups return null.
		assertEquals(EnterpriseGatewayServiceState.STATE_DISCONNECTED, gateway.getState("sharepoint"));
		gateway.removeMaaS360EnterpriseGateway("sharepoint");
		assertNull(gateway.getProxy("sharepoint"));
		assertNull(gateway.getCredentials("sharepoint"));
	}

	/** The secure browser's gateway asks the agent about untrusted sites and site credentials. */
	@Test
	public void browserPromptsForUntrustedSitesAndWebsiteCredentials() throws Exception {
		installAgent();
		MaaS360BrowserAppConfig browser = new MaaS360BrowserAppConfig();
		// In the browser app the gateway comes from the browser config. connect() without an id
		// uses the default g-web.
		browser.setMaaS360GatewayForIntranetAccessEnabled(true);
		browser.setDefaultMaaS360EnterpriseGateway("g-web");
		browser.setProxyAllowedList(Arrays.asList("127.0.0.1"));
		MaaS360RemoteService.browserAppConfig = browser;
		agentGateway("g-web");
		activateAs(BROWSER_PACKAGE);
		EnterpriseGatewayServiceProxy gateway = gateway();
		gateway.connect();
		AgentHost.idle();
		assertTrue(gateway.isConnected());
		assertTrue(gateway.shouldProxy("http://127.0.0.1/"));
		// The allowed list is changed on the same config object. The SDK uses the change only
		// after the BROWSER_APP_CONFIG_UPDATE event, and then localhost is proxied too.
		browser.setProxyAllowedList(Arrays.asList("127.0.0.1", "localhost"));
		MaaS360RemoteService.sendEvent(Event.BROWSER_APP_CONFIG_UPDATE);
		AgentHost.idle();
		assertTrue(gateway.shouldProxy("http://localhost/"));
		// Adding a regional map keeps the gateway connected, because the lists and the chosen
		// gateway stay the same.
		browser.setRegionalMaaS360EnterpriseGateways(Collections.singletonMap("DE", "g-de"));
		MaaS360RemoteService.sendEvent(Event.BROWSER_APP_CONFIG_UPDATE);
		AgentHost.idle();
		assertTrue("same lists, same gateway", gateway.isConnected());

		String secure = startSecureSite();
		MaaS360SecureHttpClient client = new MaaS360SecureHttpClient();
		gateway.proxy(client);
		for (int i = 0; i < 2; i++) {
			// The gateway answers 502 for a site whose certificate it does not trust. The entity
			// is consumed so that the connection can be used again, and idle delivers any prompt
			// to the agent.
			HttpResponse response = client.execute(new HttpGet(secure + "/"));
			assertEquals("the gateway does not trust the site", 502, response.getStatusLine().getStatusCode());
			EntityUtils.consume(response.getEntity());
			AgentHost.idle();
		}
		// Two failing requests give one prompt, recorded as host ":" SSL error code.
		assertEquals("asked once", Arrays.asList("127.0.0.1:" + SslError.SSL_UNTRUSTED),
				MaaS360RemoteService.hostNamePrompts);
		gateway.clearSSLTrustedList();
		AgentHost.idle();
		assertEquals(1, MaaS360RemoteService.sslTrustedListClears.get());

		int[] cancels = {0};
		gateway.setListener(() -> cancels[0]++);
		// The /private page asks for Basic authentication. The gateway forwards a credential
		// prompt to the agent with the gateway id, the status code, the host, the auth type and
		// the realm.
		assertEquals("401", fetch(gateway.getProxy(), site + "/private")[0]);
		AgentHost.idle();
		assertEquals(1, MaaS360RemoteService.websiteCredPrompts.size());
		MaaS360WebSiteCredPromptParam prompt = MaaS360RemoteService.websiteCredPrompts.get(0);
		assertEquals("g-web", prompt.getGatewayIdentifier());
		assertEquals(401, prompt.getErrorCode());
		assertEquals("127.0.0.1", prompt.getServerHost());
		assertEquals("Basic", prompt.getAuthType());
		assertEquals("intranet", prompt.getRealm());
		// A cancel event for g-web reaches the listener set above exactly once.
		MaaS360RemoteService.sendGatewayEvent(Event.GATEWAY_WEBSITE_AUTH_CANCEL, "g-web");
		AgentHost.idle();
		assertEquals(1, cancels[0]);
	}

	/**
	 * MaaS360SecureHttpClient trusts the gateway's certificate only, third-party pinning applies to it, and
	 * MaaS360SecureWebViewClient lets through only certificates issued by the gateway.
	 */
	@Test
	public void secureClientsTrustOnlyTheGatewayAndPinnedCertificates() throws Exception {
		installAgent();
		MaaS360RemoteService.policy = gatewayPolicy("g-work", new String[] {"127.0.0.1"});
		// g-work is registered here with an extra host argument. The pinning info then pins the
		// site URL to the site's own certificate.
		agentGateway("g-work", "127.0.0.1");
		String secure = startSecureSite();
		MaaS360CertPinningInfo pinning = new MaaS360CertPinningInfo();
		pinning.setCertPinningEnabled(true);
		pinning.setCertPinningInfoList(
				Arrays.asList(new MaaS360CertPinningInfo.CertPinningInfo(secure + "/", siteCertificate)));
		MaaS360RemoteService.certPinningInfo = pinning;
		activateAs(null);
		EnterpriseGatewayServiceProxy gateway = gateway();
		gateway.connect();
		AgentHost.idle();

		try {
			// Without the gateway proxy the client rejects the site's own certificate, because it
			// trusts only the gateway's certificate.
			new MaaS360SecureHttpClient().execute(new HttpGet(secure + "/"));
			fail("the site's own certificate is not the gateway's");
		} catch (SSLException expected) {
		}
		MaaS360SecureHttpClient client = new MaaS360SecureHttpClient();
		gateway.proxy(client);
		try {
			client.execute(new HttpGet(secure + "/"));
			fail("127.0.0.1 is pinned to the site's certificate");
		} catch (SSLPeerUnverifiedException expected) {
		}
		// Adding the gateway's certificate to the proxy pinning certificates, followed by the
		// change event, lets the same client object succeed without being rebuilt.
		pinning.setProxyPinningCerts(Arrays.asList(gateway.getSSLCertificate()));
		MaaS360RemoteService.sendEvent(Event.THIRD_PARTY_CERT_PINNING_INFO_CHANGE);
		AgentHost.idle();
		assertEquals("secret page", EntityUtils.toString(client.execute(new HttpGet(secure + "/")).getEntity()));

		MaaS360SecureWebViewClient webViewClient = new MaaS360SecureWebViewClient();
		RecordingHandler gatewayIssued = new RecordingHandler();
		webViewClient.onReceivedSslError(new WebView(app), gatewayIssued,
				new SslError(SslError.SSL_UNTRUSTED, gateway.getSSLCertificate(), secure));
		assertEquals("proceed", gatewayIssued.decision);
		RecordingHandler other = new RecordingHandler();
		webViewClient.onReceivedSslError(new WebView(app), other,
				new SslError(SslError.SSL_UNTRUSTED, siteCertificate, secure));
		assertEquals("cancel", other.decision);
		// The WebView client accepts an untrusted error only for the gateway's own certificate. A
		// self-made certificate that copies the gateway's CN, OU and O from getMEGDetails (indexes
		// 0, 3 and 2) is still cancelled, so names alone are not enough.
		String[] meg = MaaS360AppUtils.getMEGDetails();
		X509Certificate sameNames = (X509Certificate) keytool("CN=" + meg[0] + ", OU=" + meg[3] + ", O=" + meg[2])
				.getCertificate("site");
		RecordingHandler forged = new RecordingHandler();
		webViewClient.onReceivedSslError(new WebView(app), forged,
				new SslError(SslError.SSL_UNTRUSTED, sameNames, secure));
		assertEquals("the gateway's issuer names on another certificate", "cancel", forged.decision);
	}

	/**
	 * Stores the last decision instead of acting on it. decision stays null if neither proceed nor
	 * cancel is called.
	 */
	private static class RecordingHandler extends SslErrorHandler {
		String decision;

		@Override
		public void proceed() {
			decision = "proceed";
		}

		@Override
		public void cancel() {
			decision = "cancel";
		}
	}
}
