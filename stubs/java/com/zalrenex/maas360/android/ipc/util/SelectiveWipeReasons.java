// Stand-in for the maker's ipc library (cannot be had): why the app's data is wiped.
package com.zalrenex.maas360.android.ipc.util;

public enum SelectiveWipeReasons {
	DEACTIVATED_MAAS,
	SHARED_DEVICE_SIGNED_OUT,
	MAAS_NOT_INSTALLED,
	UNSUPPORTED_MAAS_VERSION,
	AUTH_FAILED
}
