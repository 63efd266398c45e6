/*
 * Shows a centred blocking message as the whole screen and waits for the re-evaluate broadcast.
 * When the broadcast arrives, the screen asks the shared application instance to unblock UI access
 * and then finishes itself. The receiver is registered in onCreate and unregistered in onDestroy,
 * so it is active only while this activity instance exists.
 */
package com.zalrenex.maas360sdk.appwrap.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.appwrap.MaaS360AppWrapApplication;

/**
 * Screen shown while access to the wrapped app is blocked. The SDK listener sends the re-evaluate
 * broadcast once blocking is no longer necessary; the screen then unblocks the app and closes.
 * It does not extend {@link MaaS360AppWrapActivity}, whose starts are dropped while blocked.
 */
public class MaaS360AppWrapBlockingActivity extends Activity {

    /**
     * Every open blocking screen registers for this action, so one broadcast unblocks the app and
     * closes all of them.
     */
    public static final String RE_EVALUATE_ACTION =
            "com.zalrenex.maas360.android.wrapper.MaaS360BlockingActivity.reEvaluate";

    private static final String TAG = MaaS360AppWrapBlockingActivity.class.getSimpleName();

    private final BroadcastReceiver reEvaluateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Maas360Logger.i(TAG, "Blocking no longer necessary, unblocking UI access");
            // The unblock goes through the shared application rather than this activity, so it
            // applies to every wrapper activity and not only to this screen.
            MaaS360AppWrapApplication.sharedInstance.unblockUIAccess();
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView message = new TextView(this);
        message.setGravity(Gravity.CENTER);
        message.setPadding(20, 20, 20, 20);
        message.setText("Access to this app is blocked by your organization's security policy.");
        setContentView(message);
        registerReceiver(reEvaluateReceiver, new IntentFilter(RE_EVALUATE_ACTION));
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate; without it the receiver would outlive the
        // activity.
        unregisterReceiver(reEvaluateReceiver);
        super.onDestroy();
    }
}
