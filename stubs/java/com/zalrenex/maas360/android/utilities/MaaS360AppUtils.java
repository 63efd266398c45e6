// Stand-in for the maker's utilities library (cannot be had): the MaaS360 agent and companion app
// package names, installed-app checks through the package manager, the app's foreground state
// kept from activity lifecycle callbacks, the calling app of a binder call, and the enterprise
// gateway certificate issuer's identity.
package com.zalrenex.maas360.android.utilities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;

import java.util.List;

/**
 * Package names and app state of MaaS360 apps.
 */
public class MaaS360AppUtils {

	/** The agent packages, in the order they are probed. */
	public enum MaaS360AppPackageNames {
		MAAS360("com.zalrenex.maas360.android.control"),
		MAAS360_BETA("com.zalrenex.maas360.android.control.beta");

		private final String mPackageName;

		MaaS360AppPackageNames(String packageName) {
			mPackageName = packageName;
		}

		public String getPackageName() {
			return mPackageName;
		}

		/** @return true when pkg is one of the agent packages. */
		public static boolean isMaaS360App(String pkg) {
			for (MaaS360AppPackageNames name : values()) {
				if (name.mPackageName.equals(pkg)) {
					return true;
				}
			}
			return false;
		}
	}

	private static final String COMPANION_PREFIX = "com.zalrenex.maas360.android.";
	private static final String KIOSK_PACKAGE = "com.zalrenex.maas360.android.kiosk";

	/**
	 * Issuer of the enterprise gateway's certificate: CN, the whole DN in RFC 2253 form (as
	 * android.net.http.SslCertificate renders it), O and OU.
	 */
	private static final String MEG_CN = "MaaS360 Enterprise Gateway";
	private static final String MEG_O = "Zalrenex";
	private static final String MEG_OU = "MEG";
	private static final String MEG_DN = "CN=" + MEG_CN + ",OU=" + MEG_OU + ",O=" + MEG_O;

	private static Application sRegisteredApplication;
	private static int sStartedActivities;
	private static int sResumedActivities;

	/** ".beta" for the beta agent, "" for the release agent, an unknown one or null. */
	private static String suffix(String maasPkg) {
		return MaaS360AppPackageNames.MAAS360_BETA.getPackageName().equals(maasPkg) ? ".beta" : "";
	}

	public static String getSecureBrowserPackageName(String maasPkg) {
		return COMPANION_PREFIX + "browser" + suffix(maasPkg);
	}

	public static String getSecureViewerPackageName(String maasPkg) {
		return COMPANION_PREFIX + "secureviewer" + suffix(maasPkg);
	}

	public static String getSecureEditorPackageName(String maasPkg) {
		return COMPANION_PREFIX + "secureeditor" + suffix(maasPkg);
	}

	public static String getMaaS360PIMPackageName(String maasPkg) {
		return COMPANION_PREFIX + "pim" + suffix(maasPkg);
	}

	public static String getMaaS360DocsPackageName(String maasPkg) {
		return COMPANION_PREFIX + "docs" + suffix(maasPkg);
	}

	public static String getKioskPackageName() {
		return KIOSK_PACKAGE;
	}

	/** @return true when appPkg is the agent maasPkg or one of its companion apps (kiosk included). */
	public static boolean isInternalMaaS360App(String appPkg, String maasPkg) {
		if (appPkg == null) {
			return false;
		}
		String agent = MaaS360AppPackageNames.MAAS360.getPackageName() + suffix(maasPkg);
		return appPkg.equals(agent) || appPkg.equals(getSecureBrowserPackageName(maasPkg))
				|| appPkg.equals(getSecureViewerPackageName(maasPkg))
				|| appPkg.equals(getSecureEditorPackageName(maasPkg))
				|| appPkg.equals(getMaaS360PIMPackageName(maasPkg))
				|| appPkg.equals(getMaaS360DocsPackageName(maasPkg))
				|| appPkg.equals(KIOSK_PACKAGE);
	}

	public static boolean isSecureBrowserAppInstalled(Context context, String maasPkg) {
		return isValidPackageInstalled(context, getSecureBrowserPackageName(maasPkg));
	}

