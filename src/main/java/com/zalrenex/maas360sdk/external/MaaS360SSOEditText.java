/*
 * EditText that, on each text change, asks the shared SDK context whether the SSO time buffer has
 * passed and, if it has, runs checkForSSO on a new background thread. Both the gate and the
 * background task fetch the shared instance with false; when the SDK is not activated they only
 * log the exception at debug level, so typing never fails.
 */
package com.zalrenex.maas360sdk.external;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;

public class MaaS360SSOEditText extends EditText {
	
	private static final String loggerName = MaaS360SSOEditText.class.getSimpleName();
	
	public MaaS360SSOEditText(Context context) {
        super(context);
    }

    public MaaS360SSOEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MaaS360SSOEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
		try {
			MaaS360SDKContextWrapper sdkContext = MaaS360SDKContextWrapper.getSharedInstance(false);
			// Each keystroke costs only this time comparison; a thread is started only when it
			// returns true.
			boolean shouldCheckForSSO = sdkContext.exceedsSSOTimeBuffer(System.currentTimeMillis());
			if(shouldCheckForSSO){
				// A new thread for each check that passes, so checkForSSO runs off the UI thread
				// that delivers onTextChanged.
				new Thread(new CheckForSSOTask()).start();
			}
		} catch (MaaS360SDKNotActivatedException e) {
			Maas360Logger.d(loggerName, new String[]{e.getMessage()});
		}
    }
    
    private class CheckForSSOTask implements Runnable {
		@Override
		public void run() {
			try {
				// The instance is fetched again inside the thread instead of being captured, so
				// the one current at run time is used.
				MaaS360SDKContextWrapper sdkContext = MaaS360SDKContextWrapper.getSharedInstance(false);
				sdkContext.checkForSSO(false, true);
			} catch (MaaS360SDKNotActivatedException e) {
				Maas360Logger.d(loggerName, new String[]{e.getMessage()});
			}
	    }
	}
}
