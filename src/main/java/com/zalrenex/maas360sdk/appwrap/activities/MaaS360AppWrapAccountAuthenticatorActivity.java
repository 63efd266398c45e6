/*
 * Account-authenticator activity that hands its create, resume and user-interaction callbacks to
 * the shared MaaS360AppWrapActivityUtils instance after the platform has handled them. It also
 * lets that helper supply system services before the platform does, and sends each intent it is
 * asked to start through the helper's filter first. The filter may return a different intent or
 * null, and null means the start is dropped with no exception or callback, so the caller sees the
 * request silently ignored. Each start and IntentSender overload here follows the same
 * filter-then-delegate shape, so a new start override should copy it to keep every launch path
 * behind the filter.
 */
package com.zalrenex.maas360sdk.appwrap.activities;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Extends AccountAuthenticatorActivity so that lifecycle callbacks and activity starts are routed
 * through {@link MaaS360AppWrapActivityUtils}.
 */
public class MaaS360AppWrapAccountAuthenticatorActivity extends AccountAuthenticatorActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The platform's onCreate runs before the helper, so the helper receives an activity that
        // has already been through platform creation.
        super.onCreate(savedInstanceState);
        MaaS360AppWrapActivityUtils.sharedInstance.onCreate(this);
    }

    @Override
    protected void onResume() {
        // The helper runs after the platform resume; in the wrap helper this is where the SDK is
        // activated if needed and a blocking screen or gateway prompt may be shown.
        super.onResume();
        MaaS360AppWrapActivityUtils.sharedInstance.onResume(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Forwarded after the platform callback so the helper hears of each interaction the
        // platform reports for this activity.
        MaaS360AppWrapActivityUtils.sharedInstance.onUserInteraction(this);
    }

    @Override
    public Object getSystemService(String name) {
        // The helper gets the first chance to supply the named service; only a null from it falls
        // back to the platform lookup, so any non-null object it returns replaces the platform's
        // service for that name.
        Object service = MaaS360AppWrapActivityUtils.sharedInstance.getSystemService(this, name);
        if (service == null) {
            return super.getSystemService(name);
        }
        return service;
    }

    @Override
    public void startActivities(Intent[] intents) {
        // The whole array is filtered in one call, so a null result cancels every intent in the
        // batch, not just some of them.
        intents = MaaS360AppWrapActivityUtils.sharedInstance.filterIntents(this, intents);
        if (intents != null) {
            super.startActivities(intents);
        }
    }

    @Override
    public void startActivities(Intent[] intents, Bundle options) {
        intents = MaaS360AppWrapActivityUtils.sharedInstance.filterIntents(this, intents);
        if (intents != null) {
            super.startActivities(intents, options);
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // The filtered intent, which may be a different object, is what gets started; null drops
        // the call with no error reaching the caller.
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            super.startActivity(intent);
        }
    }

    @Override
    public void startActivity(Intent intent, Bundle options) {
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            super.startActivity(intent, options);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // When the intent is filtered out nothing is launched, so no result ever arrives for
        // requestCode.
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            super.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            super.startActivityForResult(intent, requestCode, options);
        }
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode) {
        // The filter is given this activity as context, not the child that asked for the start.
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            super.startActivityFromChild(child, intent, requestCode);
        }
    }

    @Override
    public void startActivityFromChild(Activity child, Intent intent, int requestCode,
                                       Bundle options) {
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            super.startActivityFromChild(child, intent, requestCode, options);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode) {
        // As with child starts, the hosting activity rather than the fragment is passed to the
        // filter.
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            super.startActivityFromFragment(fragment, intent, requestCode);
        }
    }

    @Override
    public void startActivityFromFragment(Fragment fragment, Intent intent, int requestCode,
                                          Bundle options) {
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            super.startActivityFromFragment(fragment, intent, requestCode, options);
        }
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode) {
        // A rejected intent returns false, the same value the platform gives when it did not start
        // a new activity, so callers cannot tell the two cases apart.
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            return super.startActivityIfNeeded(intent, requestCode);
        }
        return false;
    }

    @Override
    public boolean startActivityIfNeeded(Intent intent, int requestCode, Bundle options) {
        intent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, intent);
        if (intent != null) {
            return super.startActivityIfNeeded(intent, requestCode, options);
        }
        return false;
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags, Bundle options) throws IntentSender.SendIntentException {

        // Only the fill-in intent is filtered; the IntentSender itself passes through unchanged,
        // and a null fill-in result skips the send entirely.
        fillInIntent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, fillInIntent);
        if (fillInIntent != null) {
            super.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags, options);
        }
    }

    @Override
    public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask,
            int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        fillInIntent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, fillInIntent);
        if (fillInIntent != null) {
            super.startIntentSender(intent, fillInIntent, flagsMask, flagsValues, extraFlags);
        }
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        fillInIntent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, fillInIntent);
        if (fillInIntent != null) {
            super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues,
                    extraFlags, options);
        }
    }

    @Override
    public void startIntentSenderForResult(IntentSender intent, int requestCode, Intent fillInIntent,
            int flagsMask, int flagsValues, int extraFlags) throws IntentSender.SendIntentException {
        // A dropped send also means no result is delivered for requestCode.
        fillInIntent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, fillInIntent);
        if (fillInIntent != null) {
            super.startIntentSenderForResult(intent, requestCode, fillInIntent, flagsMask, flagsValues,
                    extraFlags);
        }
    }

    @Override
    public void startIntentSenderFromChild(Activity child, IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags)
            throws IntentSender.SendIntentException {
        // The child's fill-in intent is filtered against this activity, matching the plain child
        // start overloads.
        fillInIntent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, fillInIntent);
        if (fillInIntent != null) {
            super.startIntentSenderFromChild(child, intent, requestCode, fillInIntent, flagsMask,
                    flagsValues, extraFlags);
        }
    }

    @Override
    public void startIntentSenderFromChild(Activity child, IntentSender intent, int requestCode,
            Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options)
            throws IntentSender.SendIntentException {
        fillInIntent = MaaS360AppWrapActivityUtils.sharedInstance.filterIntent(this, fillInIntent);
        if (fillInIntent != null) {
            super.startIntentSenderFromChild(child, intent, requestCode, fillInIntent, flagsMask,
                    flagsValues, extraFlags, options);
        }
    }

}
