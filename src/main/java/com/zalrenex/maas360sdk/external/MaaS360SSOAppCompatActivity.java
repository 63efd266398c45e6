/*
 * AppCompatActivity counterpart of the plain SSO activity, with the same wiring: lifecycle hooks
 * call super first and then notify the MaaS360SSOActivityUtils singleton. Every launch method
 * filters its intent, or intent array, through the helper and launches the returned value. A null
 * result cancels the launch, and startActivityIfNeeded then returns false. Null intents and null
 * or empty arrays bypass the filter. System service lookups may be replaced by a helper-supplied
 * object. Both classes must change together to keep the launch rules the same.
 */
package com.zalrenex.maas360sdk.external;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.ActionMode;

import com.zalrenex.maas360sdk.util.MaaS360SSOActivityUtils;

public class MaaS360SSOAppCompatActivity extends AppCompatActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is notified only after AppCompat's own onCreate has run, so the activity is
		// fully initialised when it receives it.
		MaaS360SSOActivityUtils.getInstance().onCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Called on every resume, so the helper's resume logic repeats each time the activity
		// comes back to the foreground.
		MaaS360SSOActivityUtils.getInstance().onResume(this);
	}
	
	@Override
	public void onUserInteraction() {
		super.onUserInteraction();
		MaaS360SSOActivityUtils.getInstance().onUserInteraction(this);
	}
	
	@Override
	public Object getSystemService(String name) {
		// The super lookup is evaluated first and passed in, so the platform service always exists
		// before the helper decides; null from the helper triggers a repeat super lookup.
		Object allowedService = MaaS360SSOActivityUtils.getInstance().getSystemService(super.getSystemService(name), this, name);
		if(allowedService == null){
			return super.getSystemService(name);
		} else {
			return allowedService;
		}
	}
	
	@Override
	public void startActivities(Intent[] intents) {
		// Null or zero-length arrays skip the helper entirely and reach super unmodified.
		if(intents == null ||  intents.length == 0){
			super.startActivities(intents);
			return;
		}
		// A null result drops all intents in the batch at once; otherwise the possibly rewritten
		// array is what gets started.
		Intent[] allowedIntents = MaaS360SSOActivityUtils.getInstance().filterIntents(this, intents);
		if(allowedIntents == null){
			return;
		} else {
			super.startActivities(allowedIntents);
		}
	}
	
	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		if(intents == null ||  intents.length == 0){
			super.startActivities(intents, options);
			return;
		}
		Intent[] allowedIntents = MaaS360SSOActivityUtils.getInstance().filterIntents(this, intents);
		if(allowedIntents == null){
			return;
		} else {
			super.startActivities(allowedIntents, options);
		}
	}
	
	@Override
	public void startActivity(Intent intent) {
		if(intent == null){
			super.startActivity(intent);
			return;
		}
		// Launching the returned object means any rewrite by the helper takes effect; a null
		// return blocks the launch with no exception.
		Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return;
		} else {
			super.startActivity(allowedIntent);
		}
	}
	
	@Override
	public void startActivity(Intent intent, Bundle options) {
		if(intent == null){
			super.startActivity(intent, options);
			return;
		}
		Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return;
		} else {
			super.startActivity(allowedIntent, options);
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(intent == null){
			super.startActivityForResult(intent, requestCode);
			return;
		}
		// If the helper blocks the intent, no result callback will ever be delivered for this
		// requestCode.
		Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return;
		} else {
			super.startActivityForResult(allowedIntent, requestCode);
		}
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode,	Bundle options) {
		if(intent == null){
			super.startActivityForResult(intent, requestCode, options);
			return;
		}
		Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return;
		} else {
			super.startActivityForResult(allowedIntent, requestCode, options);
		}
	}
	
	@Override
	public void startActivityFromChild(Activity child, final Intent intent, final int requestCode) {
		if(intent == null){
			super.startActivityFromChild(child, intent, requestCode);
			return;
		}
		// Child-activity launches pass through the same filter, so nested activities cannot start
		// unfiltered intents.
		final Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return;
		} else {
			super.startActivityFromChild(child, allowedIntent, requestCode);
		}
	}
	
	@Override
	public void startActivityFromChild(Activity child, final Intent intent, final int requestCode, final Bundle options) {
		if(intent == null){
			super.startActivityFromChild(child, intent, requestCode, options);
			return;
		}
		final Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return;
		} else {
			super.startActivityFromChild(child, allowedIntent, requestCode, options);
		}
	}
	
	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
		if(intent == null){
			super.startActivityFromFragment(fragment, intent, requestCode);
			return;
		}
		// The filter also covers launches that a framework Fragment starts through its host
		// activity.
		final Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return;
		} else {
			super.startActivityFromFragment(fragment, allowedIntent, requestCode);
		}
	}
	
	@Override
	public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode, Bundle options) {
		if(intent == null){
			super.startActivityFromFragment(fragment, intent, requestCode, options);
			return;
		}
		final Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return;
		} else {
			super.startActivityFromFragment(fragment, allowedIntent, requestCode, options);
		}
	}
	
	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode) {
		if(intent == null){
			return super.startActivityIfNeeded(intent, requestCode);
		}
		// false here covers both a blocked intent and the platform's own no-start case, and
		// callers cannot tell these apart.
		final Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return false;
		} else {
			return super.startActivityIfNeeded(allowedIntent, requestCode);
		}
	}
	
	@Override
	public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
		if(intent == null){
			return super.startActivityIfNeeded(intent, requestCode, options);
		}
		final Intent allowedIntent = MaaS360SSOActivityUtils.getInstance().filterIntent(this, intent);
		if(allowedIntent == null){
			return false;
		} else {
			return super.startActivityIfNeeded(allowedIntent, requestCode, options);
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The helper sees the new intent, but the activity's stored intent stays the original
		// because setIntent is not called.
		MaaS360SSOActivityUtils.getInstance().onNewIntent(intent, this);
	}
	
	@Override
	public void onActionModeStarted(ActionMode mode) {
		super.onActionModeStarted(mode);
		// The menu is read from mode before the call, so a null mode throws before the helper
		// runs.
		MaaS360SSOActivityUtils.getInstance().onActionModeStarted(mode.getMenu(), this);
	}

	@Override
	public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		super.onMultiWindowModeChanged(isInMultiWindowMode);
		// A static helper call with only the flag, no activity reference and no singleton lookup.
		MaaS360SSOActivityUtils.onMultiWindowModeChanged(isInMultiWindowMode);
	}

}
