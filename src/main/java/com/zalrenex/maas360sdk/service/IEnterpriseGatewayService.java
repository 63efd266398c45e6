package com.zalrenex.maas360sdk.service;

import android.webkit.WebView;

import ch.boye.httpclientandroidlib.client.HttpClient;

import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsGateway;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayCredentials;
import com.zalrenex.maas360sdk.exception.MaaS360SDKEnterpriseGatewayNotEnabledException;

import java.net.Proxy;

/**
 * Methods declared with MaaS360SDKEnterpriseGatewayNotEnabledException fail when the gateway is
 * not enabled. The others never throw for that reason: in EnterpriseGatewayServiceProxy they do
 * nothing, return null (getProxy) or return false (shouldProxy, isSSLSiteUntrusted). Callers of
 * getProxy must therefore handle a null Proxy, and a false from shouldProxy or isSSLSiteUntrusted
 * does not show that the gateway is enabled.
 */
public interface IEnterpriseGatewayService {
    
    
    /**
     * Checks if the enterprise gateway service has been enabled.
     */
    
    public boolean isEnabled();
    
    /**
     * Get the current state of the enterprise gateway service
     *
     * @return at any given context,    whats the EG connection state.
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException if the app is not allowed to use enterprise Gateway (or) not listening.
     */
    public EnterpriseGatewayServiceState getState() throws MaaS360SDKEnterpriseGatewayNotEnabledException;

    /**
     * Reports true only when the state is exactly STATE_CONNECTED; every other state counts as not
     * connected. In EnterpriseGatewayServiceProxy this is built on getState(), so it throws rather
     * than returning false when the gateway is not enabled. Call isEnabled() first to tell the two
     * cases apart.
     */
    public boolean isConnected() throws MaaS360SDKEnterpriseGatewayNotEnabledException;
    
    /**
     * Get the gateway state for a usage identifier.
     * 
     * @param usageIdentifier
     * @return at any given context,    whats the EG connection state.
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException, if the app is not allowed to
     *             use enterprise
     */
    public EnterpriseGatewayServiceState getState(String usageIdentifier)throws MaaS360SDKEnterpriseGatewayNotEnabledException;

    /**
     * Manually trigger a connection attempt to a gateway.
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException if the app is not allowed to use enterprise Gateway (or) not listening.
     */
    public void connect() throws MaaS360SDKEnterpriseGatewayNotEnabledException;

    /**
     * Manually trigger a connection attempt to a gateway with the credentials the user entered.
     * @param domain
     * @param username
     * @param password
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException if the app is not allowed to use enterprise Gateway (or) not listening.
     */
    public void connect(String domain, String username, String password) throws MaaS360SDKEnterpriseGatewayNotEnabledException;

    
    /**
     * Manually trigger a connection attempt to a gateway for a usage identifier.
     * @param usageIdentifier
     * @param skipPrompt
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException if the app is not allowed to use enterprise Gateway (or) not listening.
     */
    public void connect(String usageIdentifier,  boolean skipPrompt) throws MaaS360SDKEnterpriseGatewayNotEnabledException;
    
    /**
     * Manually disable the connection from gateway to the device.
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException
     */
    public void disconnect() throws MaaS360SDKEnterpriseGatewayNotEnabledException;
    
    /**
     * Manually disconnect the tunnel for an identifier.
     * @param usageIdentifier
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException
     */
    public void disconnect(String usageIdentifier) throws MaaS360SDKEnterpriseGatewayNotEnabledException;
    
    /**
     * Proxy all requests from a web view through enterprise gateway.
     * @param aWebView
     */
    public void proxy(WebView aWebView);
    
    /**
     * Remove the proxy settings from the WebView
     * @param aWebView
     */
    public void removeProxy(WebView aWebView);
    
    /**
     * Proxy all the connection setup by the httpclient through the Enterprise Gateway.
     * @param aHttpClient
     */
    public void proxy(HttpClient aHttpClient);
    
    /**
     * Proxy all the connection setup by the httpclient through the Enterprise Gateway
     * for a usage identifier.
     * @param aHttpClient
     * @param usageIdentifier 
     */
    public void proxy(HttpClient aHttpClient, String usageIdentifier);
    
    /**
     * Returns the proxy on the basis of usage identifier
     * @param usageIdentifier
     **/
    public Proxy getProxy(String usageIdentifier);

    /**Returns the proxy for client libs**/
    public Proxy getProxy();  
    /**
     * Is the request under a given URL proxied. 
     * @param urlString
     */
    public boolean shouldProxy(String urlString);
    
    /**
     * Returns the credentials of the gateway if it has been configured the credentials.
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException
     */
    public MaaS360GatewayCredentials getCredentials(String usageIdentifier) throws MaaS360SDKEnterpriseGatewayNotEnabledException;
    
    /**
     * Adds a custom enterprise gateway for a usage identifier.
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException 
     */
    public void addMaaS360EnterpriseGateway(String usageIdentifier, MaaS360DocsGateway gateway) throws MaaS360SDKEnterpriseGatewayNotEnabledException;
    
    /**
     * Removes the custom enterprise gateway for a usage identifier.
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException 
     */
    public void removeMaaS360EnterpriseGateway(String usageIdentifier) throws MaaS360SDKEnterpriseGatewayNotEnabledException;    
    
    
    /**
     * Allows the updating of the MaaS360EnterpriseGateway Object
     * @throws MaaS360SDKEnterpriseGatewayNotEnabledException 
     */
    public void updateMaaS360EnterpriseGateway(String usageIdentifier, MaaS360DocsGateway gateway)
            throws MaaS360SDKEnterpriseGatewayNotEnabledException;
    
    /**
     * Clear the list of sites for which users accepted untrusted ssl certificate
     **/    
    public void clearSSLTrustedList();

    /**
     * Clear the list of sites for which users cancel option on untrusted ssl certificate dialog
     **/    
    public void clearSSLCancelledList();

    /**
     * Check if user cancelled ssl certificate dialog for this site
     * @param siteUrl
     * @return boolean
     **/
    public boolean isSSLSiteUntrusted(String siteUrl);
    
    /**
     * Registers one more listener and keeps the ones already registered, despite the name. In
     * EnterpriseGatewayServiceProxy a listener equal to one already held is ignored, so each is
     * notified at most once per event.
     */
    public void setListener(EnterpriseGatewayServiceProxy.EventListener listener);
    
}
