// Stand-in for the maker's secure HTTP connection library (cannot be had): one set of pinned
// certificates handed to MaaS360CertPinningHelper.
package com.zalrenex.maas360.android.securehttpconnection;

import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pinned certificates, per host (WORKPLACE_APPS) or for every host (SSL_PROXY).
 */
public class RemoteHostCertDetail {

	private final CertPinningType mType;
	private final Map<String, List<X509Certificate>> mHostToCerts;
	private final List<X509Certificate> mCerts;

	public RemoteHostCertDetail(CertPinningType type, Map<String, List<X509Certificate>> hostToCerts) {
		mType = type;
		mHostToCerts = hostToCerts;
		mCerts = Collections.emptyList();
	}

	public RemoteHostCertDetail(CertPinningType type, List<X509Certificate> certs) {
		mType = type;
		mHostToCerts = Collections.emptyMap();
		mCerts = certs;
	}

	public CertPinningType getType() {
		return mType;
	}

	public Map<String, List<X509Certificate>> getHostToCerts() {
		return mHostToCerts;
	}

	public List<X509Certificate> getCerts() {
		return mCerts;
	}
}
