/*
 * Routes a preference screen's lifecycle callbacks, user-interaction events, system-service
 * lookups and every activity and intent-sender launch through the shared sharedInstance helper, in
 * addition to the platform's own handling. The lifecycle hooks call super first and then pass this
 * activity to the helper, so the helper always sees a screen the platform has already created or
 * resumed. Each launch override asks the helper to filter its intent or intent array. A null
 * result drops the launch silently; otherwise the returned intent goes to the superclass with the
 * other arguments unchanged. System-service lookups prefer the helper's answer and fall back to
 * the platform only on null.
 */
package com.zalrenex.maas360sdk.appwrap.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.content.IntentSender.SendIntentException;
import android.os.Bundle;
import android.preference.PreferenceActivity;

public class MaaS360AppWrapPreferenceActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after super.onCreate, so the helper acts on an activity whose platform setup has
		// finished. It runs on every creation, including re-creation after a configuration change.
		MaaS360AppWrapActivityUtils.sharedInstance.onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every return to the foreground, not only the first, and always after the
		// platform's own resume work.
		MaaS360AppWrapActivityUtils.sharedInstance.onResume(this);
	}

	/**
	 * Overrides the platform callback that fires on touch, key and trackball events for this
	 * activity, and forwards each event to the helper after the default handling.
	 */
	public void onUserInteraction() {
		super.onUserInteraction();
		MaaS360AppWrapActivityUtils.sharedInstance.onUserInteraction(this);
	}

	@Override
	public Object getSystemService(String name) {
		Object value = null;
		// The helper gets the first answer: any non-null value from it is returned as is, so only
		// a null lets the name fall through to the platform lookup.
		if ((value = MaaS360AppWrapActivityUtils.sharedInstance
				.getSystemService(this, name)) == null) {
			value = super.getSystemService(name);
		}
		return value;
	}

	@Override
	public void startActivities(Intent[] intents) {
		// The whole array is filtered in one call, and the array launched is whatever the helper
		// returns, not necessarily intents. A null result cancels the entire batch.
		Intent[] filteredIntents = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntents(this, intents);
		if (filteredIntents != null) {
			super.startActivities(filteredIntents);
		}
	}

	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		// Options are passed through untouched; the filter never sees them.
		Intent[] filteredIntents = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntents(this, intents);
		if (filteredIntents != null) {
			super.startActivities(filteredIntents, options);
		}
	}

	@Override
	public void startActivity(Intent intent) {
		// When filterIntent returns null, nothing starts and no exception is raised, so the caller
		// gets no sign that the launch was blocked.
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			super.startActivity(filteredIntent);
		}
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			super.startActivity(filteredIntent, options);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		// A blocked request never reaches the platform, so no result will arrive in
		// onActivityResult for requestCode.
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			super.startActivityForResult(filteredIntent, requestCode);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode,
			Bundle options) {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			super.startActivityForResult(filteredIntent, requestCode, options);
		}
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode) {
		// Launches made for an embedded child activity are filtered with this activity as the
		// context, not child.
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			super.startActivityFromChild(child, filteredIntent, requestCode);
		}
	}

	@Override
	public void startActivityFromChild(Activity child, Intent intent,
			int requestCode, Bundle options) {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			super.startActivityFromChild(child, filteredIntent, requestCode,
					options);
		}
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent,
			int requestCode) {
		// The fragment is forwarded unchanged, and only the intent is filtered, with this activity
		// as the context.
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			super.startActivityFromFragment(fragment, filteredIntent,
					requestCode);
		}
	}

	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent,
			int requestCode, Bundle options) {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			super.startActivityFromFragment(fragment, filteredIntent,
					requestCode, options);
		}
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			return super.startActivityIfNeeded(filteredIntent, requestCode);
		}
		// False is also what the platform returns when it decides not to launch, so a caller
		// treats a blocked intent as a request it must handle itself.
		return false;
	}

	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode,
			Bundle options) {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, intent);
		if (filteredIntent != null) {
			return super.startActivityIfNeeded(filteredIntent, requestCode,
					options);
		}
		return false;
	}

	@Override
	public void startIntentSender(IntentSender intent, Intent fillInIntent,
			int flagsMask, int flagsValues, int extraFlags, Bundle options)
			throws SendIntentException {
		// Only fillInIntent passes through the filter; the IntentSender itself is forwarded as it
		// is.
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, fillInIntent);
		if (filteredIntent != null) {
			super.startIntentSender(intent, filteredIntent, flagsMask,
					flagsValues, extraFlags, options);
		}
	}

	@Override
	public void startIntentSender(IntentSender intent, Intent fillInIntent,
			int flagsMask, int flagsValues, int extraFlags)
			throws SendIntentException {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, fillInIntent);
		if (filteredIntent != null) {
			super.startIntentSender(intent, filteredIntent, flagsMask,
					flagsValues, extraFlags);
		}
	}

	@Override
	public void startIntentSenderForResult(IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags, Bundle options)
			throws SendIntentException {
		// As with startActivityForResult, a blocked fill-in means no result ever comes back for
		// requestCode.
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, fillInIntent);
		if (filteredIntent != null) {
			super.startIntentSenderForResult(intent, requestCode, filteredIntent,
					flagsMask, flagsValues, extraFlags, options);
		}
	}

	@Override
	public void startIntentSenderForResult(IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws SendIntentException {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, fillInIntent);
		if (filteredIntent != null) {
			super.startIntentSenderForResult(intent, requestCode, filteredIntent,
					flagsMask, flagsValues, extraFlags);
		}
	}

	@Override
	public void startIntentSenderFromChild(Activity child, IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags) throws SendIntentException {
		// Filtered with this activity as the context; child is forwarded unchanged.
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, fillInIntent);
		if (filteredIntent != null) {
			super.startIntentSenderFromChild(child, intent, requestCode,
					filteredIntent, flagsMask, flagsValues, extraFlags);
		}
	}

	@Override
	public void startIntentSenderFromChild(Activity child, IntentSender intent,
			int requestCode, Intent fillInIntent, int flagsMask,
			int flagsValues, int extraFlags, Bundle options)
			throws SendIntentException {
		Intent filteredIntent = MaaS360AppWrapActivityUtils.sharedInstance
				.filterIntent(this, fillInIntent);
		if (filteredIntent != null) {
			super.startIntentSenderFromChild(child, intent, requestCode,
					filteredIntent, flagsMask, flagsValues, extraFlags, options);
		}
	}

}
