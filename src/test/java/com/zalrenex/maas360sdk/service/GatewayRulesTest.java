/*
 * Robolectric tests of the enterprise gateway's routing and trust rules, all built on
 * GatewayTestBase. Each test puts policy, gateway connection data, pinning data or Docs config
 * into the remote service's static fields, activates the SDK, and then changes state by sending an
 * event and idling the main looper. Routing is checked two ways: shouldProxy gives the decision,
 * and fetch through the gateway's Proxy reads the Via header, where "1.1 <guid>" means that
 * gateway carried the request and null means it did not. Data the agent must hand out is always
 * set before activation, or before the event that makes the SDK read it again.
 */
package com.zalrenex.maas360sdk.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import ch.boye.httpclientandroidlib.client.methods.HttpGet;
import ch.boye.httpclientandroidlib.util.EntityUtils;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsGateway;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.external.MaaS360SecureHttpClient;
import com.zalrenex.maas360sdk.testing.AgentHost;

import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Which hosts go to the gateway, which certificates and names are trusted, Docs network changes. */
@RunWith(RobolectricTestRunner.class)
public class GatewayRulesTest extends GatewayTestBase {

	/** Whole-host wildcard matches, blocked over allowed, nothing inside the corporate network; routing agrees. */
	@Test
	public void shouldProxyFollowsTheListsAndTheCorporateNetwork() throws Exception {
		installAgent();
		// Allowed: any subdomain of corp.example, and 127.0.0.? for the local web server. Blocked:
		// secret.corp.example, which the wildcard would otherwise match.
		MaaS360RemoteService.policy = gatewayPolicy("g-work", new String[] {"*.corp.example", "127.0.0.?"},
				"secret.corp.example");
		// The connection info for the default guid must be held by the agent before connect, or
		// there is no gateway to reach.
		agentGateway("g-work");
		activateAs(null);
		EnterpriseGatewayServiceProxy gateway = gateway();
		// Before connect there is no proxy yet.
		assertNull(gateway.getProxy());
		gateway.connect();
		// Idling runs the bind and connection callbacks, so the gateway is up before the rules are
		// checked.
		AgentHost.idle();

		// Matching ignores case, port, path and query: only the host a.b.corp.example is compared.
		assertTrue(gateway.shouldProxy("https://a.b.CORP.example:8443/x?y=1"));
		assertFalse("the wildcard needs a subdomain", gateway.shouldProxy("https://corp.example/"));
		assertFalse("whole host only", gateway.shouldProxy("https://corp.example.org/"));
		assertFalse("blocked wins", gateway.shouldProxy("https://secret.corp.example/"));
		assertFalse("no host", gateway.shouldProxy("/relative/path"));
		assertFalse(gateway.shouldProxy(""));
		assertTrue(gateway.shouldProxy(site));
		assertFalse(gateway.shouldProxy("http://127.0.0.10/"));
		// This one Proxy is kept for the rest of the test. The later fetches show that its routing
		// follows the current lists and network state for every request, not the state when it was
		// obtained.
		Proxy proxy = gateway.getProxy();
		// Index 1 of fetch's result is the Via header.
		assertEquals("1.1 g-work", fetch(proxy, site + "/a")[1]);
		// localhost reaches the same server, but it is not on the allowed list, so the request
		// goes direct.
		assertNull("localhost is not in the allowed list", fetch(proxy, site.replace("127.0.0.1", "localhost") + "/a")[1]);

		// A policy update that changes the lists sets the gateway up again.
		MaaS360RemoteService.policy = gatewayPolicy("g-work", new String[] {"*"}, "127.0.0.1");
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		// The gateway is still connected after the update.
		assertTrue(gateway.isConnected());
		assertFalse(gateway.shouldProxy(site));
		assertNull(fetch(proxy, site + "/a")[1]);
		assertEquals("1.1 g-work", fetch(proxy, site.replace("127.0.0.1", "localhost") + "/a")[1]);

		// The first argument true puts the device inside the corporate network.
		MaaS360RemoteService.networkState = new MaaS360DeviceNetworkState(true, "US");
		MaaS360RemoteService.sendEvent(Event.DEVICE_NETWORK_STATE_UPDATE);
		AgentHost.idle();
		// Inside the corporate network nothing is proxied, even a host the lists allow.
		assertFalse(gateway.shouldProxy("https://wiki.corp.example/"));
		assertNull(fetch(proxy, site.replace("127.0.0.1", "localhost") + "/a")[1]);
		// Leaving the corporate network restores the list-based decision.
		MaaS360RemoteService.networkState = new MaaS360DeviceNetworkState(false, "US");
		MaaS360RemoteService.sendEvent(Event.DEVICE_NETWORK_STATE_UPDATE);
		AgentHost.idle();
		assertTrue(gateway.shouldProxy("https://wiki.corp.example/"));
		assertEquals("back to the gateway", "1.1 g-work", fetch(proxy, site.replace("127.0.0.1", "localhost") + "/a")[1]);
	}

