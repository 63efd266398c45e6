/*
 * Forwards each enterprise gateway operation to the instance returned by
 * MaaS360EnterpriseGatewayService.getInstance(), first asking that same instance whether the
 * gateway is enabled. When it is not, methods fall into three groups: state, connection and
 * gateway-management calls throw MaaS360SDKEnterpriseGatewayNotEnabledException; proxy,
 * configuration and list-clearing calls return silently; and queries return null or false. The
 * class also works in the other direction as an IEnterpriseGatewayListener, passing each state
 * change to the secure web view tracker and then to the SDK context's listener. It keeps its own
 * list of EventListener objects, which are told when the gateway website auth dialog is cancelled.
 */
package com.zalrenex.maas360sdk.service;

import android.webkit.WebView;

import ch.boye.httpclientandroidlib.client.HttpClient;

import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.dlpsdk.eg.IEnterpriseGatewayListener;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsGateway;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayCredentials;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKEnterpriseGatewayNotEnabledException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.util.MaaS360SecureWebViewTracker;

import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Delegates all calls to MaaS360EnterpriseGatewayService, guarded by whether the enterprise
 * gateway is enabled.
 * 
 * @see com.zalrenex.maas360sdk.service.MaaS360EnterpriseGatewayService
 */
public class EnterpriseGatewayServiceProxy implements IEnterpriseGatewayService, IEnterpriseGatewayListener {

    /**
     * Log tag, used only when forwarding a state update fails because the SDK is not activated.
     */
    private static final String TAG = EnterpriseGatewayServiceProxy.class.getSimpleName();

    /**
     * The listener list is the only state held here; the delegate is looked up again on every call
     * rather than stored in a field.
     */
    public EnterpriseGatewayServiceProxy() {

    }

    @Override
    public boolean isEnabled() {
        // The only method that returns the enabled flag directly; every other forwarding method
        // repeats this check before it delegates.
        return MaaS360EnterpriseGatewayService.getInstance().isEnabled();
    }

    @Override
    public EnterpriseGatewayServiceState getState()
            throws MaaS360SDKEnterpriseGatewayNotEnabledException {
        // Callers get an exception rather than a default state, so "gateway disabled" cannot be
        // mistaken for any state the service reports.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();

        return MaaS360EnterpriseGatewayService.getInstance().getState();
    }

    @Override
    public boolean isConnected() throws MaaS360SDKEnterpriseGatewayNotEnabledException {
        // Built on getState(), so when the gateway is disabled this throws instead of returning
        // false; any state other than STATE_CONNECTED yields false.
        return (getState() == EnterpriseGatewayServiceState.STATE_CONNECTED);
    }

    @Override
    public EnterpriseGatewayServiceState getState(String usageIdentifier)
            throws MaaS360SDKEnterpriseGatewayNotEnabledException {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();

        return MaaS360EnterpriseGatewayService.getInstance().getState(usageIdentifier);
    }

    @Override
    public void connect() throws MaaS360SDKEnterpriseGatewayNotEnabledException {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();

        MaaS360EnterpriseGatewayService.getInstance().connect();
    }

    @Override
    public void connect(String domain, String username, String password)
            throws MaaS360SDKEnterpriseGatewayNotEnabledException {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();

        MaaS360EnterpriseGatewayService.getInstance().connect(domain, username, password);
    }

    @Override
    public void connect(String usageIdentifier, boolean skipPrompt)
            throws MaaS360SDKEnterpriseGatewayNotEnabledException {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();

        MaaS360EnterpriseGatewayService.getInstance().connect(usageIdentifier, skipPrompt);
    }

    @Override
    public void disconnect() throws MaaS360SDKEnterpriseGatewayNotEnabledException {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();

        MaaS360EnterpriseGatewayService.getInstance().disconnect();
    }

    @Override
    public void disconnect(String usageIdentifier)
            throws MaaS360SDKEnterpriseGatewayNotEnabledException {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();

        MaaS360EnterpriseGatewayService.getInstance().disconnect(usageIdentifier);
    }

    @Override
    public void proxy(WebView aWebView) {
        // Proxy setup is skipped without error when the gateway is disabled, so the WebView keeps
        // whatever network settings it already had.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return;
        MaaS360EnterpriseGatewayService.getInstance().proxy(aWebView);
    }

    @Override
    public void removeProxy(WebView aWebView) {
        // Also a silent no-op when disabled; nothing is called on the WebView in that case.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return;
        MaaS360EnterpriseGatewayService.getInstance().removeProxy(aWebView);
    }

