// Stand-in for the maker's utilities library (cannot be had): shared constants.
package com.zalrenex.maas360.android.utilities;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Constants shared by MaaS360 apps.
 */
public class Constant {

	/** File extensions (lower case) that the Secure Editor opens: office documents and text. */
	public static final Set<String> SECURE_EDITOR_SUPPORTED_EXT = Collections.unmodifiableSet(
			new HashSet<String>(Arrays.asList("doc", "docx", "xls", "xlsx", "ppt", "pptx", "txt",
					"rtf", "csv")));
}
