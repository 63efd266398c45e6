/*
 * Forwards every broadcast it receives to MaaS360SecureViewerCallbackProxyActivity, changing only
 * the target, and that activity does all the work in onCreate.
 */
package com.zalrenex.maas360sdk.ipc.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.Maas360Logger;

public class MaaS360SecureViewerCallbackReceiver extends BroadcastReceiver {

	private static final String TAG = MaaS360SecureViewerCallbackReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The copy keeps the action, data, type and extras that the activity dispatches on.
		Intent proxyIntent = new Intent(intent);
		proxyIntent.setComponent(new ComponentName(context, MaaS360SecureViewerCallbackProxyActivity.class));
		// Needed because a receiver's Context is not an activity.
		proxyIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// From Android Q on, only an app with a visible activity may start one from the background.
		if(Build.VERSION.SDK_INT<=Build.VERSION_CODES.P || MaaS360AppUtils.isAppVisible()) {
			context.startActivity(proxyIntent);
		} else {
			// The broadcast is dropped here and never retried.
			Maas360Logger.e(TAG, "Cannot start activity from receiver from Android Q");
		}
		
	}

}
