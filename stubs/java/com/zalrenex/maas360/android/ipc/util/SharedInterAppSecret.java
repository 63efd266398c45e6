// Stand-in for the maker's ipc library (cannot be had): the secret shared with each agent package, kept in the
// app's private SharedPreferences.
package com.zalrenex.maas360.android.ipc.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedInterAppSecret {
	private static final String PREFERENCES = "com.zalrenex.maas360.android.ipc.SHARED_INTER_APP_SECRET";

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	/** @return the secret shared with the agent package, or null if none was exchanged */
	public static String getSharedSecret(Context context, String maasPackage) {
		return preferences(context).getString(maasPackage, null);
	}

	public static void setSharedSecret(Context context, String maasPackage, String secret) {
		preferences(context).edit().putString(maasPackage, secret).commit();
	}

	/** Forgets the secrets of all agent packages. */
	public static void deleteAll(Context context) {
		preferences(context).edit().clear().commit();
	}
}
