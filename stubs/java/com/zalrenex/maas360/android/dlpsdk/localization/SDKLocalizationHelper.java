// Stand-in for the maker's DLP SDK library (cannot be had): its string lookup. No translated
// string tables exist, so every key yields the default text the caller gives.
package com.zalrenex.maas360.android.dlpsdk.localization;

/**
 * Looks up the SDK's user-visible strings.
 */
public class SDKLocalizationHelper {

	public static String getLocalizedString(String key, String defaultText) {
		return defaultText;
	}
}
