// Stand-in for the maker's utilities library (cannot be had): file name, extension and mime type
// lookups through android.webkit.MimeTypeMap.
package com.zalrenex.maas360.android.utilities;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Mime type helpers.
 */
public class MimeTypeUtils {

	/** @return the mime type for the file name's extension, or null when unknown. */
	public static String getMimeTypeForFileName(String fileName) {
		String extension = getExtensionForFileName(fileName);
		if (extension == null || extension.isEmpty()) {
			return null;
		}
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase(Locale.US));
	}

	/** @return the text after the last dot of the name ("" without one), or null for null. */
	public static String getExtensionForFileName(String fileName) {
		if (fileName == null) {
			return null;
		}
		int slash = fileName.lastIndexOf('/');
		int dot = fileName.lastIndexOf('.');
		return dot > slash ? fileName.substring(dot + 1) : "";
	}

	/** @return the usual extension of the mime type, or null when unknown. */
	public static String getExtensionFromMimeType(String mimeType) {
		if (mimeType == null) {
			return null;
		}
		return MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
	}
}
