/*
 * Binds the inherited BaseInitializeSDKMethod behaviour to the INIT_SDK event by overriding
 * getRemoteEvent.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.model.Event;

public class InitializeSDKMethod extends BaseInitializeSDKMethod {

	@Override
	protected Event getRemoteEvent() {
		return Event.INIT_SDK;
	}
}
