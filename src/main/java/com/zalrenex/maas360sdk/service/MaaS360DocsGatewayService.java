package com.zalrenex.maas360sdk.service;

import android.text.TextUtils;
import android.util.Base64;

import ch.boye.httpclientandroidlib.HttpHost;
import ch.boye.httpclientandroidlib.client.HttpClient;

import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.gatewaysdk.sdk.MaaS360GatewaySDK;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsGateway;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayCredentials;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.ipc.service.MaaS360GatewayConnectionMethod;
import com.zalrenex.maas360sdk.ipc.service.MaaS360GatewayDisconnectMethod;
import com.zalrenex.maas360sdk.ipc.service.MaaS360GatewayReconnectionMethod;
import com.zalrenex.maas360sdk.ipc.service.MaaS360WebsiteAuthPromptMethod;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Enterprise Gateway service to provide, for MaaS360 Docs proxied requests.
 */
public class MaaS360DocsGatewayService extends BaseMaaS360EnterpriseGatewayService {
    
    public static final String LOG_TAG = MaaS360DocsGatewayService.class.getSimpleName();

    private static volatile MaaS360DocsGatewayService instance = null;

    // map from usage identifier to gateway to be used
    public Map<String, MaaS360DocsGateway> maas360DocsGatewayMap = new HashMap<String, MaaS360DocsGateway>();
    
    // map from gateway guid to gateway connection info
    public Map<String, MaaS360GatewayConnectionInfo> maaS360GatewayMap = new HashMap<String, MaaS360GatewayConnectionInfo>();
    
    // map from gateway guid to current state    
    public Map<String, EnterpriseGatewayServiceState> maaS360GatewayStateMap = new HashMap<String, EnterpriseGatewayServiceState>();
    
    /**
     * Both listeners are created once and handed to the gateway SDK again on each setupGatewaySdk.
     */
    private MaaS360DocsGatewayAuthFailureListener maaS360DocsGatewayAuthFailureListener = new MaaS360DocsGatewayAuthFailureListener();
    private MaaS360WebsiteAuthFailureListener maaS360WebsiteAuthFailureListener = new MaaS360WebsiteAuthFailureListener();

    /**
     * Default Constructor
     */
    private MaaS360DocsGatewayService() {
    }

    /**
     * The second null test inside the lock stops two threads that both saw null from each creating
     * an instance.
     */
    public static MaaS360DocsGatewayService getInstance() {
        if (instance == null) {
            synchronized (MaaS360DocsGatewayService.class) {
                if (instance == null) {
                    instance = new MaaS360DocsGatewayService();
                }
            }
        }
        return instance;
    }

    /**
     * Gets state of MaaS360SDK enterprise gateway services.
     * 
     * @param usageIdentifier
     *            The calling app usage identifier.
     * @return state of MaaS360SDK enterprise gateway services.
     */
    public EnterpriseGatewayServiceState getState(final String usageIdentifier) {
        /*
         * If the gateway is not used at all i.e no gateway guid present for
         * this usage identifier then return
         * EnterpriseGatewayServiceState.STATE_DISCONNECTED.
         * 
         * Else return the state of this gateway.
         */
        String gatewayGuid = getGatewayGuidForDocs(usageIdentifier);
        // A null guid is looked up as HashMap's null key. Unless a state was stored under null,
        // this gives STATE_DISCONNECTED.
        EnterpriseGatewayServiceState state = maaS360GatewayStateMap.get(gatewayGuid);
        if (state != null) {
            return state;
        } else {
            return EnterpriseGatewayServiceState.STATE_DISCONNECTED;
        }
    }

