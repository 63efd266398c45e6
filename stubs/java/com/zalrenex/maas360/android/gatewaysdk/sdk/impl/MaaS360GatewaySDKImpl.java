// Stand-in for the maker's enterprise gateway SDK (cannot be had). The enterprise gateway cannot be
// had either, so startProxy opens a small forwarding HTTP proxy on 127.0.0.1 that carries every
// request (absolute-URI requests and CONNECT tunnels) to its target directly. Requests for the hosts
// of a configured gateway (allowed and not blocked, while routing to the gateway is on) are "routed
// to the gateway" and get what the gateway's hop does to them: a Via response header naming the
// gateway's guid; a 401 challenge reported to the website-auth listener; for CONNECT, the app's TLS
// ended with the gateway's certificate (CN=localhost, issued by the gateway identity of
// MaaS360AppUtils.getMEGDetails(), made at run time by a small DER writer) and a TLS connection of
// its own to the site, whose untrusted certificate is reported to the SSL-failure listener unless
// the user trusted the site. With routing off (stopRequestProxyToGateway: inside the corporate
// network) every request is a plain direct one. Pinning certificates and client certificates are
// kept but unused: they concern the link to the gateway, which does not exist here; nothing ever
// calls the auth-failure listener for the same reason. One local proxy serves every gateway it was given routes
// for, until stopProxy.
package com.zalrenex.maas360.android.gatewaysdk.sdk.impl;

import android.net.http.SslError;

import com.zalrenex.maas360.android.gatewaysdk.sdk.MaaS360GatewaySDK;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.Maas360Logger;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The gateway SDK singleton.
 */
public enum MaaS360GatewaySDKImpl implements MaaS360GatewaySDK {
	INSTANCE;