	/** MaaS360TrustStrategy trusts the gateway's own certificate only; the verifier lets the gateway CNs through. */
	@Test
	public void trustStrategyAndHostnameVerifier() throws Exception {
		installAgent();
		MaaS360RemoteService.policy = gatewayPolicy("g-work", new String[] {"127.0.0.1"});
		activateAs(null);
		// Sets siteCertificate, a self-signed certificate with CN=site.test.
		startSecureSite();
		X509Certificate gatewayCertificate = gateway().getSSLCertificate();
		MaaS360TrustStrategy trust = new MaaS360TrustStrategy();
		assertTrue(trust.isTrusted(new X509Certificate[] {gatewayCertificate}, "RSA"));
		// A chain is passed leaf first.
		assertFalse("self-signed is not enough", trust.isTrusted(new X509Certificate[] {siteCertificate}, "RSA"));
		// The site certificate is the leaf here, and that fails the check even though the gateway
		// certificate follows it.
		assertFalse("the leaf counts", trust.isTrusted(new X509Certificate[] {siteCertificate, gatewayCertificate}, "RSA"));
		// A null default guid turns the gateway for the app SDK off, with empty lists.
		MaaS360RemoteService.policy = gatewayPolicy(null, new String[0]);
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		// The same trust object now rejects the certificate it accepted before, so trust is
		// decided from the current gateway state on each call.
		assertFalse("gateway disabled", trust.isTrusted(new X509Certificate[] {gatewayCertificate}, "RSA"));

		MaaS360HostnameVerifier verifier = new MaaS360HostnameVerifier();
		// verify accepts by returning and rejects by throwing SSLException.
		verifier.verify("127.0.0.1", gatewayCertificate);
		// A single CN "Unknown" with no subject alternative names passes for a host that is not in
		// it.
		verifier.verify("intranet.corp.example", new String[] {"Unknown"}, null);
		// The usual name check still passes when the CN matches the host.
		verifier.verify("site.test", siteCertificate);
		try {
			verifier.verify("127.0.0.1", siteCertificate);
			fail("CN site.test is not 127.0.0.1");
		} catch (SSLException expected) {
		}
		try {
			// Two CNs are refused, even though one of them alone would pass.
			verifier.verify("evil.example", new String[] {"localhost", "Unknown"}, null);
			fail("only a single gateway CN passes");
		} catch (SSLException expected) {
		}
	}

	/** Docs: a move into the corporate network stops routing to a connected gateway, and back out starts it. */
	@Test
	public void docsGatewayFollowsTheCorporateNetwork() throws Exception {
		EnterpriseGatewayServiceProxy gateway = connectedDocsGateway();
		// Docs proxies are looked up by usage identifier.
		Proxy proxy = gateway.getProxy("files");
		assertEquals("1.1 g-docs", fetch(proxy, site + "/f")[1]);

		MaaS360RemoteService.networkState = new MaaS360DeviceNetworkState(true, "US");
		MaaS360RemoteService.sendEvent(Event.DEVICE_NETWORK_STATE_UPDATE);
		AgentHost.idle();
		// The Proxy obtained earlier now sends requests direct.
		assertNull("inside the corporate network", fetch(proxy, site + "/f")[1]);

		MaaS360RemoteService.networkState = new MaaS360DeviceNetworkState(false, "US");
		MaaS360RemoteService.sendEvent(Event.DEVICE_NETWORK_STATE_UPDATE);
		AgentHost.idle();
		assertEquals("1.1 g-docs", fetch(proxy, site + "/f")[1]);
	}

