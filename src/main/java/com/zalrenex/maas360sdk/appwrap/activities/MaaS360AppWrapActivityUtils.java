/*
 * Supplies the single helper the wrapped activities call, adding wrap-specific checks on top of
 * MaaS360SSOActivityUtils. On resume it activates the SDK if needed, then either shows the
 * blocking UI or checks whether an enterprise gateway prompt is due. While UI access is blocked
 * both intent filters return null, which makes the calling activities drop every start request.
 */
package com.zalrenex.maas360sdk.appwrap.activities;

import android.app.Activity;
import android.content.Intent;

import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.appwrap.MaaS360AppWrapApplication;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.util.MaaS360SSOActivityUtils;

public class MaaS360AppWrapActivityUtils extends MaaS360SSOActivityUtils {
    public static final String TAG = MaaS360AppWrapActivityUtils.class.getSimpleName();
    /**
     * One instance shared by every wrapping activity; this class declares no instance fields of
     * its own.
     */
    public static final MaaS360AppWrapActivityUtils sharedInstance = new MaaS360AppWrapActivityUtils();

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Activity activity) {
        super.onCreate(activity);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume(Activity activity) {
        super.onResume(activity);

        // Checked on every resume, so whichever wrapped activity comes forward first triggers
        // activation.
        if (!MaaS360SDK.isSDKActivated()) {
            Maas360Logger.i(TAG, "SDK not activated. Activating.");
            MaaS360AppWrapApplication.sharedInstance.activateSDK();
        }
        // The blocking UI and the gateway prompt exclude each other: the gateway check runs only
        // while UI access is open, and it passes false so this path asks for no foreground check.
        if (MaaS360AppWrapApplication.sharedInstance.isUIAccessBlocked()) {
            Maas360Logger.i(TAG, "UI access blocked");
            MaaS360AppWrapApplication.sharedInstance.showBlockingUIIfNecessary(true);
        } else {
            promptForEnterpriseGatewayConnection(false);
        }
    }

    /**
     * The dialog appears only when policy enables the gateway and its service is neither connected
     * nor connecting, so a connection already in progress is not prompted again. A null policy
     * logs and returns, and any exception while reading policy or state is logged and swallowed so
     * the caller's resume goes on.
     */
    public void promptForEnterpriseGatewayConnection(boolean isAppForegroundCheckNeeded) {
        try {
            MaaS360Policy policy = MaaS360SDKContextWrapper.getSharedInstance(true).getPolicy();
            if (policy == null) {
                Maas360Logger.e(TAG, "Policy is null.");
                return;
            }
            EnterpriseGatewayServiceState state = MaaS360SDKContextWrapper
                    .getSharedInstance(true).getEnterpriseGatewayService().getState();
            if (policy.isEGEnabled()
                    && state != EnterpriseGatewayServiceState.STATE_CONNECTED
                    && state != EnterpriseGatewayServiceState.STATE_CONNECTING) {
                MaaS360AppWrapApplication.sharedInstance.showEnterpriseGatewayDialog(
                        isAppForegroundCheckNeeded);
            }
        } catch (Exception e) {
            Maas360Logger.e(TAG, e);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Intent[] filterIntents(Activity activity, Intent[] intents) {
        // The block check runs before the superclass filter, so while blocked that filter is never
        // reached and the whole batch is refused.
        if (MaaS360AppWrapApplication.getApplication().isUIAccessBlocked()) {
            Maas360Logger.e(TAG, "App UI access blocked. Not allowing start activitiy call");
            return null;
        }
        return super.filterIntents(activity, intents);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Intent filterIntent(Activity activity, Intent intent) {
        if (MaaS360AppWrapApplication.getApplication().isUIAccessBlocked()) {
            Maas360Logger.e(TAG, "App UI access blocked. Not allowing start activitiy call");
            return null;
        }
        return super.filterIntent(activity, intent);
    }

}
