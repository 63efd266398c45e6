// Stand-in for the maker's secure HTTP connection library (cannot be had): the source of pinned
// certificates that an app registers with MaaS360CertPinningHelper.
package com.zalrenex.maas360.android.securehttpconnection;

import java.util.List;

/**
 * Supplies pinned certificates and hears about pinning failures.
 */
public interface MaaS360CertPinningHelperCallback {

	/** @return the pinned certificates, never null. */
	List<RemoteHostCertDetail> getRemoteHostCertsDetails();

	/** Told when a server of hostname presented none of its pinned certificates. */
	void notifyErrorDetails(String hostname);
}
