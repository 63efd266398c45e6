package com.zalrenex.maas360sdk.service;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebView;

import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.client.HttpClient;

import com.zalrenex.maas360.android.dlpsdk.MaaS360SecureApplication;
import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.gatewaysdk.sdk.MaaS360GatewaySDK;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsGateway;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayCredentials;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.utilities.ProxyUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.ipc.service.MaaS360GatewayClearSSLTrustedList;
import com.zalrenex.maas360sdk.ipc.service.MaaS360GatewayConnectionMethod;
import com.zalrenex.maas360sdk.ipc.service.MaaS360GatewayDisconnectMethod;
import com.zalrenex.maas360sdk.ipc.service.MaaS360GatewayPromptMethod;
import com.zalrenex.maas360sdk.ipc.service.MaaS360GatewayReconnectionMethod;
import com.zalrenex.maas360sdk.ipc.service.MaaS360WebsiteAuthPromptMethod;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

/**
 * Implementation of the Enterprise Gateway Service which will be used by any application using the MaaS360 SDK.
 * 
 */
public class MaaS360EnterpriseGatewayService extends BaseMaaS360EnterpriseGatewayService {
    private static final String LOG_TAG = MaaS360EnterpriseGatewayService.class.getSimpleName();

    private static final String BROWSER_IDENTIFIER = "BROWSER_IDENTIFIER";

    private static final String APP_SDK_IDENTIFIER = "APP_SDK_IDENTIFIER";

    /**
     * Process-wide single instance, created by getInstance().
     */
    private static volatile MaaS360EnterpriseGatewayService instance = null;

    /**
     * Describes the browser and workplace connection only; Docs states live in
     * MaaS360DocsGatewayService.
     */
    private EnterpriseGatewayServiceState currentState = EnterpriseGatewayServiceState.STATE_DISCONNECTED;

    private MaaS360GatewayAuthFailureListener maaS360GatewayAuthFailureListener = new MaaS360GatewayAuthFailureListener();

    private MaaS360GatewaySSLFailureListener maaS360GatewaySSLFailureListener = new MaaS360GatewaySSLFailureListener();

    private MaaS360WebsiteAuthFailureListener maaS360WebsiteAuthFailureListener = new MaaS360WebsiteAuthFailureListener();

    private MaaS360GatewayConnectionInfo currentGatewayConnectionInfo;

    /**
     * True from an auth-token expiry until reconnect() issues its request; while set, connect()
     * does nothing.
     */
    private boolean reconnectPending = false;

    /**
     * Consumed by updateMaaS360GatewayConnectionInfo: the next non-connected update triggers one
     * reconnect().
     */
    private boolean reconnectAfterDisconnection = false;
    
    /**
     * Domains already prompted for an SSL failure; filled by the SSL failure listener and emptied
     * only by clearSSLCancelledList().
     */
    List<String> cancelList = new ArrayList<String>();

    private MaaS360EnterpriseGatewayService() {
        currentApp = getCurrentApp();
        Maas360Logger.i(LOG_TAG, "Current app: ", currentApp.name());
    }

    /**
     * Singleton getInstance implementation of Enterprise Gateway Service
     * 
     * @return the singleton instance of the service
     */
    public static MaaS360EnterpriseGatewayService getInstance() {
        // The instance is created lazily, once, under the class lock.
        if (instance == null) {
            synchronized (MaaS360EnterpriseGatewayService.class) {
                if (instance == null) {
                    instance = new MaaS360EnterpriseGatewayService();
                }
            }
        }
        return instance;
    }

