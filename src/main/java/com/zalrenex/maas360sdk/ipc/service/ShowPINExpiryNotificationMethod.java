package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

/**
 * Remote call that asks the MaaS360 service to show the PIN expiry notification, passing the
 * shared secret along.
 */
public class ShowPINExpiryNotificationMethod extends MaaS360RemoteMethod {
    @Override
    protected void executeRemoteMethod(MaaS360SDKContextWrapper context, String sharedSecret,
            MaaS360RemoteService remoteService) throws Exception {
        MaaS360IPCUtils.showPINExpiryNotification(remoteService, sharedSecret);
    }

    @Override
    protected Event getRemoteEvent() {
        return Event.SHOW_PIN_EXPIRY_NOTIFICATION;
    }
}
