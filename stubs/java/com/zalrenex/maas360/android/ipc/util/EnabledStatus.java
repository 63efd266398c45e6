// Stand-in for the maker's ipc library (cannot be had): a policy setting that may be on or off.
package com.zalrenex.maas360.android.ipc.util;

public enum EnabledStatus {
	ENABLED,
	DISABLED
}
