// Stand-in for the maker's utilities library (cannot be had): string helpers.
package com.zalrenex.maas360.android.utilities;

import android.net.Uri;
import android.text.TextUtils;

/**
 * String helpers.
 */
public class StringUtils {

	/**
	 * @return the host of url ("https://a.example.com/x" and "a.example.com/x" both give
	 *         "a.example.com"), or null when there is none.
	 */
	public static String getHostNameForUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return null;
		}
		String trimmed = url.trim();
		if (!trimmed.contains("://")) {
			trimmed = "https://" + trimmed;
		}
		String host = Uri.parse(trimmed).getHost();
		return TextUtils.isEmpty(host) ? null : host;
	}
}
