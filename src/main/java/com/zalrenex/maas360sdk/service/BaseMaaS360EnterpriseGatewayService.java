/*
 * Base for gateway services, holding their shared state: the host app, a connect-cancel timer, the
 * gateway SDK handle and a proxy port. Subclasses can find out which of three apps they run in and
 * check whether gateway connection info is complete for its mode. They can also turn
 * proxy-exception host wildcards into case-insensitive regex patterns and get the gateway SDK,
 * which is created on first use. The timer and port fields are only declared here.
 */
package com.zalrenex.maas360sdk.service;

import android.text.TextUtils;

import com.zalrenex.maas360.android.gatewaysdk.sdk.MaaS360GatewaySDK;
import com.zalrenex.maas360.android.gatewaysdk.sdk.impl.MaaS360GatewaySDKImpl;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.regex.Pattern;

public class BaseMaaS360EnterpriseGatewayService {

    private static final String LOG_TAG = BaseMaaS360EnterpriseGatewayService.class.getSimpleName();

    /**
     * getCurrentApp returns WORKPLACE_APP for any package that isn't the secure browser or docs
     * app.
     */
    protected enum CurrentApp{
        WORKPLACE_APP,
        SECURE_BROWSER,
        DOCS
    }

    protected static final String LOCALHOST = "localhost";
    protected CurrentApp currentApp;
    protected Timer cancelGatewayConnectTimer;
    protected MaaS360GatewaySDK maaS360GatewaySdk;
    protected int mProxyPort;

    protected CurrentApp getCurrentApp() {
        try {
            // The browser and docs package names are derived from the installed MaaS app's package
            // and compared with this app's package. A match picks that app; no match or an
            // SDK-not-activated error falls through to WORKPLACE_APP.
            MaaS360SDKContextWrapper context = MaaS360SDKContextWrapper.getSharedInstance(true);
            String packageName = context.getApplicationContext().getPackageName();
            String maasPackageName = context.getInstalledMaaSAppPackageName();
            if (MaaS360AppUtils.getSecureBrowserPackageName(maasPackageName).equals(packageName)) {
                return CurrentApp.SECURE_BROWSER;
            } else if (MaaS360AppUtils.getMaaS360DocsPackageName(maasPackageName).equals(packageName)) {
                return CurrentApp.DOCS;
            }
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.e(LOG_TAG, e);
        }
        return CurrentApp.WORKPLACE_APP;
    }

    /**
     * Checks whether the connection info holds the values required by its DIRECT or RELAY connection mode.
     */
    protected boolean isMaaS360GatewayConnected(MaaS360GatewayConnectionInfo gatewayConnectionInfo) {

        // RELAY requires a non-empty URL, relay token, gateway token and session key. DIRECT
        // requires the same except the relay token. Any other mode returns false.
        boolean isConnected = false;
        if (MaaS360GatewayConnectionInfo.GatewayConnectionMode.RELAY == gatewayConnectionInfo
                .getGatewayConnectionMode()) {
            if (!TextUtils.isEmpty(gatewayConnectionInfo.getGatewayConnectionUrl())
                    && !TextUtils.isEmpty(gatewayConnectionInfo.getRelayAuthToken()) &&
                    !TextUtils.isEmpty(gatewayConnectionInfo.getGatewayAuthToken()) &&
                    !TextUtils.isEmpty(gatewayConnectionInfo.getSessionKey())) {
                isConnected = true;
            }
        } else if (MaaS360GatewayConnectionInfo.GatewayConnectionMode.DIRECT
                == gatewayConnectionInfo.getGatewayConnectionMode()) {
            if (!TextUtils.isEmpty(gatewayConnectionInfo.getGatewayConnectionUrl())
                    && !TextUtils.isEmpty(gatewayConnectionInfo.getGatewayAuthToken()) &&
                    !TextUtils.isEmpty(gatewayConnectionInfo.getSessionKey())) {
                isConnected = true;
            }
        }
        return isConnected;
    }

    protected List<Pattern> getPatternsForProxyList(List<String> proxyExceptions) {
        List<Pattern> hostPatterns =
                new ArrayList<Pattern>();
        if (proxyExceptions == null) {
            return hostPatterns;
        }
        // Dots are escaped first so the dots added for "*" and "?" stay regex wildcards: "
        // *.Example.com " becomes ".*\.Example\.com". Other regex characters pass through
        // unchanged.
        for(String text : proxyExceptions) {
            text = text.trim();
            text = text.replace(".", "\\.");
            text = text.replace("*", ".*");
            text = text.replace("?", ".");
            hostPatterns.add(Pattern.compile(text, Pattern.CASE_INSENSITIVE));
        }
        return hostPatterns;
    }

    protected MaaS360GatewaySDK getMaaS360GatewaySDK() {
        // The first call assigns the shared MaaS360GatewaySDKImpl.INSTANCE. A value a subclass set
        // earlier is kept.
        if (maaS360GatewaySdk == null) {
            maaS360GatewaySdk = MaaS360GatewaySDKImpl.INSTANCE;
        }
        return maaS360GatewaySdk;
    }
}
