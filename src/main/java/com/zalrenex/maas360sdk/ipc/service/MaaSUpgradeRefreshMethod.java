/*
 * Keeps BaseInitializeSDKMethod's behavior unchanged and only reports MAAS_UPGRADE as its event.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.model.Event;

public class MaaSUpgradeRefreshMethod extends BaseInitializeSDKMethod {

	@Override
	protected Event getRemoteEvent() {
		return Event.MAAS_UPGRADE;
	}

}
