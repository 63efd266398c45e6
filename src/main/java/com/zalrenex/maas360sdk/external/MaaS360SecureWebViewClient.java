/*
 * WebViewClient that proceeds past a TLS error only when the enterprise gateway service is enabled
 * and connected, the certificate's issuer names match the four cached values from
 * MaaS360AppUtils.getMEGDetails, and, from Q on, the certificate equals the one the gateway proxy
 * reports. Null input, a mismatch, or an SDK or gateway exception falls through to the default
 * WebViewClient handling. The issuer names live in static fields shared by every instance.
 */
package com.zalrenex.maas360sdk.external;

import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.exception.MaaS360SDKEnterpriseGatewayNotEnabledException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.service.EnterpriseGatewayServiceProxy;

import java.security.cert.X509Certificate;

public class MaaS360SecureWebViewClient extends WebViewClient{

	/**
     * LOG_TAG defined for the class.
     */
    private static final String LOG_TAG =  MaaS360SecureWebViewClient.class.getSimpleName();
    
    /**
     * These start empty, so the first error seen with the gateway active loads them; they are
     * static, and they are reloaded only while one of them is empty.
     */
    private static String megCName = "";
    private static String megDName = "";
    private static String megOName = "";
    private static String megUName = "";
    
    /**
     * Extends SSLError handling. Proceed with the load only if the certificate is enterprise gateway certificate.
     * Otherwise the default handling applies.
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler,
            SslError error) {
        // super runs only when handleSSLError returns false, and that method calls proceed only on
        // its true path, so the handler is never answered twice.
        boolean isHandled = handleSSLError(view, handler, error);
        if(!isHandled){
            super.onReceivedSslError(view, handler, error);
        }
    }
    
    /**
     * A true return means the handler has already been answered; an override must keep that rule
     * or onReceivedSslError will answer it again.
     */
    protected boolean handleSSLError(final WebView view, SslErrorHandler handler,
            final SslError error) {
        
        // Without a certificate there is nothing to compare, so the default handling decides.
        if(error == null || handler == null || error.getCertificate() == null){
            return false;
        }
        
        final SslCertificate certification = error.getCertificate();
        
        try {
            // Names are loaded only after the service reports enabled and connected; otherwise
            // control reaches the final false.
            if (MaaS360SDK.getEnterpriseGatewayService().isEnabled()
                    && MaaS360SDK.getEnterpriseGatewayService().isConnected()
                    && MaaS360SDK.getEnterpriseGatewayService().isEnabled()) {
                
                checkAndPopulateMEGIdentifiers();
                // Names can be copied: the certificate itself must be the gateway's, as MaaS360TrustStrategy
                // asks, where the platform hands it out (Android 10 on).
                X509Certificate gatewayCertificate = ((EnterpriseGatewayServiceProxy) MaaS360SDK
                        .getEnterpriseGatewayService()).getSSLCertificate();
                
                // equalsIgnoreCase returns false for a null issuer field. Example: with SDK_INT
                // 28, matching names alone proceed; with SDK_INT 29 (Q), gatewayCertificate must
                // also be non-null and equal.
                if(megCName.equalsIgnoreCase(certification.getIssuedBy().getCName()) 
                && megDName.equalsIgnoreCase(certification.getIssuedBy().getDName())
                && megOName.equalsIgnoreCase(certification.getIssuedBy().getOName())
                && megUName.equalsIgnoreCase(certification.getIssuedBy().getUName())
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                        || gatewayCertificate != null && gatewayCertificate.equals(certification.getX509Certificate()))){
                    handler.proceed();
                    return true;
                } else {
                    return false;
                }
                
            }
        } catch (MaaS360SDKNotActivatedException e) {
            // Both exceptions are only logged; control then reaches the final false, so the
            // platform default applies.
            Maas360Logger.e(LOG_TAG, new String[] { "MaaS360SDKNotActivatedException - onReceivedSslError" });
        } catch (MaaS360SDKEnterpriseGatewayNotEnabledException e) {
            Maas360Logger.e(LOG_TAG, new String[] { "MaaS360SDKEnterpriseGatewayNotEnabledException - onReceivedSslError" });
        }
        
        return false;

    }
    
    private void checkAndPopulateMEGIdentifiers() {
        // One empty field reloads all four, so a partial cache does not last; getMEGDetails must
        // return at least four elements, or indexing below throws.
        if (TextUtils.isEmpty(megCName) || TextUtils.isEmpty(megDName) || TextUtils.isEmpty(megOName)
                || TextUtils.isEmpty(megUName)) {
            String[] megIdentifiers = MaaS360AppUtils.getMEGDetails();
            megCName = megIdentifiers[0];
            megDName = megIdentifiers[1];
            megOName = megIdentifiers[2];
            megUName = megIdentifiers[3];
        }
    }
}
