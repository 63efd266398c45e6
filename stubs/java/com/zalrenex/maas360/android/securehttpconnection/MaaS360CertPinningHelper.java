// Stand-in for the maker's secure HTTP connection library (cannot be had): keeps the host-to-pinned-
// certificates map built from the registered callbacks and checks server chains against it (the
// connections of MaaS360HttpClientUtils do so after each TLS handshake).
package com.zalrenex.maas360.android.securehttpconnection;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Certificate pinning for the library's connections.
 */
public class MaaS360CertPinningHelper {

	private static final MaaS360CertPinningHelper INSTANCE = new MaaS360CertPinningHelper();

	private final List<MaaS360CertPinningHelperCallback> mCallbacks =
			new CopyOnWriteArrayList<MaaS360CertPinningHelperCallback>();
	private volatile Map<String, List<X509Certificate>> mHostToCerts = new HashMap<String, List<X509Certificate>>();
	private volatile List<X509Certificate> mProxyCerts = new ArrayList<X509Certificate>();

	public static MaaS360CertPinningHelper getInstance() {
		return INSTANCE;
	}

	public void addCertPinningHelperCallback(MaaS360CertPinningHelperCallback callback) {
		if (callback != null && !mCallbacks.contains(callback)) {
			mCallbacks.add(callback);
		}
		refreshHostToCertsMap();
	}

	public void removeCertPinningHelperCallback(MaaS360CertPinningHelperCallback callback) {
		mCallbacks.remove(callback);
		refreshHostToCertsMap();
	}

	/** Rebuilds the pins from what the callbacks hold now. */
	public void refreshHostToCertsMap() {
		Map<String, List<X509Certificate>> hostToCerts = new HashMap<String, List<X509Certificate>>();
		List<X509Certificate> proxyCerts = new ArrayList<X509Certificate>();
		for (MaaS360CertPinningHelperCallback callback : mCallbacks) {
			for (RemoteHostCertDetail detail : callback.getRemoteHostCertsDetails()) {
				if (detail.getType() == CertPinningType.SSL_PROXY) {
					proxyCerts.addAll(detail.getCerts());
					continue;
				}
				for (Map.Entry<String, List<X509Certificate>> entry : detail.getHostToCerts().entrySet()) {
					String host = entry.getKey().toLowerCase(Locale.ROOT);
					if (!hostToCerts.containsKey(host)) {
						hostToCerts.put(host, new ArrayList<X509Certificate>());
					}
					hostToCerts.get(host).addAll(entry.getValue());
				}
			}
		}
		mHostToCerts = hostToCerts;
		mProxyCerts = proxyCerts;
	}

	/**
	 * Passes when host is not pinned or the chain holds one of its pinned certificates or an SSL
	 * proxy certificate; otherwise tells the callbacks and throws.
	 */
	public void checkPinnedCertificates(String host, Certificate[] chain) throws SSLPeerUnverifiedException {
		List<X509Certificate> pins = mHostToCerts.get(host.toLowerCase(Locale.ROOT));
		if (pins == null) {
			return;
		}
		for (Certificate certificate : chain) {
			if (pins.contains(certificate) || mProxyCerts.contains(certificate)) {
				return;
			}
		}
		for (MaaS360CertPinningHelperCallback callback : mCallbacks) {
			callback.notifyErrorDetails(host);
		}
		throw new SSLPeerUnverifiedException("No pinned certificate presented by " + host);
	}
}
