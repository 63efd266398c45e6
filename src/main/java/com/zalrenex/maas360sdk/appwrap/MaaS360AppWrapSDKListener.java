/*
 * Turns SDK callbacks into app-level reactions: logging, toasts, the blocking UI, app data wipes
 * and activation retries. Activation failing with MAAS_NOT_INITIALIZED posts RetryMaaSConnection
 * on a main-thread handler, which starts a new activator task; activation success cancels any
 * retry still pending. Security info, policy and selective-wipe changes go through
 * blockOrUnblockUI, which either shows the blocking UI or broadcasts a re-evaluate intent. Other
 * activation failures, deactivation and an enforced selective wipe wipe app data. State is shared
 * through the application's sharedInstance and this listener's handler and retry runnable.
 */
package com.zalrenex.maas360sdk.appwrap;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDKUtils;
import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.DeactivationReason;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.appwrap.activities.MaaS360AppWrapActivityUtils;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.external.IMaaS360SDKListener;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.google.gson.Gson;

/**
 * An implementation of {@link IMaaS360SDKListener}.
 * This class handles the callbacks triggered from the sdk.
 */
public class MaaS360AppWrapSDKListener implements IMaaS360SDKListener {

    /**
     * One Runnable instance is reused so that removeCallbacks can cancel exactly the retry that
     * was posted earlier; a new instance per call would not match the pending one and could not be
     * cancelled.
     */
    private final RetryMaaSConnection retryMaaSConnection = new RetryMaaSConnection();
    /**
     * Bound to the main looper, so delayed retries run on the main thread whichever thread
     * delivered the callback.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private static final String loggerName = MaaS360AppWrapSDKListener.class
            .getSimpleName();

    @Override
    public void onActivationSuccess() {
        Maas360Logger.i(loggerName, "MaaS360 SDK Activated successfully");
        Toast.makeText(MaaS360AppWrapApplication.sharedInstance,
                "MaaS360 SDK activated successfully", Toast.LENGTH_SHORT).show();
        // Cancels a retry scheduled by onActivationFailed, so a late retry cannot start another
        // activation after this success.
        mHandler.removeCallbacks(retryMaaSConnection);
        MaaS360AppWrapActivityUtils.sharedInstance
                .promptForEnterpriseGatewayConnection(true);
        // Runs after the gateway prompt has been requested, so the SSO check comes last on the
        // success path.
        MaaS360SDK.checkForSSO();
    }

    @Override
    public void onActivationFailed(AuthenticationStatus authStatus, String failureReason) {
        // Starts empty, so a status that matches no case below is logged with an empty reason and
        // takes the wipe branch.
        String reason = "";
        switch (authStatus) {
            case AUTHENTICATION_FAILED:
                reason = "Auth failed";
                break;
            // Both successful statuses return early: no log, no retry, no blocking UI and no wipe.
            case AUTHENTICATION_SUCCESSFUL:
                return;
            case AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED:
                return;
            case MAAS_CONTAINER_BLOCKED:
                reason = "MaaS app container blocked";
                break;
            case MAAS_NOT_ENROLLED:
                reason = "MaaS not enrolled";
                break;
            case MAAS_NOT_INITIALIZED:
                reason = "MaaS app not yet initialized";
                break;
            case MAAS_NOT_INSTALLED:
                reason = "MaaS not installed";
                break;
            case UNABLE_TO_CONNECT_MAAS:
                reason = "Remote Connection to MaaS failed";
                break;
            case INVALID_SDK_VERSION:
                reason = "SDK version is invalid";
                break;
        }
        // Retry while the MaaS app is still initializing; any other failure
        // blocks the UI and wipes the app data.
        if (authStatus == AuthenticationStatus.MAAS_NOT_INITIALIZED) {
            // MAAS_NOT_INITIALIZED is the only status that retries; the delay passed below is 2000
            // ms, matching the "2s" in this message.
            Maas360Logger.i(loggerName,
                    "MaaS360 SDK Activation failed; Reason :" + reason
                            + " Retrying in 2s...");
            // Removing before posting keeps at most one retry pending: two failures 500 ms apart
            // leave a single retry that fires 2000 ms after the second.
            mHandler.removeCallbacks(retryMaaSConnection);
            mHandler.postDelayed(retryMaaSConnection, 2000);
        } else {
            Maas360Logger.i(loggerName,
                    "MaaS360 SDK Activation failed; Reason :" + reason);
            // The failure is recorded on the application first, then the blocking UI is forced
            // with true, and only then is app data wiped.
            MaaS360AppWrapApplication.sharedInstance.markSDKActivationFailed();
            MaaS360AppWrapApplication.sharedInstance
                    .showBlockingUIIfNecessary(true);
            MaaS360DLPSDKUtils.wipeAppData(MaaS360AppWrapApplication.sharedInstance);
        }
    }

    @Override
    public void onContextChange(MaaS360Context context) {
        Maas360Logger.i(loggerName, "Context changed");
        // A non-null context is serialized to JSON and written only at debug level; a null context
        // is logged at info level.
        if (context != null) {
            // Using GSON to convert the object to a String.
            String contextString = "Context: "
                    + new Gson().toJson(context);
            Maas360Logger.d(loggerName, contextString);
        } else {
            Maas360Logger.i(loggerName, "Device context is null");
        }
    }

    @Override
    public void onDeviceSecurityInfoChange(
            MaaS360DeviceSecurityInfo deviceSecurityInfo) {
        Maas360Logger.i(loggerName, "Device security info changed");
        if (deviceSecurityInfo != null) {
            // Using GSON to convert the object to a String.
            String deviceSecurityInfoStr = "SecurityInfo: "
                    + new Gson().toJson(deviceSecurityInfo);
            Maas360Logger.d(loggerName, deviceSecurityInfoStr);
        } else {
            Maas360Logger.i(loggerName, "Device security info is null");
        }
        // Runs whether or not the info is null, so the blocking state is checked again on every
        // security info change.
        blockOrUnblockUI();
    }

    @Override
    public void onPolicyChange(MaaS360Policy policy) {
        Maas360Logger.i(loggerName, "Policy changed");

        if (policy != null) {
            Maas360Logger.i(
                    loggerName,
                    "Policy changed to: " + policy.getName() + " version: "
                            + policy.getVersion());
        } else {
            Maas360Logger.i(loggerName, "Policy is null");
        }
        // As with security info, every policy change, including a null policy, checks the blocking
        // state again.
        blockOrUnblockUI();
    }

    @Override
    public void onUserInfoChange(MaaS360UserInfo userInformation) {
        // The user info argument is not read; only the event itself is logged.
        Maas360Logger.i(loggerName, "User info changed");
    }

    /**
     * Posted by onActivationFailed. Each run starts a fresh activator task, and the listener posts
     * another run only when onActivationFailed is called again with MAAS_NOT_INITIALIZED.
     */
    private class RetryMaaSConnection implements Runnable {
        @Override
        public void run() {
            Maas360Logger.i(loggerName, "Retrying SDK activation");
            // Runs on the application's mActivationExecutor with a single null Void argument.
            new MaaS360AppWrapSDKActivatorTask()
                    .executeOnExecutor(
                            MaaS360AppWrapApplication.sharedInstance.mActivationExecutor,
                            new Void[]{null});
        }
    }

