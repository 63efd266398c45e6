/*
 * Shared set-up and helpers for the gateway tests. Before each test it clears the two gateway
 * services' singletons and resets the process-wide gateway SDK, then starts the plain web server
 * on a free port and records its URL in site. After each test it stops the servers, closes the
 * proxy and removes the pinning callback. Helpers build the agent-side data (policy lists, gateway
 * connection info), activate the SDK as this app or under another package, and fetch URLs directly
 * or through a Proxy. startSecureSite, with keytool, adds an HTTPS server whose own certificate is
 * kept in siteCertificate for the trust and pinning tests.
 */
package com.zalrenex.maas360sdk.service;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.util.Base64;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.gatewaysdk.sdk.impl.MaaS360GatewaySDKImpl;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.securehttpconnection.MaaS360CertPinningHelper;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.FirstPartySDK;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.IpcTestBase;
import com.zalrenex.maas360sdk.util.WorkplaceCertPinningCallback;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;

/**
 * Common set-up of the gateway tests: fresh gateway services, a web server on 127.0.0.1 ("/private" answers 401 with
 * a Basic challenge, any other path 200 "hello &lt;path&gt;") and gateway data held by the agent stand-in.
 */
public abstract class GatewayTestBase extends IpcTestBase {
	/**
	 * Package names passed to activateAs so the SDK sees one of the agent's own apps.
	 */
	protected static final String DOCS_PACKAGE = "com.zalrenex.maas360.android.docs";
	protected static final String BROWSER_PACKAGE = "com.zalrenex.maas360.android.browser";

	protected HttpServer web;
	protected String site;
	/**
	 * Stays null unless a test calls startSecureSite, which is why stopServers checks it.
	 */
	private HttpsServer secureSite;

