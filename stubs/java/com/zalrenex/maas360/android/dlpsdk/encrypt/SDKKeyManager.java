// Stand-in for the maker's DLP SDK library (cannot be had): keeps the resource encryption key and
// IV the agent hands over, until the SDK is deactivated.
package com.zalrenex.maas360.android.dlpsdk.encrypt;

/**
 * Holds the encoded encryption key and IV of the app's resources.
 */
public class SDKKeyManager {

	private static String sEncodedEncKey;
	private static String sEncodedIv;

	/**
	 * Keeps the key material; null values clear it.
	 *
	 * @param encodedEncKey
	 *            encoded encryption key, may be null.
	 * @param encodedIv
	 *            encoded IV, may be null.
	 */
	public static synchronized void initialize(String encodedEncKey, String encodedIv) {
		sEncodedEncKey = encodedEncKey;
		sEncodedIv = encodedIv;
	}

	/**
	 * Forgets the key material.
	 */
	public static synchronized void cleanUp() {
		sEncodedEncKey = null;
		sEncodedIv = null;
	}
}
