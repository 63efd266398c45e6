// Stand-in for the maker's DLP SDK library (cannot be had): the Application base class of managed
// apps (appwrap's MaaS360AppWrapApplication extends it). It keeps the running instance, tracks
// whether the app has activities started and tells subclasses when the app goes to background.
package com.zalrenex.maas360.android.dlpsdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;

/**
 * Application base class of managed apps.
 */
public class MaaS360SecureApplication extends Application {

	private static volatile MaaS360SecureApplication sApplication;

	/**
	 * Number of started and not yet stopped activities; main thread only.
	 */
	private int mStartedActivities;

	/**
	 * @return the running application, null before its onCreate.
	 */
	public static MaaS360SecureApplication getApplication() {
		return sApplication;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		sApplication = this;
		MaaS360AppUtils.registerActivityLifeCycleCallbacks(this);
		registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStarted(Activity activity) {
				mStartedActivities++;
			}

			@Override
			public void onActivityStopped(Activity activity) {
				if (mStartedActivities > 0) {
					mStartedActivities--;
				}
				// A configuration change stops and restarts the activity; that is no background.
				if (mStartedActivities == 0 && !activity.isChangingConfigurations()) {
					onAppBackground();
				}
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
			}

			@Override
			public void onActivityPaused(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}
		});
	}

	/**
	 * @return the local port of the proxy the app prefers for gateway traffic, -1 for none.
	 */
	public int getDefaultProxy() {
		return -1;
	}

	/**
	 * @return true if one of the app's activities is in the foreground.
	 */
	public boolean isAppInForeground() {
		return MaaS360AppUtils.isAppInForeground(this);
	}

	/**
	 * Called on the main thread when the app's last started activity stops.
	 */
	protected void onAppBackground() {
	}

	/**
	 * @return true while the app blocks access to its UI; this base class never does.
	 */
	public boolean isUIAccessBlocked() {
		return false;
	}
}