    @Override
    public void onDeviceIdentityAttributesChange(
            MaaS360DeviceIdentityAttributes deviceIdentityAttributes) {
        Maas360Logger.i(loggerName, "Device identity attributes changed");
        if(deviceIdentityAttributes != null) {
            // Using GSON to convert the object to a String.
            String deviceIdentityAttributesStr = "Device Identity Attributes: "
                    + new Gson().toJson(deviceIdentityAttributes);
            Maas360Logger.d(loggerName, deviceIdentityAttributesStr);
        } else {
            Maas360Logger.i(loggerName, "Device Identity Attributes is null");
        }
    }

    @Override
    public void onSelectiveWipeStatusChange(
            MaaS360SelectiveWipeStatus maaS360SelectiveWipeStatus) {
        // Called before the null check, so the blocking state is checked again even when the
        // status is null.
        blockOrUnblockUI();
        if (maaS360SelectiveWipeStatus == null) {
            Maas360Logger.i(loggerName, "Selective wipe status null");
        } else if (maaS360SelectiveWipeStatus.isSelectiveWipeEnforced()) {
            // Only an enforced status wipes app data; a non-enforced status only logs.
            Maas360Logger.i(loggerName, "Selective wipe enforced");
            // Selective wipe enforced: wipe the app data
            MaaS360DLPSDKUtils.wipeAppData(MaaS360AppWrapApplication.sharedInstance);
        } else {
            Maas360Logger.i(loggerName, "Selective wiped not revoked");
        }
    }

