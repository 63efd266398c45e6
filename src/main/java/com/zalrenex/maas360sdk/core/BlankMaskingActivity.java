/*
 * Covers the screen with a full-screen mask, optionally showing a drawable, until an SSO check
 * lets it close. Each resume or user touch calls checkForSSO. That either asks the shared SDK
 * context wrapper to run the SSO check, or finishes the activity when the timer has not expired,
 * auto-enforce is off or the SDK is not activated. A static SSORunnable on a static Handler
 * repeats that check a limited number of times. An SSO_CHECK_COMPLETE broadcast, onPause or
 * onDestroy resets the count and removes pending posts.
 */
package com.zalrenex.maas360sdk.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.resources.SDKResourceHelper;
import com.zalrenex.maas360sdk.util.MaaS360SSOActivityUtils;

public class BlankMaskingActivity extends Activity {
	private IntentFilter filter = new IntentFilter();
	private static final String TAG = BlankMaskingActivity.class.getSimpleName();
	public static final String SSO_CHECK_COMPLETE_ACTION = "SSO_CHECK_COMPLETE";
	public static final String FINISH_MASKING_ACTIVITY = "FINISH_MASKING_ACTIVITY";
	/**
	 * These static fields outlive any one instance, so the handler, runnable and post count are
	 * shared by every mask in the process.
	 */
	private static Handler handler = new Handler();
	private static SSORunnable ssoRunnable;
	private static Object SSO_RUNNABLE_LOCK = new Object();
	/**
	 * Counts posts since the last removeCallbacks, which is the only place it returns to zero.
	 */
	private static int ssoRunnablePostCount = 0;

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// Null intents and intents with no action are ignored, and the action match ignores
			// case.
			if (null == intent || TextUtils.isEmpty(intent.getAction())) {
				return;
			} else if (intent.getAction().equalsIgnoreCase(SSO_CHECK_COMPLETE_ACTION)) {
				// finish the activity if check done
				Maas360Logger.d(TAG, new String[] { "Receiver : finishing masking activity" });
				// Pending posts are dropped before finishing so the runnable does not re-check a
				// closing mask.
				removeCallbacks();
				finish();
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);

		// Set the mask
		LinearLayout layout = new LinearLayout(getApplicationContext());
		layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		// Without this drawable the mask is an empty full-screen layout.
		Bitmap bm = SDKResourceHelper.getResourcesFromDrawables("app_multiwindow_locked_key");
		if (bm != null) {
			ImageView imageView = new ImageView(this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			imageView.setImageBitmap(bm);
			layout.addView(imageView);
		}
		setContentView(layout);

		filter.addAction(SSO_CHECK_COMPLETE_ACTION);
		registerReceiver(receiver, filter);
		Maas360Logger.d(TAG, new String[] { "Created : " + hashCode() });
	}

	@Override
	protected void onResume() {
		super.onResume();
		// check if its in multi window mode when it comes in foreground
		if (!MaaS360AppUtils.isAppInForeground(this)
				&& MaaS360SSOActivityUtils.isInMultiWindowMode()) {
			// In the background while in multi window mode: keep the mask
			return;
		}
		// Reached only when the app is in the foreground or not in multi-window mode.
		Maas360Logger.d(TAG, new String[] { "Resumed : " + hashCode() });
		checkForSSO();

		// run the runnable one time in case the other app launched and the
		// service couldn't kill blank masking acitivty in multiwindow mode or its not running as service.
		if (null == ssoRunnable) {
			// The lock and the second null test keep two resumes from each creating a runnable.
			synchronized (SSO_RUNNABLE_LOCK) {
				if (null == ssoRunnable) {
					ssoRunnable = new SSORunnable();
				}
			}
		}
		postSSORunnable();
	}

	private void postSSORunnable() {
		ssoRunnablePostCount = ssoRunnablePostCount + 1;
		// Calls one to four post with a 2000 ms delay, and the fifth only logs. So without a
		// reset, posts stop after four.
		if (ssoRunnablePostCount < 5) {
			Maas360Logger.i(TAG, new String[] { "Posting SSO runnable" });
			handler.postDelayed(ssoRunnable, 2000);
		} else {
			Maas360Logger.i(TAG, new String[] { "Out of retries" });
		}
	}

	private void removeCallbacks() {
		ssoRunnablePostCount = 0;
		handler.removeCallbacks(ssoRunnable);
	}

	@Override
	protected void onPause() {
		Maas360Logger.d(TAG, new String[] { "Paused : " + hashCode() });
		Maas360Logger.i(TAG, new String[] { "Removing runnables" });
		removeCallbacks();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Maas360Logger.d(TAG, new String[] { "Destroyed : " + hashCode() });
		Maas360Logger.i(TAG, new String[] { "Removing runnables" });
		// SSORunnable is an inner class, so it calls checkForSSO and finish on the instance that
		// created it, which is why the static reference is cleared below.
		removeCallbacks();
		// The runnable checks and finishes this activity: the next mask makes its own.
		ssoRunnable = null;
		try {
			// Any exception from unregistering is logged so that super.onDestroy still runs.
			unregisterReceiver(receiver);
		} catch (Exception e) {
			Maas360Logger.e(TAG, e);
		}
		super.onDestroy();
	}

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		Maas360Logger.d(TAG, new String[] { "User interaction : " + hashCode() });
		checkForSSO();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Maas360Logger.d(TAG, new String[] { "onNewIntent :" + hashCode() });
	}

	@Override
	public void onBackPressed() {
		// back is swallowed so the mask cannot be dismissed
		Maas360Logger.d(TAG, new String[] { "onBackPressed" });
	}

	private void checkForSSO() {
		try {
			// The wrapper's check runs only when both the timer has expired and auto-enforce is
			// on. Otherwise the mask is not needed and closes.
			if (MaaS360SDK.hasSSOTimerExpired()
					&& MaaS360SDKContextWrapper.getSharedInstance(false).getAutoEnforceInfo()
							.shouldAutoEnforceSSO()) {
				Maas360Logger.i(TAG, new String[] { "Checking for SSO." });
				MaaS360SDKContextWrapper.getSharedInstance(false).checkForSSO(true, true);
			} else {
				Maas360Logger.i(TAG, new String[] { "Timer has not expired, finish." });
				finish();
			}
		} catch (MaaS360SDKNotActivatedException e) {
			Maas360Logger.e(TAG, new String[] { "SDK not activated" });
			finish();
		}
	}

	public class SSORunnable implements Runnable {
		@Override
		public void run() {
			Maas360Logger.i(TAG, new String[] { "SSO check from runnable." });
			checkForSSO();
			// Each run re-posts itself, so the loop continues until postSSORunnable's count
			// reaches five or removeCallbacks cancels it.
			postSSORunnable();
		}
	}
}
