// Stand-in for the maker's secure HTTP connection library (cannot be had): builds the connection
// manager of MaaS360HttpClient from the relocated Apache HttpClient: plain http, and https whose
// server certificates the given TrustStrategy may accept (Apache's rule: a chain the strategy does
// not trust is left to the platform's trust store; no strategy means the platform's trust alone),
// whose host names the given verifier checks and whose pinned hosts MaaS360CertPinningHelper checks.
package com.zalrenex.maas360.android.securehttpconnection;

import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.conn.scheme.PlainSocketFactory;
import ch.boye.httpclientandroidlib.conn.scheme.Scheme;
import ch.boye.httpclientandroidlib.conn.scheme.SchemeRegistry;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.TrustStrategy;
import ch.boye.httpclientandroidlib.conn.ssl.X509HostnameVerifier;
import ch.boye.httpclientandroidlib.impl.conn.PoolingClientConnectionManager;

import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * Connection managers for MaaS360HttpClient.
 */
public class MaaS360HttpClientUtils {

	/**
	 * @param hostnameVerifier checks the server's host name.
	 * @param trustStrategy decides on server certificates first; null for the platform's trust.
	 */
	public static ClientConnectionManager getClientConnectionManager(X509HostnameVerifier hostnameVerifier,
			TrustStrategy trustStrategy) {
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", 80, PlainSocketFactory.getSocketFactory()));
		try {
			registry.register(new Scheme("https", 443,
					new SSLSocketFactory(trustStrategy, new PinningVerifier(hostnameVerifier))));
		} catch (Exception e) {
			throw new IllegalStateException("Cannot set up TLS", e);
		}
		return new PoolingClientConnectionManager(registry);
	}

	/** The given verifier, then the pinning check. */
	private static final class PinningVerifier implements X509HostnameVerifier {
		private final X509HostnameVerifier mVerifier;

		PinningVerifier(X509HostnameVerifier verifier) {
			mVerifier = verifier;
		}

		@Override
		public void verify(String host, SSLSocket socket) throws IOException {
			mVerifier.verify(host, socket);
			MaaS360CertPinningHelper.getInstance().checkPinnedCertificates(host,
					socket.getSession().getPeerCertificates());
		}

		@Override
		public boolean verify(String host, SSLSession session) {
			return mVerifier.verify(host, session);
		}

		@Override
		public void verify(String host, X509Certificate certificate) throws SSLException {
			mVerifier.verify(host, certificate);
		}

		@Override
		public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			mVerifier.verify(host, cns, subjectAlts);
		}
	}
}
