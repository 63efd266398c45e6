/*
 * HTTP client whose constructors build a connection manager from a hostname verifier and
 * MaaS360TrustStrategy through MaaS360HttpClientUtils. Constructors without a verifier default to
 * a new MaaS360HostnameVerifier. The two deprecated constructors take a caller-made connection
 * manager and skip this setup altogether.
 */
package com.zalrenex.maas360sdk.external;

import ch.boye.httpclientandroidlib.conn.ClientConnectionManager;
import ch.boye.httpclientandroidlib.conn.ssl.SSLSocketFactory;
import ch.boye.httpclientandroidlib.conn.ssl.X509HostnameVerifier;
import ch.boye.httpclientandroidlib.params.HttpParams;

import com.zalrenex.maas360sdk.service.MaaS360HostnameVerifier;
import com.zalrenex.maas360.android.securehttpconnection.MaaS360HttpClient;
import com.zalrenex.maas360.android.securehttpconnection.MaaS360HttpClientUtils;
import com.zalrenex.maas360sdk.service.MaaS360TrustStrategy;

/**
 * This client can be used to connect to HTTPS using these strategies:
 * - X509HostnameVerifier for hostname
 * - MaaS360TrustStrategy for server certificates
 * 
 * Fallback:
 * - It will try to fallback to BrowserCompatHostnameVerifier to allow the connection
 */
public class MaaS360SecureHttpClient extends MaaS360HttpClient {
    
    public MaaS360SecureHttpClient() {
        super(generateClientConnectionManager());
    }
    
    public MaaS360SecureHttpClient(String userAgent) {
        super(generateClientConnectionManager(), userAgent);
    }
    
    public MaaS360SecureHttpClient(X509HostnameVerifier hostnameVerifier) {
        super(generateClientConnectionManager(hostnameVerifier));
    }
    
    public MaaS360SecureHttpClient(X509HostnameVerifier hostnameVerifier, String userAgent) {
        super(generateClientConnectionManager(hostnameVerifier), userAgent);
    }
    
    public MaaS360SecureHttpClient(HttpParams params) {
        super(generateClientConnectionManager(), params);
    }
    
    @Deprecated
    public MaaS360SecureHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
    }
    
    @Deprecated
    public MaaS360SecureHttpClient(ClientConnectionManager conman) {
        super(conman);
    }
    
    /**
     * Used by the default constructors; each call creates a fresh verifier, so clients share no
     * verifier instance.
     */
    public static ClientConnectionManager generateClientConnectionManager() {
        return generateClientConnectionManager(new MaaS360HostnameVerifier());
    }
  
    public static ClientConnectionManager generateClientConnectionManager(X509HostnameVerifier hostnameVerifier) {
        ClientConnectionManager clientConManager = null;
        
        try {
            // Any exception, checked or runtime, raised while building with the custom trust
            // strategy sends control to the fallback, and the caller's verifier is then not used.
            clientConManager = MaaS360HttpClientUtils.getClientConnectionManager(hostnameVerifier, new MaaS360TrustStrategy());
        } catch (Exception ex) {
            // The fallback uses the library's browser-compatible verifier and a null trust
            // strategy; it sits outside any try, so an exception here propagates out of the
            // constructor that called this.
            clientConManager = MaaS360HttpClientUtils.getClientConnectionManager(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER, null);
        }
        
        return clientConManager;
    }
}
