/*
 * Holds the app's secure WebViews in a weak set guarded by the set's own monitor, and pushes the
 * gateway's proxy state onto them. trackWebView adds one WebView and applies the current state to
 * it alone. onProxyChange takes a snapshot of the whole set and applies the state to each WebView
 * in it. Applying runs on the snapshot outside the lock, so gateway calls never run while the set
 * is held.
 */
package com.zalrenex.maas360sdk.util;

import android.webkit.WebView;

import com.zalrenex.maas360.android.utilities.ProxyUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.exception.MaaS360SDKEnterpriseGatewayNotEnabledException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.service.IEnterpriseGatewayService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the app's secure WebViews (weakly) and puts them on the enterprise gateway's proxy while
 * the gateway is connected, and takes them off it otherwise.
 */
public class MaaS360SecureWebViewTracker {

    private static final String TAG = MaaS360SecureWebViewTracker.class.getSimpleName();

    private static final MaaS360SecureWebViewTracker sInstance = new MaaS360SecureWebViewTracker();

    /**
     * Backed by a WeakHashMap, so a WebView that is otherwise unreachable drops out without being
     * untracked. The map is not thread-safe, which is why every access synchronizes on the set.
     */
    private final Set<WebView> mWebViews = Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());

    private MaaS360SecureWebViewTracker() {
    }

    public static MaaS360SecureWebViewTracker getInstance() {
        return sInstance;
    }

    /**
     * Tracks the WebView; it gets the proxy at once when the gateway is already connected.
     */
    public void trackWebView(WebView webView) {
        synchronized (mWebViews) {
            mWebViews.add(webView);
        }
        apply(Collections.singletonList(webView));
    }

    /**
     * Called on every gateway state change: applies or removes the proxy on the tracked WebViews.
     */
    public void onProxyChange() {
        List<WebView> webViews;
        synchronized (mWebViews) {
            // The copy holds strong references until apply returns, so no WebView is collected
            // during the iteration.
            webViews = new ArrayList<WebView>(mWebViews);
        }
        apply(webViews);
    }

    private void apply(List<WebView> webViews) {
        // An empty list skips the service lookup, so nothing is logged when no WebView is tracked.
        if (webViews.isEmpty()) {
            return;
        }
        try {
            IEnterpriseGatewayService service = MaaS360SDK.getEnterpriseGatewayService();
            // A gateway that is enabled but disconnected counts as not connected, so the WebViews
            // lose the proxy.
            boolean connected = service.isEnabled() && service.isConnected();
            for (WebView webView : webViews) {
                if (connected) {
                    service.proxy(webView);
                } else {
                    // Directly, not through the service: a gateway just disabled by policy must
                    // still release the WebViews it proxied.
                    ProxyUtils.removeProxy(webView.getContext().getApplicationContext(), webView);
                }
            }
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.i(TAG, "SDK not activated; secure WebViews left as they are");
        } catch (MaaS360SDKEnterpriseGatewayNotEnabledException e) {
            Maas360Logger.i(TAG, "Gateway not enabled; secure WebViews left as they are");
        } catch (RuntimeException e) {
            // The Docs app has per-usage gateways and no WebView proxying ("Method not valid").
            Maas360Logger.e(TAG, e, "Secure WebViews not proxied in this app");
        }
    }
}