    /**
     * Method to identify if Gateway service is enabled.
     *
     * @return If Gateway feature is enabled or not
     */
    public boolean isEnabled() {
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(true);
            // Browser: intranet access flag. Docs: any of its four gateway flags. Workplace app:
            // the app SDK policy flag. Any other app, a missing config, or an inactive SDK gives
            // false.
            if (currentApp == CurrentApp.SECURE_BROWSER) {
                MaaS360BrowserAppConfig browserAppConfig = context.getBrowserAppConfig();
                if (browserAppConfig != null && browserAppConfig.isMaaS360GatewayForIntranetAccessEnabled()) {
                    return true;
                } else {
                    return false;
                }
            } else if (currentApp == CurrentApp.DOCS) {
                MaaS360DocsAppConfig docsAppConfig = context.getDocsAppConfig();
                if (docsAppConfig != null && (docsAppConfig.isMaaS360GatewayForCMISEnabled()
                        || docsAppConfig.isMaaS360GatewayForIBMConnEnabled() || docsAppConfig.isMaaS360GatewayForISPEnabled()
                        || docsAppConfig.isMaaS360GatewayForWFSEnabled())) {
                    return true;
                } else {
                    return false;
                }
            } else if (currentApp == CurrentApp.WORKPLACE_APP) {
                MaaS360Policy policy = context.getPolicy();
                if (policy != null && policy.isMaaS360GatewayForAppSdkEnabled()) {
                    return true;
                } else {
                    return false;
                }
            }
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - isEnabled");
            return false;
        }
        return false;
    }

    /**
     * Method to get the current state of the connection to the gateway service.
     * 
     * @return the current state
     *         {@link EnterpriseGatewayServiceState#STATE_CONNECTED},
     *         {@link EnterpriseGatewayServiceState#STATE_CONNECTING} or
     *         {@link EnterpriseGatewayServiceState#STATE_DISCONNECTED}
     */
    public EnterpriseGatewayServiceState getState() {
        // The Docs app keeps one state per usage identifier, so it must use getState(String).
        if (currentApp == CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        return currentState;
    }

    /**
     * Method to get the current state of the connection to the gateway service
     * for docs app.
     * 
     * @param usageIdentifier
     *            the usageIdentifier for which the current state is needed.
     * @return the current state
     *         {@link EnterpriseGatewayServiceState#STATE_CONNECTED},
     *         {@link EnterpriseGatewayServiceState#STATE_CONNECTING} or
     *         {@link EnterpriseGatewayServiceState#STATE_DISCONNECTED}
     */
    public EnterpriseGatewayServiceState getState(String usageIdentifier) {

        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        return MaaS360DocsGatewayService.getInstance().getState(usageIdentifier);
    }

    /**
     * Method to tell the service to connect and configure an enterprise gateway
     * for this requestor app.
     */
    public void connect() {
        connect(null, null, null);
    }

    /**
     * Same as {@link #connect()}, with the credentials the user typed sent along with the
     * connection request.
     */
    public void connect(String domain, String username, String password) {
        if (currentApp == CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            // While an auth-expiry reconnect is in progress, plain connect requests are dropped
            // rather than queued.
            if (reconnectPending) {
                Maas360Logger.i(LOG_TAG, "Not connecting to gateway as reconnect is pending");
                return;
            }
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTING) {
                return;
            }
            // An already connected gateway still reports its state, so every caller gets a
            // callback.
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                context.getListener().onEnterpriseGatewayStateUpdated(currentState);
                return;
            }
            MaaS360GatewayConnectionInfo gatewayConnectionInfo = new MaaS360GatewayConnectionInfo();
            String gatewayGuid = getGatewayGuid();
            gatewayConnectionInfo.setGatewayConnectionGuid(gatewayGuid);
            // The connection info must be set before the request goes out: disconnect() returns
            // early when it is null, and both the timeout and the failure path rely on
            // disconnect().
            this.currentGatewayConnectionInfo = gatewayConnectionInfo;
            currentState = EnterpriseGatewayServiceState.STATE_CONNECTING;
            context.getListener().onEnterpriseGatewayStateUpdated(currentState);
            Maas360Logger.i(LOG_TAG, "Connecting to gateway: ", gatewayGuid);
            context.executeRemoteMethod(new MaaS360GatewayConnectionMethod(gatewayGuid,
                    username == null ? null : new MaaS360GatewayCredentials(username, domain, password)));
            // Only connect() arms this timeout; reconnect() does not schedule one.
            cancelGatewayConnectTimer = new Timer();
            // time out the connection attempt after 3 minutes
            cancelGatewayConnectTimer.schedule(new MaaS360GatewayTimerTask(), 180000L);
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - connect");
        }
    }

    /**
     * Method to tell the MaaS360 Gateway Service to reconnect and configure an
     * enterprise gateway for this requestor app. This is internal MaaS360 SDK
     * API and should not be called from any mobile application using the SDK.
     */
    public void reconnect() {
        if (currentApp == CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTING) {
                return;
            }
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                context.getListener().onEnterpriseGatewayStateUpdated(currentState);
                return;
            }
            MaaS360GatewayConnectionInfo gatewayConnectionInfo = new MaaS360GatewayConnectionInfo();
            String gatewayGuid = getGatewayGuid();
            gatewayConnectionInfo.setGatewayConnectionGuid(gatewayGuid);
            this.currentGatewayConnectionInfo = gatewayConnectionInfo;
            currentState = EnterpriseGatewayServiceState.STATE_CONNECTING;
            context.getListener().onEnterpriseGatewayStateUpdated(currentState);
            Maas360Logger.i(LOG_TAG, "Reconnecting to gateway: ", gatewayGuid);
            context.executeRemoteMethod(new MaaS360GatewayReconnectionMethod(gatewayGuid));
            reconnectPending = false;
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - reconnect");
        }
    }

    /**
     * Method to tell the service to connect and configure an enterprise gateway
     * for this requestor app.
     * 
     * @param usageIdentifier
     *            the usage identifier for which you wish to connect to
     *            gatewaySDK
     */
    public void connect(String usageIdentifier, boolean skipPrompt) {
        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        MaaS360DocsGatewayService.getInstance().connect(usageIdentifier,skipPrompt);
    }

    /**
     * Method to tell the service to disconnect from an enterprise gateway for
     * this requestor app. An on disconnection, the gateway will be marked as
     * not available so the request proxy will stop proxying anymore requests to
     * it.
     */
    public void disconnect() {
        if (currentApp == CurrentApp.DOCS) {
            MaaS360DocsGatewayService.getInstance().disconnect();
            return;
        }
        // With no connection info there is nothing to disconnect: the state is not changed and the
        // listener is not called.
        if (this.currentGatewayConnectionInfo == null) {
            return;
        }
        Maas360Logger.i(LOG_TAG, "Disconnecting gateway: ", currentGatewayConnectionInfo.getGatewayConnectionGuid());
        // Cleared before the listener runs, so the callback already sees the disconnected state;
        // the proxy is stopped afterwards.
        currentGatewayConnectionInfo = null;
        currentState = EnterpriseGatewayServiceState.STATE_DISCONNECTED;
        if (cancelGatewayConnectTimer != null) {
            cancelGatewayConnectTimer.cancel();
            cancelGatewayConnectTimer = null;
        }
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            ((EnterpriseGatewayServiceProxy) context.getEnterpriseGatewayService()).onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_DISCONNECTED);
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - disconnect");
        }
        this.getMaaS360GatewaySDK().stopProxy();
    }

    /**
     * Method to tell the service to disconnect from an enterprise gateway for
     * this requestor app. An on disconnection, the gateway will be marked as
     * not available so the request proxy will stop proxying anymore requests to
     * it. The listener is informed of the given final state, which carries the
     * reason of failure.
     * 
     * @param finalState
     *            the state reported to the listener after disconnection, e.g.
     *            {@link EnterpriseGatewayServiceState#STATE_DISCONNECTED},
     *            {@link EnterpriseGatewayServiceState#STATE_FAILED_AUTH},
     *            {@link EnterpriseGatewayServiceState#STATE_FAILED_BLOCKED},
     *            {@link EnterpriseGatewayServiceState#STATE_FAILED_NO_CONNECTION},
     *            {@link EnterpriseGatewayServiceState#STATE_REQUEST_TIMED_OUT},
     *            {@link EnterpriseGatewayServiceState#STATE_CANCELLED} or
     *            {@link EnterpriseGatewayServiceState#STATE_FAILED_TIMESTAMP}.
     */
    public void disconnect(EnterpriseGatewayServiceState finalState) {
        if (currentApp == CurrentApp.DOCS) {
            MaaS360DocsGatewayService.getInstance().disconnect();
            return;
        }
        if (this.currentGatewayConnectionInfo == null) {
            return;
        }
        Maas360Logger.i(LOG_TAG, "Disconnecting gateway: ", currentGatewayConnectionInfo.getGatewayConnectionGuid());
        // Cleared before the listener runs. The stored state is always STATE_DISCONNECTED,
        // whichever finalState is reported.
        currentGatewayConnectionInfo = null;
        currentState = EnterpriseGatewayServiceState.STATE_DISCONNECTED;
        if (cancelGatewayConnectTimer != null) {
            cancelGatewayConnectTimer.cancel();
            cancelGatewayConnectTimer = null;
        }
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            ((EnterpriseGatewayServiceProxy) context.getEnterpriseGatewayService()).onEnterpriseGatewayStateUpdated(finalState);
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - disconnect");
        }
        this.getMaaS360GatewaySDK().stopProxy();
    }

    /**
     * Method to tell the service to disconnect from an enterprise gateway for
     * this requestor app. An on disconnection, the gateway will be marked as
     * not available so the request proxy will stop proxying anymore requests to
     * it.
     * 
     * @param usageIdentifier
     *            the usage identifier for which you wish to disconnect from
     *            gatewaySDK
     */
    public void disconnect(String usageIdentifier) {
        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        MaaS360DocsGatewayService.getInstance().disconnect(usageIdentifier);
    }

    /**
     * Method to tell the MaaS360 Connector to disconnect from an enterprise
     * gateway in all the requestor apps which are using the gateway.
     */
    private void disconnectInMaaSApp() {
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            MaaS360GatewayGuid gatewayGuidObject = new MaaS360GatewayGuid(getGatewayGuid(), true);
            context.executeRemoteMethod(new MaaS360GatewayDisconnectMethod(gatewayGuidObject));
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - disconnectInMaaSApp");
        }
    }

    /**
     * Method to tell the MaaSsdk to remove all the trust sites for the selected
     * gateway in the browser app.
     */

    public void clearSSLTrustedList() {
        if (this.currentApp != CurrentApp.SECURE_BROWSER) {
            throw new RuntimeException("Method not valid");
        }
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            Maas360Logger.i(LOG_TAG, "Clearing the all trusted list for browser");
            context.executeRemoteMethod(new MaaS360GatewayClearSSLTrustedList());
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - clear ssl trusted list");
        }
    }

    /**
     * Method to tell the MaaS360 Connector to prompt the user for an untrusted
     * site.
     * 
     * @param domainName
     *            As the name states, the domain name which is present in the
     *            certificate sent by the untrusted site.
     * @param errorCode
     *            - the reason because of which the site is untrusted.
     */

    private void promptInMaaSApp(String domainName, int errorCode) {
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            Maas360Logger.i(LOG_TAG, "prompting user for untrusted site with domain name ", domainName);
            context.executeRemoteMethod(new MaaS360GatewayPromptMethod(domainName, errorCode));
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - promptInMaaSApp");
        }
    }

    /**
     * Method to enable proxying of requests from given WebView through gateway
     * provided.
     * 
     * @param webView
     *            WebView on which request proxying should be applied.
     */
    public void proxy(WebView webView) {
        if (currentApp == CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        try {
            // Outside STATE_CONNECTED this is a silent no-op; the WebView keeps whatever proxy it
            // had.
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                Maas360Logger.i(LOG_TAG, "Setting proxy on webview: " + webView.toString() + " for gateway: "
                        + currentGatewayConnectionInfo.getGatewayConnectionGuid());
                MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
                Context appContext = context.getApplicationContext();
                // Points the WebView at the local proxy on the port returned by startProxy.
                ProxyUtils.setProxy(appContext, webView, "localhost", mProxyPort);
            }
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - proxy");
        }
    }

    /**
     * Method to remove request proxying for the provided WebView.
     * 
     * @param webView
     *            WebView for which request proxying should be removed.
     */
    public void removeProxy(WebView webView) {
        if (currentApp == CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        try {
            Maas360Logger.i(LOG_TAG, "Removing proxy on webview: ", webView.toString());
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            Context appContext = context.getApplicationContext();
            ProxyUtils.removeProxy(appContext, webView);
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - removeProxy");
        }
    }

    /**
     * Method to enable proxying of requests from given HttpClient through
     * gateway
     * 
     * @param httpClient
     *            HttpClient the clients on which request proxying should be
     *            applied.
     */
    public void proxy(HttpClient httpClient) {
        if (currentApp == CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
            Maas360Logger.i(LOG_TAG, "Setting proxy on httpclient: " + httpClient.toString() + " for gateway: "
                    + currentGatewayConnectionInfo.getGatewayConnectionGuid());
            HttpHost proxy = new HttpHost("localhost", mProxyPort);
            // Sets the default route proxy, so every request from this client goes to the local
            // proxy until the parameter is changed.
            httpClient.getParams().setParameter("http.route.default-proxy", proxy);
        }
    }

    /**
     * Method to enable proxying of requests from given HttpClient through
     * gateway
     * 
     * @param httpClient
     *            HttpClient the clients on which request proxying should be
     *            applied.
     * @param usageIdentifier
     *            the usage identifier for which you wish to enable proxy
     *            configuration
     */
    public void proxy(HttpClient httpClient, String usageIdentifier) {
        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        MaaS360DocsGatewayService.getInstance().proxy(httpClient, usageIdentifier);
    }

    /**
     * Method to get proxy object for current established connection. This
     * method will return null when connection has not been established with
     * Gateway.
     * 
     * @param usageIdentifier
     *            the usage identifier for which you wish to get proxy
     *            configuration
     * @return proxy object of established connection with gateway, null if no
     *         valid connection exists.
     */

    public Proxy getProxy(String usageIdentifier) {
        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        return MaaS360DocsGatewayService.getInstance().getProxy(usageIdentifier);
    }

    /**
     * Method to get proxy object for current established connection. This
     * method will return null when connection has not been established with
     * Gateway.
     * 
     * @return proxy object of established connection with gateway, null if no
     *         valid connection exists.
     */

    public Proxy getProxy() {
        if (currentApp == CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
            Maas360Logger.i(LOG_TAG,
                    "Providing proxy object for gateway: " + currentGatewayConnectionInfo.getGatewayConnectionGuid());
            return new Proxy(Proxy.Type.HTTP,
                    InetSocketAddress.createUnresolved("localhost", mProxyPort));
        }
        return null;
    }

    /**
     * Method to get SSL certificate for use with requests to Gateway.
     * 
     * @return SSL certificate which will be used to authenticate proxied
     *         requests from requestor app
     */
    public X509Certificate getSSLCertificate() {
        // Any failure in the gateway SDK is logged and reported as null.
        try {
            return getMaaS360GatewaySDK().getSSLCertificate();
        } catch (Exception e) {
            Maas360Logger.e(LOG_TAG, e, "Exception in getting Gateway SDK SSL Cert");
        }
        return null;
    }

    /**
     * Method to tell if provided URL should be proxied to the enterprise
     * gateway. This will take into account gateway configuration for the
     * requestor app and other relevant information.
     * 
     * @param urlString
     *            Complete URL string which you want to proxy.
     * @return true if request proxying is to be done on the URL, false
     *         otherwise.
     */
    public boolean shouldProxy(String urlString) {
        if (currentApp == CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            // Inside the corporate network nothing is proxied, whatever the lists say.
            if (context.getDeviceNetworkState().isInCorpNetwork()) {
                return false;
            }
            if (TextUtils.isEmpty(urlString)) {
                return false;
            }
            // Only the host is matched. Port, path and query play no part, and a string with no
            // host, such as a relative path, is never proxied.
            Uri url = Uri.parse(urlString);
            String host = url.getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            // Apps other than the browser and the workplace app keep these empty lists, so nothing
            // matches and the result is false.
            List<String> proxyAllowedList = new ArrayList<String>();
            List<String> proxyBlockedList = new ArrayList<String>();
            if (currentApp == CurrentApp.SECURE_BROWSER) {
                proxyAllowedList = context.getBrowserAppConfig().getProxyAllowedList();
                proxyBlockedList = context.getBrowserAppConfig().getProxyBlockedList();
            } else if (currentApp == CurrentApp.WORKPLACE_APP) {
                proxyAllowedList = context.getPolicy().getProxyAllowedList();
                proxyBlockedList = context.getPolicy().getProxyBlockedList();
            }
            boolean proxyAllowed = false;
            // A host must fully match an allowed pattern (matches(), not find()). A match in the
            // blocked list then overrides it, so a host in both lists is not proxied. An empty
            // allowed list means nothing is proxied.
            for (Pattern pattern : getPatternsForProxyList(proxyAllowedList)) {
                if (pattern.matcher(host).matches()) {
                    proxyAllowed = true;
                    break;
                }
            }
            if (proxyAllowed) {
                for (Pattern pattern : getPatternsForProxyList(proxyBlockedList)) {
                    if (pattern.matcher(host).matches()) {
                        proxyAllowed = false;
                        break;
                    }
                }
            }
            return proxyAllowed;
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - shouldProxy");
            return false;
        }
    }

    /**
     * Event handler for policy updates. The SDK will send the new policy that
     * is active now and the old policy that was just replaced.
     * 
     * Only relevant for the workplace app while a gateway connection is being
     * made or is established. If the MaaS360 Gateway was disabled or the
     * gateway changed, the connection is dropped; if the proxy allowed or
     * blocked lists changed, the gateway SDK is set up again.
     * 
     * @param newPolicy
     *            New policy that has arrived which is currently in effect now.
     * @param oldPolicy
     *            The previous active policy that was replaced by the new policy
     *            above.
     * 
     */
    public void onPolicyUpdate(MaaS360Policy newPolicy, MaaS360Policy oldPolicy) {
        Maas360Logger.i(LOG_TAG, "Received policy update");
        // Only the workplace app takes its gateway settings from the policy; a null policy is
        // ignored.
        if (currentApp != CurrentApp.WORKPLACE_APP || newPolicy == null) {
            Maas360Logger.i(LOG_TAG, "Policy null or not relevant");
            return;
        }
        if (currentState != EnterpriseGatewayServiceState.STATE_CONNECTING && currentState != EnterpriseGatewayServiceState.STATE_CONNECTED) {
            Maas360Logger.i(LOG_TAG, "Policy not relevant");
            return;
        }
        Maas360Logger.i(LOG_TAG, "Policy update relevant for MaaS360 Gateway");
        // The guid is recomputed from the shared context's policy and current country, not from
        // the newPolicy argument.
        String newGatewayGuid = getGatewayGuidForAppSDK();
        // A disabled gateway or a different guid drops the current connection; the app has to call
        // connect() again.
        if (!newPolicy.isMaaS360GatewayForAppSdkEnabled()
                || !newGatewayGuid.equals(this.currentGatewayConnectionInfo.getGatewayConnectionGuid())) {
            Maas360Logger.i(LOG_TAG, "Gateway disabled/changed after policy update");
            disconnect();
            return;
        }
        // Without an old policy to compare, the gateway SDK is rebuilt unconditionally.
        if (oldPolicy == null) {
            Maas360Logger.i(LOG_TAG, "Old policy not present");
            setupGatewaySdk();
            return;
        }
        List<String> newProxyAllowedList = newPolicy.getProxyAllowedList();
        List<String> oldProxyAllowedList = oldPolicy.getProxyAllowedList();
        List<String> newProxyBlockedList = newPolicy.getProxyBlockedList();
        List<String> oldProxyBlockedList = oldPolicy.getProxyBlockedList();
        // List.equals is order sensitive, so reordering the same entries also triggers a rebuild.
        if (!oldProxyAllowedList.equals(newProxyAllowedList)) {
            Maas360Logger.i(LOG_TAG, "Proxy allowed list changed after policy update");
            setupGatewaySdk();
            return;
        }
        if (!oldProxyBlockedList.equals(newProxyBlockedList)) {
            Maas360Logger.i(LOG_TAG, "Proxy blocked list changed after policy update");
            setupGatewaySdk();
            return;
        }
    }

    /**
     * Event handler for Secure Browser App Config updates. The SDK will send
     * the new App Config that is active now and the old App Config that was
     * just replaced.
     * <p>
     * Only relevant while a gateway connection is being made or is
     * established. If the MaaS360 Gateway was disabled or the gateway changed,
     * the connection is dropped; if the proxy allowed or blocked lists changed,
     * the gateway SDK is set up again.
     * <p>
     * <note><b>Note:</b> This method is relevant for Secure Browser
     * application only.</note>
     * 
     * @param newBrowserAppConfig
     *            New Browser App Config that has arrived which is currently in
     *            effect now.
     * @param oldBrowserAppConfig
     *            The previous active Browser App Config that was replaced by
     *            the new Browser App Config above.
     * 
     */
    public void onBrowserAppConfigUpdated(MaaS360BrowserAppConfig newBrowserAppConfig,
            MaaS360BrowserAppConfig oldBrowserAppConfig) {
        Maas360Logger.i(LOG_TAG, "Received browser app config update");
        // Only the secure browser takes its gateway settings from the browser app config; a null
        // config is ignored.
        if (currentApp != CurrentApp.SECURE_BROWSER || newBrowserAppConfig == null) {
            Maas360Logger.i(LOG_TAG, "Browser app config null or not relevant");
            return;
        }
        if (currentState != EnterpriseGatewayServiceState.STATE_CONNECTING && currentState != EnterpriseGatewayServiceState.STATE_CONNECTED) {
            Maas360Logger.i(LOG_TAG, "Browser app config not relevant");
            return;
        }
        Maas360Logger.i(LOG_TAG, "Browser app config update relevant for MaaS360 Gateway");
        String newGatewayGuid = getGatewayGuidForBrowser();
        // Same rule as onPolicyUpdate: a disabled gateway or a different guid drops the
        // connection.
        if (!newBrowserAppConfig.isMaaS360GatewayForIntranetAccessEnabled()
                || !newGatewayGuid.equals(this.currentGatewayConnectionInfo.getGatewayConnectionGuid())) {
            Maas360Logger.i(LOG_TAG, "Gateway disabled/changed after browser app config update");
            disconnect();
            return;
        }
        if (oldBrowserAppConfig == null) {
            Maas360Logger.i(LOG_TAG, "Old browser app config not present");
            setupGatewaySdk();
            return;
        }
        List<String> newProxyAllowedList = newBrowserAppConfig.getProxyAllowedList();
        List<String> oldProxyAllowedList = oldBrowserAppConfig.getProxyAllowedList();
        List<String> newProxyBlockedList = newBrowserAppConfig.getProxyBlockedList();
        List<String> oldProxyBlockedList = oldBrowserAppConfig.getProxyBlockedList();
        // Order sensitive comparison; a reordered list also triggers a rebuild.
        if (!oldProxyAllowedList.equals(newProxyAllowedList)) {
            Maas360Logger.i(LOG_TAG, "Proxy allowed list changed after policy update");
            setupGatewaySdk();
            return;
        }
        if (!oldProxyBlockedList.equals(newProxyBlockedList)) {
            Maas360Logger.i(LOG_TAG, "Proxy blocked list changed after policy update");
            setupGatewaySdk();
            return;
        }
    }

    /**
     * Event handler for device network state updates. The SDK will send the new
     * network state and the old state that was just replaced. This will be
     * called when the device moves from one network to another. This gives the
     * important information about the device to maintain an active and relevant
     * Proxy configuration for the requestor apps.
     * 
     * 
     * @param newDeviceNetworkState
     *            New device network state that has arrived which is currently
     *            in effect now.
     * @param oldDeviceNetworkState
     *            The previous network state that was considered earlier in
     *            configuring proxy to a gateway server.
     * 
     */
    public void onDeviceNetworkStateUpdated(MaaS360DeviceNetworkState newDeviceNetworkState,
            MaaS360DeviceNetworkState oldDeviceNetworkState) {
        Maas360Logger.i(LOG_TAG, "Received device network state update");
        if (newDeviceNetworkState == null) {
            Maas360Logger.i(LOG_TAG, "Device network state update null");
            return;
        }
        // The Docs app's network handling is done entirely by its own service.
        if (currentApp == CurrentApp.DOCS) {
            MaaS360DocsGatewayService.getInstance()
                    .onDeviceNetworkStateUpdated(newDeviceNetworkState, oldDeviceNetworkState);
            return;
        }
        if (currentState != EnterpriseGatewayServiceState.STATE_CONNECTING && currentState != EnterpriseGatewayServiceState.STATE_CONNECTED) {
            Maas360Logger.i(LOG_TAG, "Device network state update not relevant");
            return;
        }
        Maas360Logger.i(LOG_TAG, "Device network state update relevant for MaaS360 Gateway");
        // A move into or out of the corporate network only toggles request forwarding; the gateway
        // connection is kept. Because of the return, the country check below does not run on the
        // same update.
        if (oldDeviceNetworkState == null
                || newDeviceNetworkState.isInCorpNetwork() != oldDeviceNetworkState.isInCorpNetwork()) {
            if (newDeviceNetworkState.isInCorpNetwork()) {
                Maas360Logger.i(LOG_TAG, "Device in corp network. Disabling requests proxy to gateway");
                this.getMaaS360GatewaySDK().stopRequestProxyToGateway();
                return;
            } else {
                Maas360Logger.i(LOG_TAG, "Device not in corp network. Enabling requests proxy to gateway");
                this.getMaaS360GatewaySDK().startRequestProxyToGateway();
                return;
            }
        }
        // A new country may select a different regional gateway. The connection is dropped only if
        // the guid actually changes.
        if (oldDeviceNetworkState == null
                || !newDeviceNetworkState.getCurrentCountryCode().equals(oldDeviceNetworkState.getCurrentCountryCode())) {
            // Computed from the shared context's network state, not from the newDeviceNetworkState
            // argument.
            String newGatewayGuid = getGatewayGuid();
            if (!newGatewayGuid.equals(this.currentGatewayConnectionInfo.getGatewayConnectionGuid())) {
                Maas360Logger.i(LOG_TAG, "Gateway changed due to change in current country");
                disconnect();
                return;
            }
        }
    }

    /**
     * Clears the list of hosts for which the user has already been prompted
     * about an SSL failure.
     */
    public void clearSSLCancelledList() {
        if (this.currentApp != CurrentApp.SECURE_BROWSER) {
            throw new RuntimeException("Method not valid");
        }
        // After clearing, the next SSL failure for a domain prompts the user again.
        cancelList.clear();

    }

    /**
     * Updates the request proxy based on the current state of the gateway
     * connection to the request proxy. This will send the current state of the
     * connection back to the request proxy. If the connection was successful,
     * then request proxy will start proxying requests to this gateway, else if
     * the connection was not successful, the request proxy will not proxy any
     * requests to this gateway.
     * 
     * @param gatewayConnectionInfo
     *            The gateway related connection information that the request
     *            proxy will use to proxy at any point of time.
     */
    
    public void updateMaaS360GatewayConnectionInfo(MaaS360GatewayConnectionInfo gatewayConnectionInfo) {
        if (currentApp == CurrentApp.DOCS) {
            MaaS360DocsGatewayService.getInstance().updateMaaS360GatewayConnectionInfo(gatewayConnectionInfo);
            return;
        }
        try {
            if (gatewayConnectionInfo == null) {
                return;
            }
            // Stored even when the state check below ignores the update.
            this.currentGatewayConnectionInfo = gatewayConnectionInfo;
            EnterpriseGatewayServiceState newState = null;
            switch (gatewayConnectionInfo.getState()) {
            case CONNECTED:
                newState = EnterpriseGatewayServiceState.STATE_CONNECTED;
                break;
            case NOT_CONNECTED:
            case FAILED:
                newState = EnterpriseGatewayServiceState.STATE_DISCONNECTED;
                break;
            case FAILED_AUTH:
                newState = EnterpriseGatewayServiceState.STATE_FAILED_AUTH;
                break;
            case FAILED_TIMED_OUT:
                newState = EnterpriseGatewayServiceState.STATE_REQUEST_TIMED_OUT;
                break;
            case FAILED_NO_CONNECTION:
                newState = EnterpriseGatewayServiceState.STATE_FAILED_NO_CONNECTION;
                break;
            case FAILED_BLOCKED:
                newState = EnterpriseGatewayServiceState.STATE_FAILED_BLOCKED;
                break;
            case CANCELLED:
                newState = EnterpriseGatewayServiceState.STATE_CANCELLED;
                break;
            case FAILED_TIMESTAMP:
                newState = EnterpriseGatewayServiceState.STATE_FAILED_TIMESTAMP;
                break;
            case FAILED_CERT_DOWNLOAD:
                newState = EnterpriseGatewayServiceState.STATE_FAILED_CERT_DOWNLOAD;
                break;
            case FAILED_CERT_AUTH:
                newState = EnterpriseGatewayServiceState.STATE_FAILED_CERT_AUTH;
			// STATE_FAILED_CERT_AUTH is kept; the default branch does nothing.
			default:
                ;
            }
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            // Updates are acted on only while a connection is in progress or established. A late
            // answer after a disconnect or timeout is still stored above, but changes no state and
            // fires no callback.
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTING || currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                // Any answer cancels the three-minute timeout, so the timer task cannot disconnect
                // a connection that has already been decided.
                if (cancelGatewayConnectTimer != null) {
                    cancelGatewayConnectTimer.cancel();
                    cancelGatewayConnectTimer = null;
                }
                if (newState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                    // The state is set and the gateway SDK is set up before the listener hears
                    // STATE_CONNECTED. That way proxy() and getProxy(), if called from the
                    // callback, see the connected state and the port returned by startProxy.
                    currentState = newState;
                    setupGatewaySdk();
                    ((EnterpriseGatewayServiceProxy) context.getEnterpriseGatewayService()).onEnterpriseGatewayStateUpdated(newState);
                } else {
                    // The listener receives the specific failure state, but the stored state
                    // always becomes STATE_DISCONNECTED, so a later connect() is not blocked.
                    disconnect(newState);
                    // The flag is cleared before reconnect() so one auth failure triggers exactly
                    // one reconnection.
                    if (this.reconnectAfterDisconnection) {
                        this.reconnectAfterDisconnection = false;
                        reconnect();
                    }
                }
            }
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - updateMaaS360GatewayConnectionInfo");
        } catch (Exception e) {
            Maas360Logger.e(LOG_TAG, e);
        }
    }

    /**
     * Checks whether a gatewayGuid is valid for the requestor app or not.
     * 
     * @param gatewayGuid
     *            the guid for gateway for which you want to know its validity
     * @return true if valid, else false.
     */
    public boolean isMaaS360GatewayValidForApp(String gatewayGuid) {
        if (currentApp == CurrentApp.DOCS) {
            return MaaS360DocsGatewayService.getInstance().isMaaS360GatewayValidForApp(gatewayGuid);
        }
        if (currentGatewayConnectionInfo != null
                && currentGatewayConnectionInfo.getGatewayConnectionGuid().equals(gatewayGuid)) {
            return true;
        }
        return false;
    }

    /**
     * Method to tell the service to fetch credentials for provided service
     * from MaaS360
     * 
     * @param usageIdentifier
     *            the usage identifier for which you wish to obtain the gateway
     *            credentials.
     */
    public MaaS360GatewayCredentials getCredentials(String usageIdentifier) {
        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        return MaaS360DocsGatewayService.getInstance().getCredentials(usageIdentifier);
    }

    /**
     * Method to tell the MaaS360 Connector to a new Enterprise Gateway which
     * can be used by just the Docs App.
     * 
     * @param usageIdentifier
     *            the usage identifier for which you wish to connect to
     *            gatewaySDK
     * @param docsGateway
     *            the Docs Gateway which is being configured for the given
     *            usageIdentifier
     */
    public void addMaaS360EnterpriseGateway(String usageIdentifier, MaaS360DocsGateway docsGateway) {
        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        MaaS360DocsGatewayService.getInstance().addMaaS360EnterpriseGateway(usageIdentifier, docsGateway);
    }

    /**
     * Remove a new Enterprise Gateway which was being for even a single Docs
     * App.
     * 
     * @param usageIdentifier
     *            the usage identifier for which you wish to connect to
     *            gatewaySDK
     */
    public void removeMaaS360EnterpriseGateway(String usageIdentifier) {
        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        MaaS360DocsGatewayService.getInstance().removeMaaS360EnterpriseGateway(usageIdentifier);
    }

    /**
     * Update an already configured Enterprise Gateway which can be used by
     * Docs.
     * 
     * @param usageIdentifier
     *            the usage identifier for which you wish to connect to
     *            gatewaySDK
     * @param docsGateway
     *            the Docs Gateway which is being configured for the given
     *            usageIdentifier
     */
    public void updateMaaS360EnterpriseGateway(String usageIdentifier, MaaS360DocsGateway docsGateway) {
        if (currentApp != CurrentApp.DOCS) {
            throw new RuntimeException("Method not valid");
        }
        MaaS360DocsGatewayService.getInstance().updateMaaS360EnterpriseGateway(usageIdentifier, docsGateway);
    }

    /**
     * Configures the gateway SDK from currentGatewayConnectionInfo and the current allowed and
     * blocked lists, then starts the local proxy. Returns true only if every step completed; any
     * exception is logged and gives false.
     */
    private boolean setupGatewaySdk() {
        try {
            Maas360Logger.i(LOG_TAG, "Setting up gateway SDK");
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            if (currentApp == CurrentApp.SECURE_BROWSER) {
                this.getMaaS360GatewaySDK().setRequestorApp(MaaS360GatewaySDK.RequestorApp.BROWSER);
            } else {
                this.getMaaS360GatewaySDK().setRequestorApp(MaaS360GatewaySDK.RequestorApp.APPSDK);
            }
            MaaS360GatewaySDK.GatewayConnectionInfo connInfo = new MaaS360GatewaySDK.GatewayConnectionInfo();
            // Only the DIRECT mode goes to the gateway itself; every other mode, including null,
            // goes through the relay.
            if (MaaS360GatewayConnectionInfo.GatewayConnectionMode.DIRECT
                    == this.currentGatewayConnectionInfo.getGatewayConnectionMode()) {
                connInfo.accessMethod = MaaS360GatewaySDK.GatewayConnectionInfo.AccessMethod.GATEWAY;
            } else {
                connInfo.accessMethod = MaaS360GatewaySDK.GatewayConnectionInfo.AccessMethod.RELAY;
            }
            connInfo.guid = currentGatewayConnectionInfo.getGatewayConnectionGuid();
            // A malformed URL (URISyntaxException) or a bad Base64 key or IV
            // (IllegalArgumentException) ends in the catch below, and setup returns false.
            connInfo.uri = new URI(currentGatewayConnectionInfo.getGatewayConnectionUrl());
            connInfo.encKey = Base64.decode(currentGatewayConnectionInfo.getSessionKey(), Base64.DEFAULT);
            connInfo.initVector = Base64.decode(currentGatewayConnectionInfo.getInitVector(), Base64.DEFAULT);
            connInfo.deviceId = context.getContext().getDeviceCsn();
            connInfo.rlAuthToken = currentGatewayConnectionInfo.getRelayAuthToken();
            // An absent relay token is sent as an empty string; the gateway token is passed
            // through unchanged.
            if (connInfo.rlAuthToken == null) {
                connInfo.rlAuthToken = "";
            }
            connInfo.gwAuthToken = currentGatewayConnectionInfo.getGatewayAuthToken();
            if (currentApp == CurrentApp.SECURE_BROWSER) {
                connInfo.identifier = BROWSER_IDENTIFIER;
                MaaS360BrowserAppConfig browserAppConfig = context.getBrowserAppConfig();
                connInfo.allowedHostPatterns = getPatternsForProxyList(browserAppConfig.getProxyAllowedList());
                connInfo.blockedHostPatterns = getPatternsForProxyList(browserAppConfig.getProxyBlockedList());
            } else {
                connInfo.identifier = APP_SDK_IDENTIFIER;
                MaaS360Policy policy = context.getPolicy();
                connInfo.allowedHostPatterns = getPatternsForProxyList(policy.getProxyAllowedList());
                connInfo.blockedHostPatterns = getPatternsForProxyList(policy.getProxyBlockedList());
            }
			connInfo.sslTrustedSites = currentGatewayConnectionInfo.getSSLTrustedSites();
			connInfo.isGatewayAuthCert = currentGatewayConnectionInfo.isGatewayAuthCert();
			connInfo.isDeviceCertUsedForAuth = currentGatewayConnectionInfo.isDeviceCertUsedForAuth();
            // The SDK takes a list, but exactly one gateway is configured for browser and
            // workplace apps.
            List<MaaS360GatewaySDK.GatewayConnectionInfo> gateways = new ArrayList<MaaS360GatewaySDK.GatewayConnectionInfo>();
            gateways.add(connInfo);
            this.getMaaS360GatewaySDK().setProxyConnectionParams(gateways);
            this.getMaaS360GatewaySDK().setGatewayPinningEnabled(this.currentGatewayConnectionInfo.isGatewayPinningEnabled());
            this.getMaaS360GatewaySDK().setGatewayPinningCerts(this.currentGatewayConnectionInfo.getGatewayPinningCerts());
            this.getMaaS360GatewaySDK().setProxyPinningCerts(this.currentGatewayConnectionInfo.getProxyPinningCerts());
            this.getMaaS360GatewaySDK().setClientCertificate(this.currentGatewayConnectionInfo.getClientCertificate());
            this.getMaaS360GatewaySDK().setClientCertificatePwd(this.currentGatewayConnectionInfo.getClientCertificatePwd());
            this.getMaaS360GatewaySDK().setAuthFailureListener(maaS360GatewayAuthFailureListener);
            this.getMaaS360GatewaySDK().setSSLFailureListener(maaS360GatewaySSLFailureListener);
            this.getMaaS360GatewaySDK().setWebsiteAuthFailureListener(maaS360WebsiteAuthFailureListener);
            // Passed to startProxy as is when no MaaS360SecureApplication exists. The port
            // startProxy returns is the one later handed out by proxy() and getProxy().
            int proxyPort = -1;
            if (MaaS360SecureApplication.getApplication() != null) {
                proxyPort = MaaS360SecureApplication.getApplication().getDefaultProxy();
            }
            mProxyPort = this.getMaaS360GatewaySDK().startProxy(proxyPort);
            // The local proxy is started either way, but forwarding to the gateway stays off
            // inside the corporate network, matching onDeviceNetworkStateUpdated.
            if (context.getDeviceNetworkState().isInCorpNetwork()) {
                this.getMaaS360GatewaySDK().stopRequestProxyToGateway();
            }
            return true;
        } catch (Exception e) {
            Maas360Logger.e(LOG_TAG, e);
        }
        return false;
    }

    /**
     * Method to tell if the SSL site for the given URL is untrusted or not.
     * 
     * @param urlString
     *            Complete URL string of the site which you want to see whether
     *            trusted or not.
     * @return true if the site is untrusted, false otherwise.
     */
    public boolean isSSLSiteUntrusted(String urlString) {
        if (currentGatewayConnectionInfo != null && !TextUtils.isEmpty(urlString)) {
            Uri url = Uri.parse(urlString);
            String host = url.getHost();
            if (TextUtils.isEmpty(host)) {
                return false;
            }
            List<String> sslTrustedList = currentGatewayConnectionInfo.getSSLTrustedSites();
            // Exact, case-sensitive host comparison against the connection's SSL trusted sites.
            // With no connection info, the result is false.
            if (sslTrustedList != null && sslTrustedList.contains(host)) {
                return true;
            }
        }
        return false;
    }

    private String getGatewayGuid() {
        if (currentApp == CurrentApp.SECURE_BROWSER) {
            return getGatewayGuidForBrowser();
        } else if (currentApp == CurrentApp.WORKPLACE_APP) {
            return getGatewayGuidForAppSDK();
        }
        // The Docs app has no single gateway guid; its gateways are handled per usage identifier.
        return null;
    }

    private String getGatewayGuidForBrowser() {
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(true);
            MaaS360BrowserAppConfig browserAppConfig = context.getBrowserAppConfig();
            String currentCountryCode = null;
            if (context.getDeviceNetworkState() != null) {
                currentCountryCode = context.getDeviceNetworkState().getCurrentCountryCode();
            }
            // The country code is compared ignoring case. The first matching map entry wins, and
            // with no country or no match the default gateway is used.
            if (!TextUtils.isEmpty(currentCountryCode)
                    && browserAppConfig.getRegionalMaaS360EnterpriseGateways().size() > 0) {
                for (Map.Entry<String, String> entry : browserAppConfig.getRegionalMaaS360EnterpriseGateways().entrySet()) {
                    if (currentCountryCode.equalsIgnoreCase(entry.getKey())) {
                        Maas360Logger.i(LOG_TAG, "Using regional gateway for country: ", entry.getKey());
                        return entry.getValue();
                    }
                }
            }
            Maas360Logger.i(LOG_TAG, "Using default gateway");
            return browserAppConfig.getDefaultMaaS360EnterpriseGateway();
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - getGatewayGuidForBrowser");
        }
        return null;
    }

    private String getGatewayGuidForAppSDK() {
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(true);
            MaaS360Policy policy = context.getPolicy();
            String currentCountryCode = null;
            if (context.getDeviceNetworkState() != null) {
                currentCountryCode = context.getDeviceNetworkState().getCurrentCountryCode();
            }
            // The country code is compared ignoring case. The first matching map entry wins, and
            // with no country or no match the default gateway is used.
            if (!TextUtils.isEmpty(currentCountryCode) && policy.getRegionalMaaS360EnterpriseGateways().size() > 0) {
                for (Map.Entry<String, String> entry : policy.getRegionalMaaS360EnterpriseGateways().entrySet()) {
                    if (currentCountryCode.equalsIgnoreCase(entry.getKey())) {
                        Maas360Logger.i(LOG_TAG, "Using regional gateway for country: ", entry.getKey());
                        return entry.getValue();
                    }
                }
            }
            Maas360Logger.i(LOG_TAG, "Using default gateway");
            return policy.getDefaultMaaS360EnterpriseGateway();
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - getGatewayGuidForAppSDK");
        }
        return null;
    }

    /**
     * Receives gateway auth failures from the gateway SDK. Code 200 leads to a deferred reconnect;
     * any other code leads to an immediate disconnect and reconnect.
     */
    private class MaaS360GatewayAuthFailureListener implements MaaS360GatewaySDK.GatewayAuthFailureListener {
        @Override
        public void handleAuthFailure(String gatewayIdentifier, int errorCode) {
            // Error code 200 does not reconnect here. It asks the MaaS360 app to drop the gateway
            // and sets reconnectAfterDisconnection, so the reconnect happens in
            // updateMaaS360GatewayConnectionInfo once the non-connected state arrives.
            if (errorCode == 200) {
                Maas360Logger.i(LOG_TAG, "Auth for resource failed. Reconnecting to gateway: ", gatewayIdentifier);
                disconnectInMaaSApp();
                reconnectAfterDisconnection = true;
            } else {
                Maas360Logger.i(LOG_TAG, "Auth token expired. Reconnecting to gateway: ", gatewayIdentifier);
                // Set before disconnect() so that a connect() triggered by the STATE_DISCONNECTED
                // callback returns early instead of starting a second attempt. reconnect() clears
                // the flag once it has issued the reconnection request.
                reconnectPending = true;
                // disconnect() has to run first: reconnect() returns without doing anything while
                // the state is still STATE_CONNECTING or STATE_CONNECTED.
                disconnect();
                reconnect();
            }
        }
    }

    private class MaaS360GatewaySSLFailureListener implements MaaS360GatewaySDK.GatewaySSLFailureListener {
        @Override
        public void handleSSLFailure(String domainName, int errorCode) {
        	// A domain is prompted for only once, and it stays in cancelList until
        	// clearSSLCancelledList() runs. An empty or null domain is never prompted.
        	if (!TextUtils.isEmpty(domainName) && !cancelList.contains(domainName)) {
        		cancelList.add(domainName);
            	promptInMaaSApp(domainName, errorCode);
        	}
        }

    }
    
    /**
     * Every website auth failure is forwarded as a credential prompt to the MaaS360 app, with no
     * filtering.
     */
    private class MaaS360WebsiteAuthFailureListener implements MaaS360GatewaySDK.WebSiteAuthFailureListener {

        @Override
        public void handleWebSiteAuthFailure(String gatewayId, int statusCode, String serverHost, String authType,
                String realmName, int siteId) {
            promptForWebsiteCred(gatewayId, statusCode, serverHost, authType, realmName, siteId);
        }

    }

    /**
     * Fires three minutes after connect() unless a connection update or a disconnect cancels it
     * first, and reports STATE_REQUEST_TIMED_OUT.
     */
    private class MaaS360GatewayTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's own background thread. It acts only if the attempt is still
            // connecting, so a connection that succeeded or failed before the timeout is left
            // alone.
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTING) {
                disconnect(EnterpriseGatewayServiceState.STATE_REQUEST_TIMED_OUT);
                Maas360Logger.i(LOG_TAG, "Cancel gateway connect intent received");
            }
        }
    }

    /**
     * Method to tell the MaaS360 Connector to prompt the user for a website
     * {@link MaaS360WebsiteAuthPromptMethod} with Credentials .
     * 
     */

    private void promptForWebsiteCred(String gatewayId, int statusCode, String serverHost, String authType, String realmName, int siteId) {
        try {
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            Maas360Logger.i(LOG_TAG, "prompting for website credentials ", realmName);
            context.executeRemoteMethod(new MaaS360WebsiteAuthPromptMethod(gatewayId, statusCode, serverHost, authType,realmName, siteId));
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - promptForWebsiteCred");
        }
    }

}
