/*
 * WebView subclass of MaaS360DLPWebView in which every constructor, after the superclass has
 * finished, registers the new instance with the MaaS360SecureWebViewTracker singleton.
 */
package com.zalrenex.maas360sdk.external;

import android.content.Context;
import android.util.AttributeSet;

import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPWebView;
import com.zalrenex.maas360sdk.util.MaaS360SecureWebViewTracker;

public class MaaS360SecureWebView extends MaaS360DLPWebView {

    public static final String LOG_TAG = MaaS360SecureWebView.class.getSimpleName();
    /**
     * 
     * Constructor to be used if the webview is being created from code
     * 
     * @param context
     */
    public MaaS360SecureWebView(Context context) {
        super(context);
        // Each constructor registers, so a view inflated from XML through the two- or
        // three-argument forms is tracked just like one built in code; any new constructor must
        // repeat this call.
        MaaS360SecureWebViewTracker.getInstance().trackWebView(this);
    }

    public MaaS360SecureWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        MaaS360SecureWebViewTracker.getInstance().trackWebView(this);
    }

    public MaaS360SecureWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        MaaS360SecureWebViewTracker.getInstance().trackWebView(this);
    }
    
    /**
     * @deprecated
     */
	@Deprecated
	public MaaS360SecureWebView(Context context, AttributeSet attrs,
			int defStyle, boolean privateBrowsing) {
		super(context, attrs, defStyle, privateBrowsing);
		MaaS360SecureWebViewTracker.getInstance().trackWebView(this);
	}
    
}