    @Override
    public void onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState state) {
        // state must be non-null, because name() is called here before the try block begins.
        Maas360Logger.i(loggerName, "Enterprise gateway state updated - "
                + state.name());
        try {
            // The policy is fetched on each update. When the gateway is disabled in the policy, no
            // toast or dialog appears, and any exception here, including from a null policy, is
            // caught and logged below.
            MaaS360Policy policy = MaaS360SDKContextWrapper.getSharedInstance(true).getPolicy();
            if(!policy.isEGEnabled()){
                Maas360Logger.i(loggerName, "EG is disabled in policy");
                return;
            }
            switch (state) {
            // A connected state only shows a toast; each failure or disconnect state below also
            // calls showEnterpriseGatewayDialog(true), and a state with no case does nothing.
            case STATE_CONNECTED:
                Toast.makeText(MaaS360AppWrapApplication.sharedInstance,
                        "Connected to Enterprise Gateway", Toast.LENGTH_SHORT)
                        .show();
                break;
            case STATE_DISCONNECTED:
                Toast.makeText(MaaS360AppWrapApplication.sharedInstance,
                        "Disconnected from Enterprise Gateway",
                        Toast.LENGTH_SHORT).show();
                MaaS360AppWrapApplication.sharedInstance
                        .showEnterpriseGatewayDialog(true);
                break;
            case STATE_FAILED_AUTH:
                Toast.makeText(MaaS360AppWrapApplication.sharedInstance,
                        "Authentication failed for Enterprise Gateway",
                        Toast.LENGTH_SHORT).show();
                MaaS360AppWrapApplication.sharedInstance
                        .showEnterpriseGatewayDialog(true);
                break;
            case STATE_FAILED_BLOCKED:
                Toast.makeText(MaaS360AppWrapApplication.sharedInstance,
                        "Blocked from Enterprise Gateway", Toast.LENGTH_SHORT)
                        .show();
                MaaS360AppWrapApplication.sharedInstance
                        .showEnterpriseGatewayDialog(true);
                break;
            case STATE_FAILED_NO_CONNECTION:
                Toast.makeText(MaaS360AppWrapApplication.sharedInstance,
                        "Unable to connect to Enterprise Gateway",
                        Toast.LENGTH_SHORT).show();
                MaaS360AppWrapApplication.sharedInstance
                        .showEnterpriseGatewayDialog(true);
                break;
            case STATE_REQUEST_TIMED_OUT:
                Toast.makeText(MaaS360AppWrapApplication.sharedInstance,
                        "Request timed out for Enterprise Gateway",
                        Toast.LENGTH_SHORT).show();
                MaaS360AppWrapApplication.sharedInstance
                        .showEnterpriseGatewayDialog(true);
                break;
            }
        } catch (Exception e) {
            Maas360Logger.e(loggerName,e);
        }
    }

    /**
     * Passes false to showBlockingUIIfNecessary and uses its boolean result, whereas the wipe
     * paths pass true. When the result is false, a re-evaluate broadcast is sent.
     */
    private void blockOrUnblockUI() {
        // Enables the blocking activity if policy enforces it
        if (!MaaS360AppWrapApplication.sharedInstance
                .showBlockingUIIfNecessary(false)) {
            // Broadcast event to unblock UI if device is previously blocked due
            // to security state
            Intent intent = new Intent(
                    "com.zalrenex.maas360.android.wrapper.MaaS360BlockingActivity.reEvaluate");
            // Sent through the application on every call that does not block, whether or not
            // anything is currently blocked.
            MaaS360AppWrapApplication.sharedInstance.sendBroadcast(intent);
        }
    }

    @Override
    public void onMaaSDeactivated(DeactivationReason reason) {
        Maas360Logger.i(loggerName, "MaaS Deactivated : Reason - "
                + reason.toString());
        // Follows the same steps as the activation-failure wipe path, except that it does not call
        // markSDKActivationFailed.
        MaaS360AppWrapApplication.sharedInstance
                .showBlockingUIIfNecessary(true);
        MaaS360DLPSDKUtils.wipeAppData(MaaS360AppWrapApplication.sharedInstance);
    }

    public void onMaaSDisconnected() {
        Maas360Logger.i(loggerName, "MaaS360 Service Disconnected.");
    }

    /**
     * Empty body, so app config updates are ignored.
     */
    @Override
    public void onAppConfigUpdate(MaaS360AppConfig appConfig) {
    }

    @Override
    public void onContainerLockUpdate(boolean locked) {
        // Only logs the new lock state; the UI is not blocked or unblocked here.
        Maas360Logger.i(loggerName, "Container lock updated : locked - " + locked);
    }

    @Override
    public void onSelectiveWipeApplied(SelectiveWipeReasons reason) {
        // Only logs the reason; app data is wiped only in onSelectiveWipeStatusChange.
        Maas360Logger.i(loggerName, "Selective wipe applied : Reason - " + reason);
    }

    @Override
    public void onOldMaaSVersion(int errorCode) {
        // The error code is only logged; no blocking UI or wipe follows.
        Maas360Logger.i(loggerName, "MaaS app needs an upgrade : " + errorCode);
    }

}
