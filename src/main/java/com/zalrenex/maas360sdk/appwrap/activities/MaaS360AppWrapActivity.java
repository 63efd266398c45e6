/*
 * Plain activity base class that routes the create, resume and user-interaction callbacks to the
 * shared MaaS360AppWrapActivityUtils helper after the platform runs them. Before the platform is
 * consulted, system-service lookups go to the helper, and every start request shown here first
 * passes its intent, intent array or fill-in intent through the helper's filter. A null from the
 * filter means the platform method is never called and the caller gets no signal beyond a false
 * return from startActivityIfNeeded. Apps extend this class so their activities pick up the checks
 * without calling the helper themselves, and any new start override should keep the
 * filter-then-delegate order.
 */
package com.zalrenex.maas360sdk.appwrap.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

/**
 * Extends Activity so that lifecycle callbacks and activity starts are routed through
 * {@link MaaS360AppWrapActivityUtils}.
 */
public class MaaS360AppWrapActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Platform creation completes first so the helper works on an initialised activity.
        super.onCreate(savedInstanceState);
        MaaS360AppWrapActivityUtils.sharedInstance.onCreate(this);
    }

    @Override
    protected void onResume() {
        // Runs after the platform resume; the wrap helper uses this to activate the SDK and show
        // the blocking or gateway UI when needed.
        super.onResume();
        MaaS360AppWrapActivityUtils.sharedInstance.onResume(this);
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Each interaction the platform reports is passed on after the platform's own handling.
        MaaS360AppWrapActivityUtils.sharedInstance.onUserInteraction(this);
    }

    @Override
    public Object getSystemService(String name) {
        // A non-null service from the helper takes precedence; the platform lookup is used only
        // when the helper returns null for that name.
        Object service = MaaS360AppWrapActivityUtils.sharedInstance.getSystemService(this, name);
        if (service == null) {
            return super.getSystemService(name);
        }
        return service;
    }

    @Override
    public void startActivities(Intent[] intents) {
        // Filtering the array as a unit means a blocked state cancels the entire batch at once.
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
        // The intent actually started is the one the filter returns, which need not be the
        // caller's object.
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
        // If the filter returns null nothing launches, so no result is delivered for requestCode.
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
        // The filter receives this activity, not the child, as its context.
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
        // The hosting activity, not the fragment, is what the filter sees.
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
        // Returns false when filtered out, indistinguishable from the platform declining to start
        // a new activity.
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

        // Only the fill-in intent is subject to the filter; the IntentSender is forwarded
        // unchanged, and a null fill-in result cancels the send.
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
        // Skipping the send here also means no result comes back for requestCode.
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
        // The child's fill-in intent is checked with this activity as context, like the other
        // child overloads.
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
