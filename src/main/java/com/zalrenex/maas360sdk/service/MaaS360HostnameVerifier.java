/*
 * Checks TLS certificate hostnames, accepting any host when the certificate carries exactly one CN
 * equal to "localhost" or "Unknown", and otherwise deferring to the library's standard CN and
 * subject-alternative-name matching.
 */
package com.zalrenex.maas360sdk.service;

import ch.boye.httpclientandroidlib.conn.ssl.AbstractVerifier;

import javax.net.ssl.SSLException;

/**
 * This class will let the ssl connection through for cname Unknown/localhost.
 */
public class MaaS360HostnameVerifier extends AbstractVerifier {

	private static final String ROVER_CNAME = "Unknown";
	private static final String MEG_CNAME = "localhost";

	@Override
	public void verify(String host, String[] cns, String[] subjectAlts)
			throws SSLException {
		// The match is exact and case-sensitive, and a certificate listing two CNs falls through
		// even if one of them matches.
		if(cns.length==1 && (MEG_CNAME.equals(cns[0]) || ROVER_CNAME.equals(cns[0]))) {
			return;
		} else {
			// Passing false selects the library's non-strict wildcard matching rather than the
			// strict sub-domain mode.
			super.verify(host, cns, subjectAlts, false);
		}
	}

}
