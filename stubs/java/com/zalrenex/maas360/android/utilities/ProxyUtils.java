// Stand-in for the maker's utilities library (cannot be had): routes proxied WebViews through a
// proxy by setting the process's proxy system properties (http.proxyHost/Port and
// https.proxyHost/Port, which java.net.ProxySelector and the platform network stack read). The
// properties hold while at least one WebView is proxied; the previous values come back after the
// last one is removed.
package com.zalrenex.maas360.android.utilities;

import android.content.Context;
import android.webkit.WebView;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * WebView proxy settings.
 */
public class ProxyUtils {

	private static final String[] KEYS = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
			"https.proxyPort"};

	private static final Set<WebView> sProxiedWebViews =
			Collections.newSetFromMap(new WeakHashMap<WebView, Boolean>());
	private static Map<String, String> sPreviousValues;

	/** Sends webView's requests (and the process's other proxy-aware traffic) to host:port. */
	public static synchronized void setProxy(Context context, WebView webView, String host,
			int port) {
		if (sPreviousValues == null) {
			sPreviousValues = new HashMap<String, String>();
			for (String key : KEYS) {
				sPreviousValues.put(key, System.getProperty(key));
			}
		}
		System.setProperty("http.proxyHost", host);
		System.setProperty("http.proxyPort", String.valueOf(port));
		System.setProperty("https.proxyHost", host);
		System.setProperty("https.proxyPort", String.valueOf(port));
		if (webView != null) {
			sProxiedWebViews.add(webView);
		}
	}

	/** Takes webView off the proxy; after the last proxied WebView the old settings return. */
	public static synchronized void removeProxy(Context context, WebView webView) {
		sProxiedWebViews.remove(webView);
		if (!sProxiedWebViews.isEmpty() || sPreviousValues == null) {
			return;
		}
		for (String key : KEYS) {
			String value = sPreviousValues.get(key);
			if (value == null) {
				System.clearProperty(key);
			} else {
				System.setProperty(key, value);
			}
		}
		sPreviousValues = null;
	}
}
