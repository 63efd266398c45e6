/*
 * Gathers certificate pinning data from the SDK's third-party pinning policy and hands it to the
 * secure HTTP connection library through its callback interface. getRemoteHostCertsDetails builds
 * a new list on each call and fills it through populateWorkplaceAppsPinningCerts. That method
 * groups app certificates by URL host into one WORKPLACE_APPS entry and adds proxy certificates as
 * one SSL_PROXY entry. The single instance has no fields.
 */
package com.zalrenex.maas360sdk.util;

import android.text.TextUtils;

import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.securehttpconnection.CertPinningType;
import com.zalrenex.maas360.android.securehttpconnection.MaaS360CertPinningHelperCallback;
import com.zalrenex.maas360.android.securehttpconnection.RemoteHostCertDetail;
import com.zalrenex.maas360.android.utilities.StringUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A singleton used to provide callback to secure http connection library for cert pinning
 */
public class WorkplaceCertPinningCallback implements MaaS360CertPinningHelperCallback {

    private static final String TAG = WorkplaceCertPinningCallback.class.getSimpleName();

    /**
     * Set lazily by getInstance, so callers share one object.
     */
    private static WorkplaceCertPinningCallback sInstance = null;
    
    private WorkplaceCertPinningCallback() {
    }
    
    public static WorkplaceCertPinningCallback getInstance() {
        if (sInstance == null) {
            synchronized (WorkplaceCertPinningCallback.class) {
                // Checked again inside the lock so that two threads that both saw null outside it
                // do not each create an instance.
                if (sInstance == null) {
                    sInstance = new WorkplaceCertPinningCallback();
                }
            }
        }
        return sInstance;
    }

    /**
     * Populates the host to certificates map from policy and returns as list.
     * Includes workplace app url pinning certs and SSL proxy pinning certs.
     *
     * @return List containing RemoteHostCertDetail, cert details from policy.
     */
    public List<RemoteHostCertDetail> getRemoteHostCertsDetails() {
        // A new list per call means each caller sees the policy as it is now; the list stays empty
        // when pinning is disabled or the lookup throws.
        List<RemoteHostCertDetail> remoteHostCertDetails = new ArrayList<>();
        populateWorkplaceAppsPinningCerts(remoteHostCertDetails);
        return remoteHostCertDetails;
    }

    /**
     * Called about a validation error during pinning.
     */
    public void notifyErrorDetails(String hostname) {
        //Only to be implemented as it is interface/callback contract
    }

    /**
     * Adds at most two entries: one host-to-certificates map and one proxy certificate list.
     */
    private void populateWorkplaceAppsPinningCerts(List<RemoteHostCertDetail> remoteHostCertDetails) {
        Maas360Logger.i(TAG, "CP : Populating workplace apps pinning certs");
        try {
            MaaS360CertPinningInfo tpCertPinningInfo = MaaS360SDKContextWrapper.getSharedInstance(false).getThirdPartyCertPinningInfo();
            if (tpCertPinningInfo.isCertPinningEnabled()) {
                Map<String, List<X509Certificate>> hostToCertsMap = new HashMap<>();
                List<MaaS360CertPinningInfo.CertPinningInfo> certPinningInfoList = tpCertPinningInfo.getCertPinningInfoList();
                for (MaaS360CertPinningInfo.CertPinningInfo certPinningInfo : certPinningInfoList) {
                    String urlHost = StringUtils.getHostNameForUrl(certPinningInfo.getPinningUrl());
                    // Pinning URLs with no extractable host are skipped entirely.
                    if (!TextUtils.isEmpty(urlHost)) {
                        List<X509Certificate> certs = new ArrayList<>();
                        // Entries sharing a host merge: URLs on one host with certificates A and B
                        // leave that host mapped to [A, B].
                        if (hostToCertsMap.containsKey(urlHost)) {
                            certs = hostToCertsMap.get(urlHost);
                        }
                        X509Certificate pinningCert = certPinningInfo.getPinningCert();
                        // A host whose entry has no certificate is still put in the map, possibly
                        // with an empty list.
                        if(pinningCert != null) {
                            certs.add(pinningCert);
                        }
                        hostToCertsMap.put(urlHost, certs);
                        Maas360Logger.i(TAG, "CP : Populating " + certs.size(), " cert(s) for: ", urlHost);
                    }
                }
                // The WORKPLACE_APPS entry is added only if at least one host was found.
                if (!hostToCertsMap.isEmpty()) {
                    remoteHostCertDetails.add(new RemoteHostCertDetail(CertPinningType.WORKPLACE_APPS, hostToCertsMap));
                }

                Maas360Logger.i(TAG, "CP : Populating proxy pinning certs");
                List<X509Certificate> proxyPinningCerts = tpCertPinningInfo.getProxyPinningCerts();
                // Proxy certificates are added whether or not any app hosts were found, but only
                // when pinning is enabled.
                if (!proxyPinningCerts.isEmpty()) {
                    remoteHostCertDetails.add(new RemoteHostCertDetail(CertPinningType.SSL_PROXY, proxyPinningCerts));
                    Maas360Logger.i(TAG, "CP : Populating " + proxyPinningCerts.size(), " cert(s) for proxy pinning");
                }

            } else {
                Maas360Logger.i(TAG, "CP : Workplace apps pinning not enabled in policy");
            }
        } catch (Exception e) {
            // Any exception stops the remaining steps and is only logged, so entries already added
            // stay in the returned list.
            Maas360Logger.e(TAG, e);
        }
    }
   
}
