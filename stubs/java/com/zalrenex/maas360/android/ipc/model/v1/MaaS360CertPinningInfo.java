// Stand-in for the maker's ipc library (cannot be had): certificate pinning for the app's own servers (third-party apps)
// and for the SSL proxy. Certificates are kept as Base64 DER text so that the model travels as JSON.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class MaaS360CertPinningInfo implements IMaaS360Parcelable {
	private boolean certPinningEnabled;
	private List<CertPinningInfo> certPinningInfoList = new ArrayList<CertPinningInfo>();
	private List<String> proxyPinningCerts = new ArrayList<String>();

	/** One pinned URL and its certificate. */
	public static class CertPinningInfo {
		private String pinningUrl;
		private String pinningCert;

		public CertPinningInfo(String pinningUrl, X509Certificate pinningCert) {
			this.pinningUrl = pinningUrl;
			this.pinningCert = Models.encode(pinningCert);
		}

		public String getPinningUrl() {
			return pinningUrl;
		}

		/** @return the certificate, or null if none (or unreadable) */
		public X509Certificate getPinningCert() {
			return Models.decode(pinningCert);
		}
	}

	public boolean isCertPinningEnabled() {
		return certPinningEnabled;
	}

	public void setCertPinningEnabled(boolean certPinningEnabled) {
		this.certPinningEnabled = certPinningEnabled;
	}

	public List<CertPinningInfo> getCertPinningInfoList() {
		return certPinningInfoList == null ? new ArrayList<CertPinningInfo>() : certPinningInfoList;
	}

	public void setCertPinningInfoList(List<CertPinningInfo> list) {
		this.certPinningInfoList = list;
	}

	/** @return the SSL proxy's pinned certificates, never null */
	public List<X509Certificate> getProxyPinningCerts() {
		return Models.decodeAll(proxyPinningCerts);
	}

	public void setProxyPinningCerts(List<X509Certificate> certs) {
		this.proxyPinningCerts = Models.encodeAll(certs);
	}
}