    /**
     * Connect to enterprise gateway. This call will connect to gateway asynchronously.
     * 
     * @param usageIdentifier The calling app usage identifier.
     */
    public void connect(final String usageIdentifier, boolean skipPrompt) {

        try {
            EnterpriseGatewayServiceState currentState = getState(usageIdentifier);
            final MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);

            // A second connect while one is pending returns without starting another remote
            // connect or timer. When already connected, the current state is only reported again.
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTING) {
                return;
            } else if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                context.getListener().onEnterpriseGatewayStateUpdated(currentState);
                return;
            }
            
            MaaS360GatewayConnectionInfo gatewayConnectionInfo = new MaaS360GatewayConnectionInfo();

            String gatewayGuid = getGatewayGuidForDocs(usageIdentifier);

            if (gatewayGuid == null) {
                /*
                 * The gateway cannot be used if there is no guid set. Simulate the connecting and
                 * disconnected states so app can perform necessary handling
                 */
                context.getListener().onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_CONNECTING);
                context.getListener().onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_DISCONNECTED);
                
                return;
            }
            
            gatewayConnectionInfo.setGatewayConnectionGuid(gatewayGuid);
            
            // Putting the guid in this map is what makes isMaaS360GatewayValidForApp accept it.
            // Only the guid is set here; the full connection info arrives later through
            // updateMaaS360GatewayConnectionInfo.
            maaS360GatewayMap.put(gatewayGuid, gatewayConnectionInfo);
            // CONNECTING is stored before the remote call so that a result arriving for this guid
            // passes the state check in updateMaaS360GatewayConnectionInfo. Without it the result
            // would be ignored.
            maaS360GatewayStateMap.put(gatewayGuid, EnterpriseGatewayServiceState.STATE_CONNECTING);

            context.getListener().onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_CONNECTING);

            Maas360Logger.i(LOG_TAG, "Connecting to gateway: " + gatewayGuid + " for usage identifier: " + usageIdentifier);

            context.executeRemoteMethod(new MaaS360GatewayConnectionMethod(gatewayGuid, skipPrompt));

            // Time out the connect attempt after three minutes.
            cancelGatewayConnectTimer = new Timer();
            // The timeout is 180000 ms, which is three minutes. Only the latest timer is kept in
            // the field, and updateMaaS360GatewayConnectionInfo cancels that one when any result
            // arrives for a gateway that is connecting or connected.
            cancelGatewayConnectTimer.schedule(
                    new MaaS360GatewayTimerTask(gatewayGuid, usageIdentifier),
                    180000L);
        } catch (MaaS360SDKNotActivatedException e) {
            // When the SDK is not activated, the call only logs: nothing is stored, reported or
            // scheduled.
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - connect");
        }
    }

    /**
     * Reconnect to enterprise gateway. This call will reconnect to gateway asynchronously.
     * 
     * @param usageIdentifier The calling app usage identifier.
     */
    public void reconnect(final String usageIdentifier) {

        try {
            EnterpriseGatewayServiceState currentState = getState(usageIdentifier);
            final MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);

            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTING) {
                return;
            } else if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                context.getListener().onEnterpriseGatewayStateUpdated(currentState);
                return;
            }

            MaaS360GatewayConnectionInfo gatewayConnectionInfo = new MaaS360GatewayConnectionInfo();

            String gatewayGuid = getGatewayGuidForDocs(usageIdentifier);

            if (gatewayGuid == null) {
                /*
                 * The gateway cannot be used if there is no guid set. Simulate the connecting and
                 * disconnected states so app can perform necessary handling
                 */
                context.getListener().onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_CONNECTING);
                context.getListener().onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_DISCONNECTED);
                
                return;
            }

            gatewayConnectionInfo.setGatewayConnectionGuid(gatewayGuid);
            
            maaS360GatewayMap.put(gatewayGuid, gatewayConnectionInfo);
            maaS360GatewayStateMap.put(gatewayGuid, EnterpriseGatewayServiceState.STATE_CONNECTING);

            context.getListener().onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_CONNECTING);

            Maas360Logger.i(LOG_TAG, "Reconnecting to gateway: " + gatewayGuid + " for usage identifier: " + usageIdentifier);

            // Unlike connect, this passes no skipPrompt flag and schedules no timeout timer, so a
            // reconnect that never answers stays CONNECTING.
            context.executeRemoteMethod(new MaaS360GatewayReconnectionMethod(gatewayGuid));

        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - reconnect");
        } 
    }

    /**
     * Disconnect from enterprise gateway. This call will disconnect all connections to enterprise gateway asynchronously.
     */
    public void disconnect() {
        Maas360Logger.i(LOG_TAG, "Disconnecting all gateways");

        // Clears every guid's state and info. The docs gateways added per usage identifier are
        // kept, so connect can be called again. stopProxy runs even when the SDK is not activated.
        maaS360GatewayStateMap.clear(); 
        maaS360GatewayMap.clear(); 

        try {
            final MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);

            context.getListener().onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_DISCONNECTED);
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - disconnect");
        }
        
        // Stop the proxy
        getMaaS360GatewaySDK().stopProxy();
    }

    /**
     * Disconnect from enterprise gateway for the given usage identifier. The proxy is stopped
     * once no gateway connection is left.
     */
    public void disconnect(final String usageIdentifier) {
        disconnect(getGatewayGuidForDocs(usageIdentifier), usageIdentifier);
    }

    /**
     * Disconnect from the given enterprise gateway, used for the given usage identifier.
     */
    private void disconnect(final String gatewayGuid, final String usageIdentifier) {
        Maas360Logger.i(LOG_TAG, "Disconnecting gateway: ", gatewayGuid, " for usage identifier: ", usageIdentifier);

        // The state is recorded as DISCONNECTED rather than removed. The info entry is removed,
        // which is what the proxy check below counts.
        maaS360GatewayStateMap.put(gatewayGuid, EnterpriseGatewayServiceState.STATE_DISCONNECTED);
        maaS360GatewayMap.remove(gatewayGuid);

        try {
            final MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);

            context.getListener().onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState.STATE_DISCONNECTED);
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - disconnect");
        }

        // One local proxy serves every gateway, so it is stopped only when no gateway connection
        // info is left.
        if (maaS360GatewayMap.size() == 0) {
            // Stop the proxy
            getMaaS360GatewaySDK().stopProxy();
        }
    }

    /**
     * Disconnect from enterprise gateway for the given usage identifier and ask the MaaS360 app
     * to disconnect the gateway too.
     */
    private void disconnectInMaaSApp(final String usageIdentifier, final boolean clearCachedCredentials) {
        // The local state is dropped and reported first. The guid is then resolved again, which
        // gives the same value because disconnect leaves maas360DocsGatewayMap unchanged.
        disconnect(usageIdentifier);

        String gatewayGuid = getGatewayGuidForDocs(usageIdentifier);
        try {
            final MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            
            MaaS360GatewayGuid gatewayGuidObject = new MaaS360GatewayGuid(gatewayGuid, clearCachedCredentials);
            context.executeRemoteMethod(new MaaS360GatewayDisconnectMethod(gatewayGuidObject));
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - disconnectInMaaSApp");
        }
    }

    /**
     * Disconnect from enterprise gateway. This call will disconnect connection to enterprise gateway asynchronously for given usage identifier. 
     * State is not changed.
     */
    private void disconnectWithoutStateChange(final String usageIdentifier) {
        String gatewayGuid = getGatewayGuidForDocs(usageIdentifier);
        Maas360Logger.i(LOG_TAG, "Disconnecting gateway: ", gatewayGuid, " for usage identifier: ", usageIdentifier);

        // The state map and listener are left alone, so the caller's failure or timeout state
        // stays reported.
        maaS360GatewayMap.remove(gatewayGuid);

        if (maaS360GatewayMap.size() == 0) {
            // Stop the proxy
            getMaaS360GatewaySDK().stopProxy();
        }
    }

    /**
     * Proxies apache http client through enterprise gateway.
     * 
     * @param httpClient apache http client to be proxied.
     */
    public void proxy(HttpClient httpClient, final String usageIdentifier) {
        
        // The client is changed only when connected; otherwise it keeps whatever route it already
        // had. "http.route.default-proxy" is the HttpClient 4.x default-proxy route parameter.
        // mProxyPort is the port returned by startProxy in setupGatewaySdk.
        if (getState(usageIdentifier) == EnterpriseGatewayServiceState.STATE_CONNECTED) {
            Maas360Logger.i(LOG_TAG, "Setting proxy on httpclient: " + httpClient.toString() + " for usage identifier: " + usageIdentifier);
            
            HttpHost proxy = new HttpHost("localhost", mProxyPort);
            httpClient.getParams().setParameter("http.route.default-proxy", proxy);
            
        }
        
    }
    
    /**
     * Returns java Proxy through enterprise gateway.
     * 
     * @param usageIdentifier
     *            The calling app usage identifier.
     * 
     * @return Java Proxy.
     */
    public Proxy getProxy(final String usageIdentifier) {
        
        if (getState(usageIdentifier) == EnterpriseGatewayServiceState.STATE_CONNECTED) {
            Maas360Logger.i(LOG_TAG, "Providing proxy object for for usage identifier: ", usageIdentifier);

            // Returns null when not connected, so callers must handle null. createUnresolved skips
            // name resolution when the address is built.
            return new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("localhost", mProxyPort));
        }
        
        return null;
    }

    /**
     * Checks device's new network state for changes and disconnects gateway connection and stops requests proxy if needed.
     * 
     * @param newDeviceNetworkState To be matched with old state.
     * @param oldDeviceNetworkState To be matched with new state.
     */
    public void onDeviceNetworkStateUpdated(MaaS360DeviceNetworkState newDeviceNetworkState,
            MaaS360DeviceNetworkState oldDeviceNetworkState) {
        /*
         * Iterate over all gateways added for this app.
         */
        Maas360Logger.i(LOG_TAG, "Received device network state update");
        
        for (Map.Entry<String, MaaS360DocsGateway> entry: maas360DocsGatewayMap.entrySet()) {
            String usageIdentifier = entry.getKey();
            // The gateway in use is the one chosen for the country before this update.
            String currentGatewayGuid = getGatewayGuidForDocs(usageIdentifier, oldDeviceNetworkState);
            EnterpriseGatewayServiceState currentState = maaS360GatewayStateMap.get(currentGatewayGuid);
            MaaS360GatewayConnectionInfo currentGatewayConnectionInfo = maaS360GatewayMap.get(currentGatewayGuid);

            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTING ||
                    currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                if (oldDeviceNetworkState != null && newDeviceNetworkState.isInCorpNetwork() == oldDeviceNetworkState.isInCorpNetwork()) {
                    /*
                     * If in corp network or not in corp network when there is no change
                     * then check if gateway needs to be changed i.e current country code has changed.
                     */
                    if (oldDeviceNetworkState == null || !newDeviceNetworkState.getCurrentCountryCode().equals(
                                        oldDeviceNetworkState.getCurrentCountryCode())) {

                        String newGatewayGuid = getGatewayGuidForDocs(usageIdentifier);

                        if (!newGatewayGuid.equals(currentGatewayConnectionInfo.getGatewayConnectionGuid())) {
                            Maas360Logger.i(LOG_TAG, "Gateway changed due to change in current country for usage identifier: " + usageIdentifier);
                            disconnect(currentGatewayGuid, usageIdentifier);
                        }
                    }
                } else {
                    // Reached when corp-network membership changed or there is no previous state.
                    // Inside the corp network, requests stop being sent on to the gateway; outside
                    // it, they are sent on again.
                    if (newDeviceNetworkState.isInCorpNetwork()) {
                        Maas360Logger.i(LOG_TAG, "Device in corp network. Disabling requests proxy to gateway");
                        getMaaS360GatewaySDK().stopRequestProxyToGateway();
                    } else {
                        Maas360Logger.i(LOG_TAG, "");
                        Maas360Logger.i(LOG_TAG, "Device not in corp network. Enabling requests proxy to gateway");
                        getMaaS360GatewaySDK().startRequestProxyToGateway();
                    }
                }
            }
        }
    }

    /**
     * Validates if the MaaS360 Gateway can be used for this particular App.
     * 
     * @param gatewayGuid The gateway guid for which validation check is being performed.
     * 
     * @return true Gateway is valid for this app. false otherwise.
     */
    public boolean isMaaS360GatewayValidForApp(String gatewayGuid) {
        // A guid is valid only after connect, reconnect or an update has put it in the map. Both
        // disconnect methods remove it.
        if (maaS360GatewayMap.keySet().contains(gatewayGuid)) {
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Updates the state of MaaS360 Gateway for the App referred by usageIdentifier.
     * 
     * @param gatewayConnectionInfo to be used for updating state.
     */
    public void updateMaaS360GatewayConnectionInfo(MaaS360GatewayConnectionInfo gatewayConnectionInfo) {
                
        try {
            
            if (gatewayConnectionInfo == null) {
                return;
            }
                       
            String gatewayGuid = gatewayConnectionInfo.getGatewayConnectionGuid();

            // The info is stored before the state check, so even an update that is otherwise
            // dropped replaces the credentials that getCredentials returns.
            maaS360GatewayMap.put(gatewayGuid, gatewayConnectionInfo);

            // Any state not listed below leaves newState null. If the gateway was connecting or
            // connected, that null is stored and sent to the listener, and getState reads a stored
            // null as STATE_DISCONNECTED.
            EnterpriseGatewayServiceState newState = null;

            switch (gatewayConnectionInfo.getState()) {
                case CONNECTED: {
                    newState = EnterpriseGatewayServiceState.STATE_CONNECTED;
                    break;
                }
                case NOT_CONNECTED:
                case FAILED: {
                    newState = EnterpriseGatewayServiceState.STATE_DISCONNECTED;
                    break;
                }
                case FAILED_AUTH: {
                    newState = EnterpriseGatewayServiceState.STATE_FAILED_AUTH;
                    break;
                }
                case FAILED_TIMED_OUT: {
                    newState = EnterpriseGatewayServiceState.STATE_REQUEST_TIMED_OUT;
                    break;
                }
                case FAILED_NO_CONNECTION: {
                    newState = EnterpriseGatewayServiceState.STATE_FAILED_NO_CONNECTION;
                    break;
                }
                case FAILED_BLOCKED: {
                    newState = EnterpriseGatewayServiceState.STATE_FAILED_BLOCKED;
                    break;
                }
                case CANCELLED: {
                    newState = EnterpriseGatewayServiceState.STATE_CANCELLED;
                    break;
                }
                case FAILED_TIMESTAMP: {
                    newState = EnterpriseGatewayServiceState.STATE_FAILED_TIMESTAMP;
                    break;
                }
                    case FAILED_CERT_DOWNLOAD: {
                    	newState = EnterpriseGatewayServiceState.STATE_FAILED_CERT_DOWNLOAD;
                    	break;
                    }
                    case FAILED_CERT_AUTH: {
                    	newState = EnterpriseGatewayServiceState.STATE_FAILED_CERT_AUTH;
                    	break;
                    }
                default:
                    break;
            }

            EnterpriseGatewayServiceState currentState = maaS360GatewayStateMap.get(gatewayGuid);
            final MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            /*
             * Set the new state to the callee app's map.
             * 
             * Call the listener for callee app to handle the state update.
             */
            if (currentState == EnterpriseGatewayServiceState.STATE_CONNECTING ||
                    currentState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                maaS360GatewayStateMap.put(gatewayGuid, newState);

                // Any result ends the pending connect, and Timer.cancel discards the scheduled
                // timeout task.
                if (cancelGatewayConnectTimer != null) {
                    cancelGatewayConnectTimer.cancel();
                    cancelGatewayConnectTimer = null;
                }
                
                if (newState == EnterpriseGatewayServiceState.STATE_CONNECTED) {
                    // The return value is ignored, so a failed setup still leaves the state
                    // CONNECTED.
                    setupGatewaySdk(gatewayConnectionInfo);
                } else {
                    // Every usage identifier that resolves to this guid loses its connection info,
                    // and the proxy stops once none is left. The failure state just stored stays
                    // visible.
                    for (String usageIdentifier : maas360DocsGatewayMap.keySet()) {
                        if (gatewayGuid.equals(getGatewayGuidForDocs(usageIdentifier))) {
                            // We want to ensure that associated gateway guid is disconnected, but state is not changed
                            disconnectWithoutStateChange(usageIdentifier);
                        }
                    }
                }
                
                // The listener is called after the map is updated, so getState called from inside
                // the listener already returns the new state.
                context.getListener().onEnterpriseGatewayStateUpdated(newState);
            }

        } catch(MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - updateMaaS360GatewayConnectionInfo");
        } catch(Exception e) {
            Maas360Logger.e(LOG_TAG, e);
        }
    }

    /**
     * Gets credentials for MaaS360 Gateway for the App referred by usageIdentifier.
     * 
     * @param usageIdentifier
     *            The usage identifier.
     *             
     * @return gateway credentials, or null if the gateway is not connected.
     */
    public MaaS360GatewayCredentials getCredentials(final String usageIdentifier) {
        // Credentials come from the connection info stored by the last update and are returned
        // only while connected.
        if (getState(usageIdentifier) == EnterpriseGatewayServiceState.STATE_CONNECTED) {
            Maas360Logger.i(LOG_TAG, "Providing credentials object for for usage identifier: ", usageIdentifier);

            String gatewayGuid = getGatewayGuidForDocs(usageIdentifier);

            MaaS360GatewayConnectionInfo gatewayConnectionInfo = maaS360GatewayMap.get(gatewayGuid);

            return new MaaS360GatewayCredentials(gatewayConnectionInfo.getUsername(),
                    gatewayConnectionInfo.getDomain(),
                    gatewayConnectionInfo.getPassword());
        }

        return null;
    }
    
    /**
     * Adds a docs gateway for the given usage identifier.
     * 
     * @param usageIdentifier
     *               The calling app usage identifier.
     * @param docsGateway
     *               gateway to be used for this usage identifier
     */
    public void addMaaS360EnterpriseGateway(final String usageIdentifier, final MaaS360DocsGateway docsGateway) {
        // Replaces any gateway already added for this identifier. If the resolved guid is already
        // connected, the gateway SDK is rebuilt so this identifier's host patterns are included.
        maas360DocsGatewayMap.put(usageIdentifier, docsGateway);

        Maas360Logger.i(LOG_TAG, "Docs gateway added to SDK for usage identifier: ", usageIdentifier);
        
        if(getState(usageIdentifier) == EnterpriseGatewayServiceState.STATE_CONNECTED) {
            String gatewayGuid = getGatewayGuidForDocs(usageIdentifier);

            MaaS360GatewayConnectionInfo gatewayConnectionInfo = maaS360GatewayMap.get(gatewayGuid);

            setupGatewaySdk(gatewayConnectionInfo);
        }
    }
    
    /**
     * Removes the docs gateway for the given usage identifier.
     * 
     * @param usageIdentifier
     *               The calling app usage identifier.
     */
    public void removeMaaS360EnterpriseGateway(final String usageIdentifier) {
        maas360DocsGatewayMap.remove(usageIdentifier);
        
        Maas360Logger.i(LOG_TAG, "Docs gateway removed from SDK for usage identifier: ", usageIdentifier);
    }
    
    /**
     * Updates the docs gateway for the given usage identifier.
     * 
     * @param usageIdentifier
     *               The calling app usage identifier.
     * @param docsGateway
     *               gateway to be used for this usage identifier
     */
    public void updateMaaS360EnterpriseGateway(final String usageIdentifier, final MaaS360DocsGateway docsGateway) {
        // Only the map entry is replaced. The gateway SDK is not rebuilt, so the change takes
        // effect at the next setupGatewaySdk.
        maas360DocsGatewayMap.put(usageIdentifier, docsGateway);
        
        Maas360Logger.i(LOG_TAG, "Docs gateway updated in SDK for usage identifier: ", usageIdentifier);
    }
    
    /**
     * Set up the MaaS360 Gateway SDK for this App referred by usageIdentifier.
     * 
     * @param gatewayConnectionInfo to be used for setting up the gateway SDK.
     * 
     * @return true If the setup was successful.
     */
    public boolean setupGatewaySdk(MaaS360GatewayConnectionInfo gatewayConnectionInfo) {        
        
        try {
            Maas360Logger.i(LOG_TAG, "Setting up gateway SDK");

            final MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
    
            getMaaS360GatewaySDK().setRequestorApp(MaaS360GatewaySDK.RequestorApp.DOCSAPP);
    
            List<MaaS360GatewaySDK.GatewayConnectionInfo> gateways = new ArrayList<MaaS360GatewaySDK.GatewayConnectionInfo>();        
    
            boolean gatewayPinningEnabled = false;
            List<X509Certificate> gatewayPinningCerts = new ArrayList<X509Certificate>();
            List<X509Certificate> proxyPinningCerts = new ArrayList<X509Certificate>();
    
            String clientCert = null;
            String clientCertPwd = null;
            
            // Each usage identifier that resolves to this guid gets its own entry, with its own
            // host patterns and file-share flag. All entries share the same connection data. The
            // pinning and certificate lists are appended once per match, so with two matching
            // identifiers each pinning cert appears twice. The scalar values are overwritten each
            // time with the same values.
            for (String usageIdentifier : maas360DocsGatewayMap.keySet()) {
                String gatewayGuid = getGatewayGuidForDocs(usageIdentifier);            
    
                if (gatewayGuid != null && gatewayGuid.equals(gatewayConnectionInfo.getGatewayConnectionGuid())) {
                    MaaS360GatewaySDK.GatewayConnectionInfo connInfo = new MaaS360GatewaySDK.GatewayConnectionInfo();
    
                    if (MaaS360GatewayConnectionInfo.GatewayConnectionMode.DIRECT == gatewayConnectionInfo.getGatewayConnectionMode()) {
                        connInfo.accessMethod = MaaS360GatewaySDK.GatewayConnectionInfo.AccessMethod.GATEWAY;
                    } else {
                        connInfo.accessMethod = MaaS360GatewaySDK.GatewayConnectionInfo.AccessMethod.RELAY;                
                    }
    
                    connInfo.guid = gatewayConnectionInfo.getGatewayConnectionGuid();
                    // A malformed URL throws URISyntaxException, which is caught below, and the
                    // method then returns false.
                    connInfo.uri = new URI(gatewayConnectionInfo.getGatewayConnectionUrl());
                    // Both values are Base64 with the DEFAULT flag. Malformed input throws
                    // IllegalArgumentException, which is caught below.
                    connInfo.encKey = Base64.decode(gatewayConnectionInfo.getSessionKey(), Base64.DEFAULT);
                    connInfo.initVector = Base64.decode(gatewayConnectionInfo.getInitVector(), Base64.DEFAULT);
                    connInfo.deviceId = context.getContext().getDeviceCsn();
                    
                    connInfo.rlAuthToken = gatewayConnectionInfo.getRelayAuthToken();
                    // A missing relay token becomes an empty string. The gateway auth token is
                    // passed as it is, even when null.
                    if (connInfo.rlAuthToken == null) {
                        connInfo.rlAuthToken = "";
                    }
                    connInfo.gwAuthToken = gatewayConnectionInfo.getGatewayAuthToken();
                    connInfo.isGatewayAuthCert = gatewayConnectionInfo.isGatewayAuthCert();
                    connInfo.isDeviceCertUsedForAuth = gatewayConnectionInfo.isDeviceCertUsedForAuth();
    
                    connInfo.identifier = usageIdentifier;
    
                    MaaS360DocsGateway docsGateway = maas360DocsGatewayMap.get(usageIdentifier);
                    connInfo.allowedHostPatterns = getPatternsForProxyList(docsGateway.getMaaS360GatewayProxyList());
    
                    /*
                     * Currently, blocked hosts is empty.
                     */
                    connInfo.blockedHostPatterns = new ArrayList<>();
                    connInfo.isGatewayFileShare = docsGateway.isGatewayFileShare();
    
                    gateways.add(connInfo);
    
                    gatewayPinningEnabled = gatewayConnectionInfo.isGatewayPinningEnabled();
                    gatewayPinningCerts.addAll(gatewayConnectionInfo.getGatewayPinningCerts());
                    proxyPinningCerts.addAll(gatewayConnectionInfo.getProxyPinningCerts());
    
                    clientCert = gatewayConnectionInfo.getClientCertificate();
                    clientCertPwd = gatewayConnectionInfo.getClientCertificatePwd();
                }
            }
    
            // The proxy starts only if at least one usage identifier resolves to this guid.
            // Otherwise mProxyPort keeps its previous value.
            if (gateways.size() > 0) {
                getMaaS360GatewaySDK().setProxyConnectionParams(gateways);
                getMaaS360GatewaySDK().setGatewayPinningEnabled(gatewayPinningEnabled);
                getMaaS360GatewaySDK().setGatewayPinningCerts(gatewayPinningCerts);
                getMaaS360GatewaySDK().setProxyPinningCerts(proxyPinningCerts);
                getMaaS360GatewaySDK().setAuthFailureListener(maaS360DocsGatewayAuthFailureListener);
                getMaaS360GatewaySDK().setWebsiteAuthFailureListener(maaS360WebsiteAuthFailureListener);
    
                getMaaS360GatewaySDK().setClientCertificate(clientCert);
                getMaaS360GatewaySDK().setClientCertificatePwd(clientCertPwd);
    
                mProxyPort = getMaaS360GatewaySDK().startProxy(-1);
            }
            
            // This runs even when no proxy was started above, so requests are not sent on to the
            // gateway while inside the corp network.
            if (context.getDeviceNetworkState().isInCorpNetwork()) {
                getMaaS360GatewaySDK().stopRequestProxyToGateway();
            }
            
    
        } catch(Exception e) {
            Maas360Logger.e(LOG_TAG, e);
            return false;
        }
        
        return true;
    }

    /**
     * Gets the guid of the gateway to be used for the given usage identifier.
     * 
     * @param usageIdentifier The calling app usage identifier.
     * @return the regional gateway guid for the current country if there is one, else the default
     *         gateway guid; null if no gateway is added for this usage identifier.
     */
    public String getGatewayGuidForDocs(final String usageIdentifier) {
        try {
            return getGatewayGuidForDocs(usageIdentifier,
                    MaaS360SDKContextWrapper.getSharedInstance(true).getDeviceNetworkState());
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - getGatewayGuidForDocs");
        }
        // Reached only when the SDK is not activated; callers treat null as no gateway.
        return null;
    }

    /**
     * Gets the guid of the gateway to be used for the given usage identifier in the given network state.
     */
    private String getGatewayGuidForDocs(final String usageIdentifier, MaaS360DeviceNetworkState deviceNetworkState) {
        /*
         * If the circumstances under which the gateway is to be used are not met, then the gateway is
         * not to be used and hence null is returned.
         */
        MaaS360DocsGateway docsGateway = maas360DocsGatewayMap.get(usageIdentifier);

        if (docsGateway == null) {
            Maas360Logger.w(LOG_TAG, "Docs gateway not added to SDK for usage identifier: ", usageIdentifier);

            return null;
        }

        String currentCountryCode = null;
        if (deviceNetworkState != null) {
            currentCountryCode = deviceNetworkState.getCurrentCountryCode();
        }
        
        // The country code is matched case-insensitively against the regional keys, and the
        // first match wins. For example, with country "in", regional {"IN": "g2"} and default
        // "g1", the result is "g2". With an empty or null country code, or no matching key,
        // the result is "g1".
        if(!TextUtils.isEmpty(currentCountryCode) &&
                docsGateway.getRegionalMaaS360EnterpriseGateways() != null &&
                docsGateway.getRegionalMaaS360EnterpriseGateways().size() > 0) {
            for (Map.Entry<String, String> entry: docsGateway.getRegionalMaaS360EnterpriseGateways().entrySet()) {
                if (currentCountryCode.equalsIgnoreCase(entry.getKey())) {
                    Maas360Logger.i(LOG_TAG, "Using regional gateway for country: " + entry.getKey() + " for usage identifier: " + usageIdentifier);
                    return entry.getValue();
                }
            }
        }
        
        Maas360Logger.i(LOG_TAG, "Using default gateway for usage identifier: ", usageIdentifier);
        return docsGateway.getDefaultMaaS360EnterpriseGateway();
    }
    
    /**
     * The listener interface for receiving
     * Enterprise gateway authentication failures for MaaS360 Docs.
     */
    private class MaaS360DocsGatewayAuthFailureListener implements MaaS360GatewaySDK.GatewayAuthFailureListener {
        
        /**
         * Error code 200 means the resource is not permitted, and the cached credentials are
         * cleared. Any other code keeps them.
         */
        public void handleAuthFailure(String gatewayIdentifier, int errorCode) {
    		if (errorCode == 200) {
    			Maas360Logger.i(LOG_TAG, "Auth for resource failed. Reconnecting to gateway: ", gatewayIdentifier);
    			/*
    			 * Gateway indicates that the resource requested is not
    			 * permitted for the user
    			 */
    			disconnectInMaaSApp(gatewayIdentifier, true);
    		} else {
    			Maas360Logger.i(LOG_TAG, "Auth token expired. Reconnecting to gateway: ", gatewayIdentifier);
                disconnectInMaaSApp(gatewayIdentifier, false);
    		}
    	}
    }
    
    /**
     * The prompt is handled by the MaaS360 app through a remote call; no local state changes here.
     */
    private void promptForWebsiteCred(String gatewayIdentifier, int errorCode, String serverHost, String authType, String realm, int subErrorCode) {
    	try {    		
    		MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
            Maas360Logger.i(LOG_TAG, "prompting for website credentials ", realm);
            context.executeRemoteMethod(new MaaS360WebsiteAuthPromptMethod(gatewayIdentifier, errorCode, serverHost, 
            		authType, realm, subErrorCode));
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - promptForWebsiteCred");
        }        
    }
    
    private class MaaS360WebsiteAuthFailureListener implements MaaS360GatewaySDK.WebSiteAuthFailureListener {
        
        public void handleWebSiteAuthFailure(String gatewayIdentifier, int errorCode, String serverHost, String authType, String realm, int subErrorCode) {
        	promptForWebsiteCred(gatewayIdentifier, errorCode, serverHost, authType, realm, subErrorCode);
        }
    }

    /**
     * The Timer task for canceling gateway connect.
     */
    private class MaaS360GatewayTimerTask extends TimerTask {
        private String gatewayGuid;
        private String usageIdentifier;

        public MaaS360GatewayTimerTask(String _gatewayGuid, String _usageIdentifier) {
            gatewayGuid = _gatewayGuid;
            usageIdentifier = _usageIdentifier;
        }

        /**
         * This runs on the Timer's own thread. If the result already moved the state away from
         * CONNECTING, the task does nothing.
         */
        @Override
        public void run() {
            /*
             * This task is triggered after the connect timeout.
             * 
             * If the timer is triggered, it means the gateway is still not connected and this has timed out.
             * 
             * If the gateway is still in connecting state, drop the existing connection info
             * and report the time out. State could change from CONNECTING to something else if either 1.
             * The connection succeeded, or 2. The connection failed.
             */
            if (maaS360GatewayStateMap.get(gatewayGuid) == EnterpriseGatewayServiceState.STATE_CONNECTING) {
                // The timed-out state is stored before disconnectWithoutStateChange, which leaves
                // the state map alone. The listener and later getState calls therefore see
                // STATE_REQUEST_TIMED_OUT rather than DISCONNECTED.
                EnterpriseGatewayServiceState newState = EnterpriseGatewayServiceState.STATE_REQUEST_TIMED_OUT;
                
                maaS360GatewayStateMap.put(gatewayGuid, newState);
                /*
                 * Disconnect connection and call state update listener.
                 */
                MaaS360DocsGatewayService.this.disconnectWithoutStateChange(usageIdentifier);
                
                try {
                    final MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(false);
                    
                    context.getListener().onEnterpriseGatewayStateUpdated(newState);
                } catch (MaaS360SDKNotActivatedException e) {
                    Maas360Logger.e(LOG_TAG, "MaaS360SDKNotActivatedException - MaaS360GatewayTimerTask");
                }
    
                Maas360Logger.i(LOG_TAG, "Cancel gateway connect intent received");
            }
        }
    }
    
}