	public static boolean isSecureViewerAppInstalled(Context context, String maasPkg) {
		return isValidPackageInstalled(context, getSecureViewerPackageName(maasPkg));
	}

	public static boolean isSecureEditorAppInstalled(Context context, String maasPkg) {
		return isValidPackageInstalled(context, getSecureEditorPackageName(maasPkg));
	}

	public static boolean isMaaS360DocsAppInstalled(Context context, String maasPkg) {
		return isValidPackageInstalled(context, getMaaS360DocsPackageName(maasPkg));
	}

	public static boolean isMaaS360PIMAppInstalled(Context context, String maasPkg) {
		return isValidPackageInstalled(context, getMaaS360PIMPackageName(maasPkg));
	}

	/** @return true when pkg is installed and enabled. */
	public static boolean isValidPackageInstalled(Context context, String pkg) {
		if (context == null || pkg == null) {
			return false;
		}
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkg, 0);
			return info.enabled;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * @return true when Secure Mail (of the installed agent) is installed and has an enabled
	 *         activity that composes mail (SENDTO mailto:).
	 */
	public static boolean isSecureEmailConfigured(Context context) {
		if (context == null) {
			return false;
		}
		String agent = null;
		PackageManager pm = context.getPackageManager();
		for (MaaS360AppPackageNames name : MaaS360AppPackageNames.values()) {
			if (isValidPackageInstalled(context, name.getPackageName())) {
				agent = name.getPackageName();
				break;
			}
		}
		String pim = getMaaS360PIMPackageName(agent);
		if (!isValidPackageInstalled(context, pim)) {
			return false;
		}
		Intent compose = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		compose.setPackage(pim);
		List<ResolveInfo> activities = pm.queryIntentActivities(compose, 0);
		return activities != null && !activities.isEmpty();
	}

	/**
	 * @return the package of the app making the current binder call (the agent's package when
	 *         the calling uid shares several), or null when it is unknown.
	 */
	public static String getCallingAppPackageName(Context context) {
		if (context == null) {
			return null;
		}
		String[] packages = context.getPackageManager().getPackagesForUid(Binder.getCallingUid());
		if (packages == null || packages.length == 0) {
			return null;
		}
		for (String pkg : packages) {
			if (MaaS360AppPackageNames.isMaaS360App(pkg)) {
				return pkg;
			}
		}
		return packages[0];
	}

	/**
	 * Counts the application's started and resumed activities from now on; null is ignored and
	 * registering the same application twice counts once.
	 */
	public static synchronized void registerActivityLifeCycleCallbacks(Application application) {
		if (application == null || application == sRegisteredApplication) {
			return;
		}
		sRegisteredApplication = application;
		sStartedActivities = 0;
		sResumedActivities = 0;
		application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
				count(application, 1, 0);
			}

			@Override
			public void onActivityResumed(Activity activity) {
				count(application, 0, 1);
			}

			@Override
			public void onActivityPaused(Activity activity) {
				count(application, 0, -1);
			}

			@Override
			public void onActivityStopped(Activity activity) {
				count(application, -1, 0);
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	private static synchronized void count(Application application, int started, int resumed) {
		if (application == sRegisteredApplication) {
			sStartedActivities = Math.max(0, sStartedActivities + started);
			sResumedActivities = Math.max(0, sResumedActivities + resumed);
		}
	}

	/** @return true while one of the app's activities is resumed. */
	public static synchronized boolean isAppInForeground(Context context) {
		return sResumedActivities > 0;
	}

	/** @return true while one of the app's activities is started (visible, maybe not focused). */
	public static synchronized boolean isAppVisible() {
		return sStartedActivities > 0;
	}

	/**
	 * @return the enterprise gateway certificate issuer's {CName, DName, OName, UName}, as
	 *         android.net.http.SslCertificate.DName reports them for that issuer. The DName is
	 *         "CN=MaaS360 Enterprise Gateway,OU=MEG,O=Zalrenex".
	 */
	public static String[] getMEGDetails() {
		return new String[] {MEG_CN, MEG_DN, MEG_O, MEG_OU};
	}
}