	@Before
	public void freshGateway() throws Exception {
		// Robolectric keeps static state between the tests of a class, so each service's static
		// "instance" is set to null by reflection. A test then gets new service objects, and a
		// renamed field fails the set-up with NoSuchFieldException.
		for (Class<?> service : Arrays.asList(MaaS360EnterpriseGatewayService.class, MaaS360DocsGatewayService.class)) {
			Field instance = service.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		}
		// The gateway SDK is a process-wide singleton: start each test with its proxy closed and routing on.
		MaaS360GatewaySDKImpl.INSTANCE.stopProxy();
		MaaS360GatewaySDKImpl.INSTANCE.startRequestProxyToGateway();
		// Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
		web = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		web.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			if (path.startsWith("/private")) {
				exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"intranet\"");
				// A length of -1 sends the 401 with no body.
				exchange.sendResponseHeaders(401, -1);
			} else {
				byte[] body = ("hello " + path).getBytes(StandardCharsets.UTF_8);
				// The length is sent before the body and must equal the bytes written.
				exchange.sendResponseHeaders(200, body.length);
				exchange.getResponseBody().write(body);
			}
			// Closing ends the exchange; without it the client would keep waiting for the response
			// to finish.
			exchange.close();
		});
		web.start();
		// Built from the port actually bound, since the port was chosen by the system.
		site = "http://127.0.0.1:" + web.getAddress().getPort();
	}

	@After
	public void stopServers() {
		// A delay of 0 stops the server at once, without waiting for open exchanges.
		web.stop(0);
		if (secureSite != null) {
			secureSite.stop(0);
		}
		MaaS360GatewaySDKImpl.INSTANCE.stopProxy();
		// Removes the workplace pinning callback so none stays registered for the next test.
		MaaS360CertPinningHelper.getInstance().removeCertPinningHelperCallback(WorkplaceCertPinningCallback.getInstance());
	}

	/** A policy enabling the gateway for this app with the given allowed and blocked host lists. */
	protected static MaaS360Policy gatewayPolicy(String defaultGuid, String[] allowed, String... blocked) {
		MaaS360Policy policy = policy("gateway", true);
		// The gateway is enabled only when a default guid is given: gatewayPolicy(null, new
		// String[0]) turns it off.
		policy.setMaaS360GatewayForAppSdkEnabled(defaultGuid != null);
		policy.setDefaultMaaS360EnterpriseGateway(defaultGuid);
		// With no blocked hosts given, the blocked list is empty, not null.
		policy.setProxyAllowedList(Arrays.asList(allowed));
		policy.setProxyBlockedList(Arrays.asList(blocked));
		return policy;
	}

	/** The agent holds what a connected gateway gives: URL, tokens, session key, and the sites the user trusted. */
	protected static MaaS360GatewayConnectionInfo agentGateway(String guid, String... trustedSites) {
		MaaS360GatewayConnectionInfo info = new MaaS360GatewayConnectionInfo();
		info.setGatewayConnectionGuid(guid);
		info.setGatewayConnectionMode(MaaS360GatewayConnectionInfo.GatewayConnectionMode.DIRECT);
		info.setGatewayConnectionUrl("https://gateway.corp.example/" + guid);
		info.setGatewayAuthToken("token-" + guid);
		// Session key and init vector are 16 bytes each, Base64 encoded with no line breaks.
		info.setSessionKey(Base64.encodeToString(new byte[16], Base64.NO_WRAP));
		info.setInitVector(Base64.encodeToString(new byte[16], Base64.NO_WRAP));
		info.setSSLTrustedSites(Arrays.asList(trustedSites));
		// Stored in the agent's map under the guid, which is how the SDK finds the gateway for
		// that guid.
		MaaS360RemoteService.gatewayConnections.put(guid, info);
		return info;
	}

	/**
	 * initSDK and activation of the app; under packageName (one of the agent's own apps, with the first-party SDK
	 * that receives their configs) unless it is null.
	 */
	protected void activateAs(String packageName) throws Exception {
		if (packageName == null) {
			MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(false, false));
		} else {
			// RenamedApp reports packageName while passing every other call to the real app.
			MaaS360SDKContextWrapper.initSDK(new RenamedApp(app, packageName), DEV_KEY, LICENSE_KEY, listener,
					new AutoEnforce(false, false), null, new FirstPartySDK());
		}
		// Runs the bind callbacks first; AgentHost.activate then completes the activation that
		// initSDK could not.
		AgentHost.idle();
		AgentHost.activate();
		assertTrue(MaaS360SDK.isSDKActivated());
	}

	protected static EnterpriseGatewayServiceProxy gateway() throws Exception {
		// Throws ClassCastException if the SDK returns another implementation.
		return (EnterpriseGatewayServiceProxy) MaaS360SDK.getEnterpriseGatewayService();
	}

	/** GET through a proxy (null: direct): {status, Via header, body}. */
	protected static String[] fetch(Proxy proxy, String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) (proxy == null ? new URL(url).openConnection()
				: new URL(url).openConnection(proxy));
		try {
			int status = connection.getResponseCode();
			// The body is read only on 200, because HttpURLConnection's getInputStream throws for
			// error statuses such as the 401 from /private.
			String body = status == 200 ? read(connection.getInputStream()) : "";
			// The Via header is null when the response has none, which is how a direct request
			// shows.
			return new String[] {String.valueOf(status), connection.getHeaderField("Via"), body};
		} finally {
			// Disconnects in finally so a failed read does not leave the connection open.
			connection.disconnect();
		}
	}

	protected static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// Reads until read returns -1, meaning end of stream.
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		// Closes the stream it was given, so callers must not use it afterwards.
		in.close();
		return out.toString("UTF-8");
	}

	/** An https site on 127.0.0.1 with a self-signed certificate of its own (made by keytool); returns its URL. */
	protected String startSecureSite() throws Exception {
		// CN=site.test is the name the hostname-verifier test checks against.
		KeyStore keyStore = keytool("CN=site.test, O=Elsewhere");
		// "site" is the alias keytool gave the key pair.
		siteCertificate = (X509Certificate) keyStore.getCertificate("site");
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		// keytool used the store password for the PKCS12 key too, so one password opens both.
		keys.init(keyStore, "changeit".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Only key managers are needed on the server side; null trust managers and random use the
		// defaults.
		tls.init(keys.getKeyManagers(), null, null);
		secureSite = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		secureSite.setHttpsConfigurator(new HttpsConfigurator(tls));
		secureSite.createContext("/", exchange -> {
			byte[] body = "secret page".getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		secureSite.start();
		return "https://127.0.0.1:" + secureSite.getAddress().getPort();
	}

	/** A keystore (password "changeit") holding one self-signed RSA key pair, alias "site", made by keytool. */
	protected static KeyStore keytool(String dname) throws Exception {
		// The temp file is deleted at once so keytool creates the store itself instead of reading
		// an empty file.
		File store = File.createTempFile("site", ".p12");
		store.delete();
		// Uses the keytool of the running JDK; the certificate is valid for 30 days.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storetype", "PKCS12", "-storepass", "changeit", "-alias", "site",
				"-keyalg", "RSA", "-keysize", "2048", "-dname", dname, "-validity", "30")
				.redirectErrorStream(true).start();
		// Reads the merged output to the end so keytool cannot block on a full pipe.
		read(keytool.getInputStream());
		// A non-zero exit status fails the test.
		assertTrue(keytool.waitFor() == 0);
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keyStore.load(in, "changeit".toCharArray());
		}
		// The key store is in memory once loaded, so the file is removed.
		store.delete();
		return keyStore;
	}

	/** The certificate of the site started by startSecureSite. */
	protected X509Certificate siteCertificate;

	/** Holds the configs the SDK hands to a first-party app. */

	/** The app seen under another package name (the Docs app or the secure browser). */
	private static class RenamedApp extends Application {
		private final String packageName;

		RenamedApp(Context base, String packageName) {
			// attachBaseContext makes every Context call go to the real app; only getPackageName
			// is overridden.
			attachBaseContext(base);
			this.packageName = packageName;
		}

		@Override
		public String getPackageName() {
			return packageName;
		}
	}
}
