// Stand-in for the maker's secure HTTP connection library (cannot be had): kinds of pinned
// certificates.
package com.zalrenex.maas360.android.securehttpconnection;

/**
 * What a RemoteHostCertDetail pins.
 */
public enum CertPinningType {
	/** Certificates pinned per host of the managed apps' servers. */
	WORKPLACE_APPS,
	/** Certificates of an SSL-inspecting proxy, accepted in place of any host's pinned ones. */
	SSL_PROXY
}
