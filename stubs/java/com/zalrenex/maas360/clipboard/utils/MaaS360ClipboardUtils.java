// Stand-in for the maker's clipboard library (cannot be had): keeps the key the agent hands over
// for encrypting the app's clipboard content.
package com.zalrenex.maas360.clipboard.utils;

/**
 * Clipboard encryption settings.
 */
public class MaaS360ClipboardUtils {

	private static volatile String sBase64EncodedEncryptionKey = "";

	/**
	 * @param key
	 *            Base64 encoded clipboard key; empty or null resets it.
	 */
	public static void setBase64EncodedEncryptionKey(String key) {
		sBase64EncodedEncryptionKey = key == null ? "" : key;
	}
}