	private static final String LOG_TAG = "MaaS360GatewaySDK";
	private static final byte[] ESTABLISHED =
			"HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] BAD_REQUEST =
			"HTTP/1.1 400 Bad Request\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
	private static final byte[] BAD_GATEWAY =
			"HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
	private static final Pattern REALM = Pattern.compile("realm=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

	private final ExecutorService mThreads = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "MaaS360GatewayProxy");
		thread.setDaemon(true);
		return thread;
	});

	private volatile RequestorApp mRequestorApp;
	private volatile List<GatewayConnectionInfo> mGateways = new ArrayList<GatewayConnectionInfo>();
	private volatile boolean mGatewayPinningEnabled;
	private volatile List<X509Certificate> mGatewayPinningCerts;
	private volatile List<X509Certificate> mProxyPinningCerts;
	private volatile String mClientCertificate;
	private volatile String mClientCertificatePwd;
	private volatile GatewayAuthFailureListener mAuthFailureListener;
	private volatile GatewaySSLFailureListener mSSLFailureListener;
	private volatile WebSiteAuthFailureListener mWebsiteAuthFailureListener;
	private volatile boolean mRequestsToGateway = true;
	private ServerSocket mServerSocket;
	private X509Certificate mCertificate;
	private KeyPair mKeyPair;
	private SSLContext mGatewayTls;

	@Override
	public void setRequestorApp(RequestorApp requestorApp) {
		mRequestorApp = requestorApp;
	}

	/** The given routes replace those of the same gateways or identifiers; the other gateways keep theirs. */
	@Override
	public void setProxyConnectionParams(List<GatewayConnectionInfo> gateways) {
		List<GatewayConnectionInfo> given = gateways == null ? new ArrayList<GatewayConnectionInfo>() : gateways;
		List<GatewayConnectionInfo> routes = new ArrayList<GatewayConnectionInfo>(given);
		for (GatewayConnectionInfo kept : mGateways) {
			if (given.stream().noneMatch(gateway -> Objects.equals(gateway.guid, kept.guid)
					|| Objects.equals(gateway.identifier, kept.identifier))) {
				routes.add(kept);
			}
		}
		mGateways = routes;
	}

	@Override
	public void setGatewayPinningEnabled(boolean enabled) {
		mGatewayPinningEnabled = enabled;
	}

	@Override
	public void setGatewayPinningCerts(List<X509Certificate> certs) {
		mGatewayPinningCerts = certs;
	}

	@Override
	public void setProxyPinningCerts(List<X509Certificate> certs) {
		mProxyPinningCerts = certs;
	}

	@Override
	public void setClientCertificate(String certificate) {
		mClientCertificate = certificate;
	}

	@Override
	public void setClientCertificatePwd(String password) {
		mClientCertificatePwd = password;
	}

	@Override
	public void setAuthFailureListener(GatewayAuthFailureListener listener) {
		mAuthFailureListener = listener;
	}

	@Override
	public void setSSLFailureListener(GatewaySSLFailureListener listener) {
		mSSLFailureListener = listener;
	}

	@Override
	public void setWebsiteAuthFailureListener(WebSiteAuthFailureListener listener) {
		mWebsiteAuthFailureListener = listener;
	}

	@Override
	public synchronized int startProxy(int port) {
		if (mServerSocket != null && !mServerSocket.isClosed()) {
			return mServerSocket.getLocalPort();
		}
		try {
			final ServerSocket serverSocket =
					new ServerSocket(port < 0 ? 0 : port, 50, InetAddress.getByName("127.0.0.1"));
			mServerSocket = serverSocket;
			mThreads.execute(() -> {
				while (!serverSocket.isClosed()) {
					try {
						Socket client = serverSocket.accept();
						if (serverSocket.isClosed()) {
							// close() lets a blocked accept() finish: no request after stopProxy
							client.close();
						} else {
							mThreads.execute(() -> serve(client));
						}
					} catch (IOException e) {
						// closed by stopProxy
					}
				}
			});
			Maas360Logger.i(LOG_TAG, "Proxy for ", String.valueOf(mRequestorApp), " on port ",
					String.valueOf(serverSocket.getLocalPort()));
			return serverSocket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot open the local proxy on port " + port, e);
		}
	}

	/** Closes the local proxy and forgets every gateway's routes. */
	@Override
	public synchronized void stopProxy() {
		mGateways = new ArrayList<GatewayConnectionInfo>();
		if (mServerSocket != null) {
			closeQuietly(mServerSocket);
			mServerSocket = null;
		}
	}

	@Override
	public void stopRequestProxyToGateway() {
		mRequestsToGateway = false;
	}

	@Override
	public void startRequestProxyToGateway() {
		mRequestsToGateway = true;
	}

	@Override
	public synchronized X509Certificate getSSLCertificate() {
		if (mCertificate == null) {
			try {
				KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
				generator.initialize(2048);
				KeyPair keyPair = generator.generateKeyPair();
				mCertificate = makeCertificate(keyPair);
				mKeyPair = keyPair;
			} catch (Exception e) {
				throw new IllegalStateException("Cannot make the gateway certificate", e);
			}
		}
		return mCertificate;
	}

	/** The gateway a request for host goes to, null for a plain direct request. */
	private GatewayConnectionInfo route(String host) {
		if (!mRequestsToGateway) {
			return null;
		}
		for (GatewayConnectionInfo gateway : mGateways) {
			if (matches(gateway.allowedHostPatterns, host) && !matches(gateway.blockedHostPatterns, host)) {
				return gateway;
			}
		}
		return null;
	}

	private static boolean matches(List<Pattern> patterns, String host) {
		if (patterns != null) {
			for (Pattern pattern : patterns) {
				if (pattern.matcher(host).matches()) {
					return true;
				}
			}
		}
		return false;
	}

	/** Handles one client connection: one request or one tunnel. */
	private void serve(Socket client) {
		try (Socket clientSocket = client) {
			InputStream in = new BufferedInputStream(clientSocket.getInputStream());
			OutputStream out = clientSocket.getOutputStream();
			String head = readHead(in);
			String[] requestLine = head == null ? new String[0] : head.split("\r\n", 2)[0].split(" ");
			if (requestLine.length != 3) {
				out.write(BAD_REQUEST);
				return;
			}
			if (!"CONNECT".equalsIgnoreCase(requestLine[0])) {
				URI uri = new URI(requestLine[1]);
				if (!"http".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null) {
					out.write(BAD_REQUEST);
					return;
				}
				String path = (uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath())
						+ (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
				exchange(requestLine[0] + " " + path + " " + requestLine[2], head, in, out, route(uri.getHost()),
						new Socket(uri.getHost(), uri.getPort() < 0 ? 80 : uri.getPort()), uri.getHost());
				return;
			}
			URI authority = new URI("tunnel://" + requestLine[1]);
			String host = authority.getHost();
			int port = authority.getPort() < 0 ? 443 : authority.getPort();
			GatewayConnectionInfo gateway = route(host);
			if (gateway == null) {
				try (Socket target = new Socket(host, port)) {
					out.write(ESTABLISHED);
					out.flush();
					mThreads.execute(() -> copyQuietly(in, target, true));
					copy(target.getInputStream(), out);
				}
				return;
			}
			// Routed to the gateway: the gateway ends the app's TLS with its own certificate and
			// opens its own TLS to the site.
			out.write(ESTABLISHED);
			out.flush();
			SSLSocket tls = (SSLSocket) gatewayTls().getSocketFactory().createSocket(clientSocket, host, port, true);
			tls.setUseClientMode(false);
			InputStream tlsIn = new BufferedInputStream(tls.getInputStream());
			OutputStream tlsOut = tls.getOutputStream();
			String tlsHead = readHead(tlsIn);
			if (tlsHead == null) {
				return;
			}
			Socket target = openSite(gateway, host, port);
			if (target == null) {
				tlsOut.write(BAD_GATEWAY);
				tlsOut.flush();
				return;
			}
			exchange(tlsHead.split("\r\n", 2)[0], tlsHead, tlsIn, tlsOut, gateway, target, host);
		} catch (Exception e) {
			Maas360Logger.e(LOG_TAG, e, "Proxied request failed");
		}
	}

	/**
	 * Sends one request to the target and carries the response back. A request routed to a
	 * gateway gets the gateway's Via header, and a 401 challenge goes to the website-auth listener.
	 */
	private void exchange(String requestLine, String head, InputStream clientIn, OutputStream clientOut,
			GatewayConnectionInfo gateway, Socket target, String host) throws IOException {
		try (Socket targetSocket = target) {
			OutputStream targetOut = targetSocket.getOutputStream();
			targetOut.write((requestLine + "\r\n" + withoutHopHeaders(head) + "Connection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			targetOut.flush();
			// The request body, if any, follows on its own thread.
			mThreads.execute(() -> copyQuietly(clientIn, targetSocket, false));
			InputStream targetIn = new BufferedInputStream(targetSocket.getInputStream());
			String responseHead = readHead(targetIn);
			if (responseHead == null) {
				return;
			}
			String statusLine = responseHead.split("\r\n", 2)[0];
			String headers = withoutHopHeaders(responseHead);
			if (gateway != null) {
				headers += "Via: 1.1 " + gateway.guid + "\r\n";
				if (statusLine.split(" ").length > 1 && "401".equals(statusLine.split(" ")[1])) {
					reportWebSiteAuth(gateway, host, responseHead);
				}
			}
			clientOut.write((statusLine + "\r\n" + headers + "Connection: close\r\n\r\n")
					.getBytes(StandardCharsets.ISO_8859_1));
			copy(targetIn, clientOut);
		}
	}

	/** Header lines of a message head (after its first line), less the hop-by-hop ones. */
	private static String withoutHopHeaders(String head) {
		StringBuilder headers = new StringBuilder();
		String[] lines = head.split("\r\n");
		for (int i = 1; i < lines.length; i++) {
			String name = lines[i].toLowerCase(Locale.ROOT);
			if (!name.startsWith("proxy-") && !name.startsWith("connection:") && !name.startsWith("keep-alive:")) {
				headers.append(lines[i]).append("\r\n");
			}
		}
		return headers.toString();
	}

	/** Tells the website-auth listener about a 401 challenge from a site behind the gateway. */
	private void reportWebSiteAuth(GatewayConnectionInfo gateway, String host, String responseHead) {
		WebSiteAuthFailureListener listener = mWebsiteAuthFailureListener;
		if (listener == null) {
			return;
		}
		for (String line : responseHead.split("\r\n")) {
			if (line.toLowerCase(Locale.ROOT).startsWith("www-authenticate:")) {
				String challenge = line.substring(line.indexOf(':') + 1).trim();
				Matcher realm = REALM.matcher(challenge);
				listener.handleWebSiteAuthFailure(gateway.guid, 401, host, challenge.split(" ")[0],
						realm.find() ? realm.group(1) : "", 0);
				return;
			}
		}
	}

	/**
	 * Opens the gateway's TLS connection to a site. A certificate that fails the platform's checks
	 * goes to the SSL-failure listener and the site is not reached (null), unless the user has
	 * trusted the site.
	 */
	private Socket openSite(GatewayConnectionInfo gateway, String host, int port) throws Exception {
		try {
			SSLSocket site = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port);
			SSLParameters parameters = site.getSSLParameters();
			parameters.setEndpointIdentificationAlgorithm("HTTPS");
			site.setSSLParameters(parameters);
			site.startHandshake();
			return site;
		} catch (SSLException e) {
			if (gateway.sslTrustedSites != null && gateway.sslTrustedSites.contains(host)) {
				SSLContext trustAll = SSLContext.getInstance("TLS");
				trustAll.init(null, new TrustManager[] {new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[0];
					}
				}}, null);
				return trustAll.getSocketFactory().createSocket(host, port);
			}
			GatewaySSLFailureListener listener = mSSLFailureListener;
			if (listener != null) {
				listener.handleSSLFailure(host, SslError.SSL_UNTRUSTED);
			}
			return null;
		}
	}

	/** The TLS context of the gateway's side of intercepted tunnels. */
	private synchronized SSLContext gatewayTls() throws Exception {
		if (mGatewayTls == null) {
			X509Certificate certificate = getSSLCertificate();
			char[] password = UUID.randomUUID().toString().toCharArray();
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(null, null);
			keyStore.setKeyEntry("gateway", mKeyPair.getPrivate(), password, new Certificate[] {certificate});
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagers.init(keyStore, password);
			mGatewayTls = SSLContext.getInstance("TLS");
			mGatewayTls.init(keyManagers.getKeyManagers(), null, null);
		}
		return mGatewayTls;
	}

	private static void copyQuietly(InputStream in, Socket target, boolean halfClose) {
		try {
			copy(in, target.getOutputStream());
			if (halfClose) {
				target.shutdownOutput();
			}
		} catch (IOException e) {
			// the other side has closed
		}
	}
	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
			out.flush();
		}
	}

	/** Reads a message head up to the empty line; null if the stream ends first. */
	private static String readHead(InputStream in) throws IOException {
		ByteArrayOutputStream head = new ByteArrayOutputStream();
		int last4 = 0;
		for (int b; (b = in.read()) != -1;) {
			head.write(b);
			last4 = (last4 << 8) | b;
			if (last4 == 0x0d0a0d0a) {
				String text = head.toString("ISO-8859-1");
				return text.substring(0, text.length() - 4);
			}
		}
		return null;
	}

	private static void closeQuietly(ServerSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	// ---- the gateway certificate, DER-encoded by hand (X.509 v1, SHA256withRSA) ----

	private static final byte[] OID_CN = {0x06, 0x03, 0x55, 0x04, 0x03};
	private static final byte[] OID_OU = {0x06, 0x03, 0x55, 0x04, 0x0b};
	private static final byte[] OID_O = {0x06, 0x03, 0x55, 0x04, 0x0a};
	private static final byte[] SHA256_WITH_RSA = der(0x30, new byte[] {0x06, 0x09, 0x2a, (byte) 0x86, 0x48,
			(byte) 0x86, (byte) 0xf7, 0x0d, 0x01, 0x01, 0x0b}, new byte[] {0x05, 0x00});

	private static X509Certificate makeCertificate(KeyPair keyPair) throws Exception {
		String[] meg = MaaS360AppUtils.getMEGDetails();
		byte[] issuer = name(meg[0], meg[3], meg[2]);
		byte[] subject = name("localhost", meg[3], meg[2]);
		long now = System.currentTimeMillis();
		byte[] tbs = der(0x30, der(0x02, new BigInteger(64, new SecureRandom()).abs().add(BigInteger.ONE).toByteArray()),
				SHA256_WITH_RSA, issuer,
				der(0x30, time(new Date(now - 86400000L)), time(new Date(now + 3650L * 86400000L))),
				subject, keyPair.getPublic().getEncoded());
		Signature signature = Signature.getInstance("SHA256withRSA");
		signature.initSign(keyPair.getPrivate());
		signature.update(tbs);
		byte[] signed = signature.sign();
		byte[] bits = new byte[signed.length + 1];
		System.arraycopy(signed, 0, bits, 1, signed.length);
		byte[] certificate = der(0x30, tbs, SHA256_WITH_RSA, der(0x03, bits));
		return (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(certificate));
	}

	/** A distinguished name that renders as "CN=cn, OU=ou, O=o". */
	private static byte[] name(String cn, String ou, String o) {
		return der(0x30, rdn(OID_O, o), rdn(OID_OU, ou), rdn(OID_CN, cn));
	}

	private static byte[] rdn(byte[] oid, String value) {
		return der(0x31, der(0x30, oid, der(0x0c, value.getBytes(StandardCharsets.UTF_8))));
	}

	private static byte[] time(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("yyMMddHHmmss'Z'", Locale.ROOT);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return der(0x17, format.format(date).getBytes(StandardCharsets.US_ASCII));
	}

	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			body.write(part, 0, part.length);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(tag);
		int length = body.size();
		if (length < 0x80) {
			out.write(length);
		} else {
			int bytes = length < 0x100 ? 1 : length < 0x10000 ? 2 : 3;
			out.write(0x80 | bytes);
			for (int i = bytes - 1; i >= 0; i--) {
				out.write(length >> (8 * i));
			}
		}
		out.write(body.toByteArray(), 0, length);
		return out.toByteArray();
	}
}