	/** Docs: a country change that keeps the same gateway leaves the connection alone. */
	@Test
	public void docsGatewayKeptWhenTheCountryKeepsIt() throws Exception {
		EnterpriseGatewayServiceProxy gateway = connectedDocsGateway();
		// Number of listener callbacks so far; the country change must add none.
		int calls = listener.calls.size();

		// FR is not a key of the country map {DE: g-de}, so the gateway stays g-docs.
		MaaS360RemoteService.networkState = new MaaS360DeviceNetworkState(false, "FR");
		MaaS360RemoteService.sendEvent(Event.DEVICE_NETWORK_STATE_UPDATE);
		AgentHost.idle();
		assertTrue(MaaS360SDK.isSDKActivated());
		// The message lists any new callbacks, so a failure shows what was sent.
		assertEquals(listener.calls.subList(calls, listener.calls.size()).toString(), calls, listener.calls.size());
		assertEquals(EnterpriseGatewayServiceState.STATE_CONNECTED, gateway.getState("files"));
		assertEquals("1.1 g-docs", fetch(gateway.getProxy("files"), site + "/f")[1]);
	}

	/** Docs: two usage identifiers on two gateways, both connected; each gateway keeps routing its own hosts. */
	@Test
	public void twoDocsGatewaysEachRouteTheirOwnHosts() throws Exception {
		EnterpriseGatewayServiceProxy gateway = connectedDocsGateway();
		// The second gateway's connection info must be held by the agent before "wiki" connects.
		agentGateway("g-wiki");
		// "wiki" routes only localhost, has no country map and uses g-wiki.
		gateway.addMaaS360EnterpriseGateway("wiki", new MaaS360DocsGateway(Arrays.asList("localhost"), false,
				null, "g-wiki"));
		gateway.connect("wiki", false);
		AgentHost.idle();
		assertEquals(EnterpriseGatewayServiceState.STATE_CONNECTED, gateway.getState("wiki"));
		// Adding "wiki" leaves "files" routed through g-docs.
		assertEquals("1.1 g-docs", fetch(gateway.getProxy("files"), site + "/f")[1]);
		assertEquals("1.1 g-wiki", fetch(gateway.getProxy("wiki"), site.replace("127.0.0.1", "localhost") + "/w")[1]);
	}

	/** Pinning off at activation and switched on by the agent applies to the next connection. */
	@Test
	public void certPinningSwitchedOnByTheAgentIsEnforced() throws Exception {
		installAgent();
		MaaS360RemoteService.policy = gatewayPolicy("g-work", new String[] {"127.0.0.1"});
		agentGateway("g-work", "127.0.0.1");
		String secure = startSecureSite();
		MaaS360CertPinningInfo pinning = new MaaS360CertPinningInfo();
		pinning.setCertPinningInfoList(
				Arrays.asList(new MaaS360CertPinningInfo.CertPinningInfo(secure + "/", siteCertificate)));
		// Set before activation so the SDK gets the list at activation, with pinning not yet
		// switched on.
		MaaS360RemoteService.certPinningInfo = pinning;
		activateAs(null);
		EnterpriseGatewayServiceProxy gateway = gateway();
		gateway.connect();
		AgentHost.idle();
		MaaS360SecureHttpClient client = new MaaS360SecureHttpClient();
		// Configures the client to use the gateway.
		gateway.proxy(client);
		// With pinning off, the request succeeds.
		assertEquals("secret page", EntityUtils.toString(client.execute(new HttpGet(secure + "/")).getEntity()));

		// The same object the agent holds is changed, then the event makes the SDK read it again.
		pinning.setCertPinningEnabled(true);
		MaaS360RemoteService.sendEvent(Event.THIRD_PARTY_CERT_PINNING_INFO_CHANGE);
		AgentHost.idle();
		try {
			client.execute(new HttpGet(secure + "/"));
			fail("127.0.0.1 is now pinned to the site's certificate");
		} catch (SSLPeerUnverifiedException expected) {
		}
	}

	private EnterpriseGatewayServiceProxy connectedDocsGateway() throws Exception {
		installAgent();
		MaaS360DocsAppConfig docs = new MaaS360DocsAppConfig();
		docs.setMaaS360GatewayForWFSEnabled(true);
		MaaS360RemoteService.docsAppConfig = docs;
		agentGateway("g-docs");
		// Under the Docs package the first-party SDK receives the Docs config set above.
		activateAs(DOCS_PACKAGE);
		EnterpriseGatewayServiceProxy gateway = gateway();
		gateway.addMaaS360EnterpriseGateway("files", new MaaS360DocsGateway(Arrays.asList("127.0.0.1"), true,
				Collections.singletonMap("DE", "g-de"), "g-docs"));
		gateway.connect("files", false);
		AgentHost.idle();
		// Callers always start from a connected "files" gateway.
		assertEquals(EnterpriseGatewayServiceState.STATE_CONNECTED, gateway.getState("files"));
		return gateway;
	}
}