    @Override
    public void proxy(HttpClient aHttpClient) {
        // As with the WebView overloads, an HttpClient passed while the gateway is disabled is
        // left unconfigured, and no exception reports it.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return;
        MaaS360EnterpriseGatewayService.getInstance().proxy(aHttpClient);
    }

    @Override
    public void proxy(HttpClient aHttpClient, String usageIdentifier) {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return;
        MaaS360EnterpriseGatewayService.getInstance().proxy(aHttpClient, usageIdentifier);
    }

    @Override
    public Proxy getProxy(String usageIdentifier) {
        // Null stands for "disabled" here, so callers must check for null before using the result
        // to open a connection.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return null;
        return MaaS360EnterpriseGatewayService.getInstance().getProxy(usageIdentifier);
    }

    /**
     * Guarded variant that returns null while the gateway is disabled; MaaS360TrustStrategy
     * compares against this value, and a null never matches a certificate.
     */
    public X509Certificate getSSLCertificate() {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return null;
        return MaaS360EnterpriseGatewayService.getInstance().getSSLCertificate();
    }

    public X509Certificate getSSLCertificate(boolean skipActivationCheck) {
        // With true, the certificate is read from the service even when the gateway is disabled;
        // with false, the call goes through the guarded overload above and may return null.
        if (skipActivationCheck) {
            return MaaS360EnterpriseGatewayService.getInstance().getSSLCertificate();
        } else {
            return getSSLCertificate();
        }
    }

    public void onPolicyUpdate(MaaS360Policy newPolicy, MaaS360Policy oldPolicy) {
        // Policy changes are dropped, not queued, while the gateway is disabled, so the service
        // never receives the old/new pair from that period.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return;
        MaaS360EnterpriseGatewayService.getInstance().onPolicyUpdate(newPolicy, oldPolicy);
    }

