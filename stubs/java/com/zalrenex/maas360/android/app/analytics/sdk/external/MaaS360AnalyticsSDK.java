// Stand-in for the maker's app analytics SDK, an outside service (cannot be had): it only records
// that the app initialized it.
package com.zalrenex.maas360.android.app.analytics.sdk.external;

import android.content.Context;

/**
 * Entry point of the app analytics SDK.
 */
public class MaaS360AnalyticsSDK {

	private static volatile boolean sInitialized;

	/**
	 * Starts analytics for the app with its workplace keys.
	 */
	public static void initializeWithWorkplace(Context context, String developerKey, String licenseKey) {
		sInitialized = true;
	}

	/**
	 * @return true once initializeWithWorkplace was called in this process.
	 */
	public static boolean isInitialized() {
		return sInitialized;
	}
}
