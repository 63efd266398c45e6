// Stand-in for the maker's ipc library (cannot be had): helpers of the models: content equality (through their JSON
// form, the form they travel in) and X509 certificates kept as Base64 DER text.
package com.zalrenex.maas360.android.ipc.model.v1;

import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

final class Models {
	private static final Gson GSON = new Gson();

	private Models() {
	}

	static boolean sameContent(Object a, Object b) {
		if (a == b) {
			return true;
		}
		if (b == null || a.getClass() != b.getClass()) {
			return false;
		}
		return GSON.toJsonTree(a).equals(GSON.toJsonTree(b));
	}

	static int contentHash(Object a) {
		return GSON.toJsonTree(a).hashCode();
	}

	static String encode(X509Certificate cert) {
		if (cert == null) {
			return null;
		}
		try {
			return Base64.encodeToString(cert.getEncoded(), Base64.NO_WRAP);
		} catch (CertificateEncodingException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static X509Certificate decode(String der) {
		if (der == null) {
			return null;
		}
		try {
			return (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(Base64.decode(der, Base64.NO_WRAP)));
		} catch (CertificateException | IllegalArgumentException e) {
			return null;
		}
	}

	static List<String> encodeAll(List<X509Certificate> certs) {
		List<String> out = new ArrayList<String>();
		if (certs != null) {
			for (X509Certificate cert : certs) {
				out.add(encode(cert));
			}
		}
		return out;
	}

	static List<X509Certificate> decodeAll(List<String> ders) {
		List<X509Certificate> out = new ArrayList<X509Certificate>();
		if (ders != null) {
			for (String der : ders) {
				X509Certificate cert = decode(der);
				if (cert != null) {
					out.add(cert);
				}
			}
		}
		return out;
	}
}