    @Override
    public void onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState newState) {
        // This callback has no enabled check; it forwards every state change it receives.
        try {

            // The tracker is told first, so it still learns of the change even when the
            // SDK-context lookup below throws.
            MaaS360SecureWebViewTracker.getInstance().onProxyChange();

            // getSharedInstance(false) can throw MaaS360SDKNotActivatedException; it is caught and
            // logged, so the exception never propagates to whoever reported the state change.
            MaaS360SDKContextWrapper.getSharedInstance(false).getListener()
                    .onEnterpriseGatewayStateUpdated(newState);
        } catch (MaaS360SDKNotActivatedException exc) {
            Maas360Logger.e(TAG, exc);
        }
    }

    @Override
    public boolean shouldProxy(String urlString) {
        // When the gateway is disabled, no URL is routed through it, so false is returned for
        // every input.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return false;

        return MaaS360EnterpriseGatewayService.getInstance().shouldProxy(urlString);
    }

    /**
     * Determines if the Doc Gateway configuration is valid for this app.
     * 
     * @param gatewayGuid identifier of the gateway
     */
    public boolean isMaaS360GatewayValidForApp(String gatewayGuid) {
        // When the gateway is disabled, every gateway GUID is reported as invalid for this app.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled()) {
            return false;
        }
        return MaaS360EnterpriseGatewayService.getInstance().isMaaS360GatewayValidForApp(
                gatewayGuid);
    }

    /**
     * Updates the Gateway Configuration Information
     * 
     * @param gatewayConnection MaaS360GatewayConnectionInfo that has been configured
     */
    public void updateMaaS360GatewayConnectionInfo(MaaS360GatewayConnectionInfo gatewayConnection) {
        // Connection info that arrives while the gateway is disabled is discarded, not stored for
        // later.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled()) {
            return;
        }
        MaaS360EnterpriseGatewayService.getInstance().updateMaaS360GatewayConnectionInfo(
                gatewayConnection);
    }

    /**
     * Updates the Browser App Configuration Information
     * 
     * @param newBrowserAppConfig MaaS360BrowserAppConfig that has been configured
     * @param oldBrowserAppConfig Old MaaS360BrowserAppConfig
     */
    public void onBrowserAppConfigUpdated(MaaS360BrowserAppConfig newBrowserAppConfig,
            MaaS360BrowserAppConfig oldBrowserAppConfig) {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled()) {
            return;
        }
        MaaS360EnterpriseGatewayService.getInstance().onBrowserAppConfigUpdated(
                newBrowserAppConfig, oldBrowserAppConfig);
    }

    /**
     * Updates the Device Network State Information
     * 
     * @param newNetworkState New MaaS360DeviceNetworkState that has been configured
     * @param oldNetworkState Old MaaS360DeviceNetworkState
     */
    public void onDeviceNetworkStateUpdated(MaaS360DeviceNetworkState newNetworkState,
            MaaS360DeviceNetworkState oldNetworkState) {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled()) {
            return;
        }
        MaaS360EnterpriseGatewayService.getInstance().onDeviceNetworkStateUpdated(newNetworkState,
                oldNetworkState);
    }

    @Override
    public MaaS360GatewayCredentials getCredentials(String usageIdentifier)
            throws MaaS360SDKEnterpriseGatewayNotEnabledException {

        // Unlike the proxy and query methods, credential lookup and the gateway add, remove and
        // update calls throw when the gateway is disabled, so callers must catch the exception.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled()) {
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();
        }
        return MaaS360EnterpriseGatewayService.getInstance().getCredentials(usageIdentifier);
    }

    public void addMaaS360EnterpriseGateway(String usageIdentifier, MaaS360DocsGateway gateway)
            throws MaaS360SDKEnterpriseGatewayNotEnabledException {

        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled()) {
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();
        }
        MaaS360EnterpriseGatewayService.getInstance().addMaaS360EnterpriseGateway(usageIdentifier,
                gateway);
    }

    public void removeMaaS360EnterpriseGateway(String usageIdentifier)
            throws MaaS360SDKEnterpriseGatewayNotEnabledException {

        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled()) {
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();
        }
        MaaS360EnterpriseGatewayService.getInstance().removeMaaS360EnterpriseGateway(
                usageIdentifier);
    }

    public void updateMaaS360EnterpriseGateway(String usageIdentifier,
            MaaS360DocsGateway gateway) throws MaaS360SDKEnterpriseGatewayNotEnabledException {

        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled()) {
            throw new MaaS360SDKEnterpriseGatewayNotEnabledException();
        }

        MaaS360EnterpriseGatewayService.getInstance().updateMaaS360EnterpriseGateway(
                usageIdentifier, gateway);
    }

    @Override
    public Proxy getProxy() {
        // The same null-when-disabled rule as getProxy(String) applies.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return null;
        return MaaS360EnterpriseGatewayService.getInstance().getProxy();
    }

    @Override
    public void clearSSLTrustedList() {
        // When the gateway is disabled, clearing is a no-op, so any entries the service holds stay
        // in place.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return;
        MaaS360EnterpriseGatewayService.getInstance().clearSSLTrustedList();
    }

    @Override
    public void clearSSLCancelledList() {
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return;
        MaaS360EnterpriseGatewayService.getInstance().clearSSLCancelledList();
    }

    @Override
    public boolean isSSLSiteUntrusted(String siteUrl) {
        // Returns false when the gateway is disabled, so no site is reported as one whose
        // certificate dialog the user cancelled.
        if (!MaaS360EnterpriseGatewayService.getInstance().isEnabled())
            return false;
        return MaaS360EnterpriseGatewayService.getInstance().isSSLSiteUntrusted(siteUrl);
    }

    /**
     * Callback for gateway UI events, registered through setListener and fired by
     * notifyGatewayWebSiteAuthCancel.
     */
    public static interface EventListener {
        /*
         * Called when the user cancels the gateway website auth dialog.
         */
        public void onGatewayWebsiteAuthCancel();
    }

    public void notifyGatewayWebSiteAuthCancel() {
        // Listeners are called in registration order. With none registered, nothing happens. An
        // exception thrown by one listener stops the loop and reaches the caller, so later
        // listeners are not notified.
        for (int i = 0; i < listeners.size(); i++) {
            EventListener listener = listeners.get(i);
            listener.onGatewayWebsiteAuthCancel();
        }
    }

    /**
     * Despite its name, this adds to the listener list rather than replacing one. contains() uses
     * equals, so registering the same listener twice still notifies it only once. Unlike most
     * methods here, it does not check isEnabled.
     */
    @Override
    public void setListener(EventListener listener) {
        if (!listeners.contains(listener))
            listeners.add(listener);
    }

    /**
     * Listeners for gateway related events like user
     * action on gateway auth dialog
     */
    private List<EventListener> listeners = new ArrayList<EventListener>();
}
