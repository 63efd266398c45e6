/*
 * Decides whether to trust a TLS server certificate chain by comparing its first certificate with
 * the enterprise gateway's SSL certificate, taken from the SDK's gateway service. Every other
 * outcome, including an empty chain or an SDK that is not activated, means the chain is not
 * trusted.
 */
package com.zalrenex.maas360sdk.service;

import ch.boye.httpclientandroidlib.conn.ssl.TrustSelfSignedStrategy;

import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * Trusts a server certificate only if it matches the enterprise gateway's SSL certificate.
 */
public class MaaS360TrustStrategy extends TrustSelfSignedStrategy {

    private final static String LOG_TAG = MaaS360TrustStrategy.class.getSimpleName();

    @Override
    public boolean isTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        try {
            if (chain.length > 0) {
                X509Certificate cert = chain[0];
                IEnterpriseGatewayService enterpriseGatewayService = MaaS360SDK
                        .getEnterpriseGatewayService();
                // The cast requires the SDK to return an EnterpriseGatewayServiceProxy; its
                // guarded getter returns null when the gateway is disabled, and equals(null) is
                // false.
                X509Certificate gatewaySDKCert = ((EnterpriseGatewayServiceProxy) enterpriseGatewayService)
                        .getSSLCertificate();
                if (cert != null && cert.equals(gatewaySDKCert)) {
                    return true;
                }
            }
        } catch (MaaS360SDKNotActivatedException ex) {
            // The activation failure is logged and falls through to false instead of throwing
            // CertificateException.
            Maas360Logger.e(LOG_TAG, ex, "Exception in checking if cert is trusted");
        }
        return false;
    }
}
