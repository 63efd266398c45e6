// Stand-in for the maker's ipc library (cannot be had): why the agent deactivated the SDK
// (IMaaS360SDKListener.onMaaSDeactivated).
package com.zalrenex.maas360.android.ipc.util;

public enum DeactivationReason {
	REMOVED_MDM_CONTROL,
	SHARED_DEVICE_SIGNED_OUT,
	CONTAINER_BLOCKED,
	MAAS_UNINSTALLED
}
