// Stand-in for the maker's DLP SDK library (cannot be had): the WebView base of
// MaaS360SecureWebView, with the four constructors it calls.
package com.zalrenex.maas360.android.dlpsdk;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView base class of the SDK's secure web view.
 */
public class MaaS360DLPWebView extends WebView {

	public MaaS360DLPWebView(Context context) {
		super(context);
	}

	public MaaS360DLPWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MaaS360DLPWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * @deprecated as the WebView constructor it calls.
	 */
	@Deprecated
	public MaaS360DLPWebView(Context context, AttributeSet attrs, int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
	}
}
