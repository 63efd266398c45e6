/*
 * Activates the SDK without blocking the UI thread. A short toast is shown first on the UI thread,
 * then MaaS360SDK.initSDK runs in the background with the shared application, both keys, its
 * listener and the auto-enforce info. The task relies on MaaS360AppWrapApplication.sharedInstance
 * being set, which onCreate does before calling activateSDK.
 */
package com.zalrenex.maas360sdk.appwrap;

import android.os.AsyncTask;
import android.widget.Toast;

import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

/**
 * Task for single time activation of MaaS360 SDK.
 * Handles UI display and error messages related to SDK activation.
 *
 */
public class MaaS360AppWrapSDKActivatorTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Toast sdkActivatingMessage = Toast.makeText(
                MaaS360AppWrapApplication.sharedInstance, "Activating MaaS360 SDK...", Toast.LENGTH_SHORT);
        sdkActivatingMessage.show();
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Any exception from initSDK is only logged, so the task still finishes and returns
            // null.
            MaaS360SDK.initSDK(MaaS360AppWrapApplication.sharedInstance,
                    getAppActivationKey(),
                    getAppLicenseKey(),
                    MaaS360AppWrapApplication.sharedInstance.sdkListener,
                    MaaS360AppWrapPolicyAutoEnforceInfo.getInstance());
        } catch (Exception e) {
            Maas360Logger.e("MaaS360AppWrapSDKActivatorTask", e);
        }
        return null;
    }

    public String getAppActivationKey() {
        return "random";
    }

    public String getAppLicenseKey() {
        return "random";
    }

}
