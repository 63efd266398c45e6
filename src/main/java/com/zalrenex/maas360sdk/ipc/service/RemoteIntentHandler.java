/*
 * Handles two kinds of broadcast. On a full package removal, it deactivates the SDK when the app
 * from getInstalledMaaSApp is removed, or, if no app is recorded, when the package manager finds
 * none installed. Every other intent must map to an Event through Utils.getEvent.
 * MAAS_APP_INITIALIZED triggers reactivation, MAAS_UPGRADE records the SDK version and runs
 * MaaSUpgradeRefreshMethod, and all other events run HandleEventUpdateMethod on the shared
 * MaaS360SDKContextWrapper.
 */
package com.zalrenex.maas360sdk.ipc.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.util.DeactivationReason;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKInitializationException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

/**
 * Receives notifications from MaaS360 and package removal broadcasts.
 */

public class RemoteIntentHandler extends BroadcastReceiver {

	private static final String TAG = RemoteIntentHandler.class.getSimpleName();

	@Override
	public void onReceive(Context context, Intent intent) {

		if (null == intent) {
			return;
		}

		Maas360Logger.d(TAG, "Received Intent ", intent.getAction());

		if (android.content.Intent.ACTION_PACKAGE_FULLY_REMOVED
				.equals(intent.getAction())) {
			Uri uri = intent.getData();
			// For package broadcasts, the scheme-specific part of the data Uri is the package
			// name.
			String packageName = uri != null ? uri.getSchemeSpecificPart()
					: null;

			// look for MaaS360 apps.
			try {
				boolean shouldDeactivate = false;
				// May throw MaaS360SDKNotActivatedException; the catch below then ignores the
				// removal.
				MaaS360SDKContextWrapper sharedInstance = MaaS360SDKContextWrapper
						.getSharedInstance(false);

				String installedMaaSAppPackageName = sharedInstance
						.getInstalledMaaSApp();

				// With a recorded package name, only the removal of that package deactivates the
				// SDK. With none recorded, the SDK is deactivated whenever the package manager
				// finds no matching app, whatever package was removed.
				if (null != installedMaaSAppPackageName) {
					// check if the package that was removed was MaaS
					if (null != packageName
							&& packageName
									.equals(installedMaaSAppPackageName)) {
						shouldDeactivate = true;
					}
				} else {
					// query the package manager for an installed MaaS app.
					PackageInfo maasPackage = sharedInstance
							.getInstalledMaaSAppPackageFromPackageManager();

					installedMaaSAppPackageName = maasPackage != null ? maasPackage.packageName
							: null;

					if (null == installedMaaSAppPackageName) {
						shouldDeactivate = true;
					}
				}

				if (shouldDeactivate) {
					Maas360Logger.i(TAG, "MaaS uninstalled. Deactivating SDK.");
					// The SDK is deactivated before the listener is told. Without a listener, only
					// the notification is skipped.
					sharedInstance.onSDKDeactivated(SelectiveWipeReasons.MAAS_NOT_INSTALLED);
					if (sharedInstance.getListener() != null) {
						sharedInstance.getListener().onMaaSDeactivated(
								DeactivationReason.MAAS_UNINSTALLED);
					} else {
						Maas360Logger.i(TAG, "Listener not registered.");
					}
				}
			} catch (MaaS360SDKNotActivatedException e) {
				Maas360Logger.i(TAG,
						"SDK not activated, ignoring package removed broadcast.");
			}
			return;
		}

		// Null means the intent carries no event this handler knows, so it is logged and dropped.
		Event event = Utils.getEvent(intent);
		if (event == null) {
			Maas360Logger.d(TAG,
					"Don't know how to handle intent " + intent);
			return;
		}

		Maas360Logger.i(TAG, "Received event ", event.name(), " from MaaS");

		MaaS360SDKContextWrapper sharedInstance = null;
		try {
			// Wipe events call getSharedInstance with true and other events with false; a
			// MaaS360SDKNotActivatedException from either drops the event.
			if (Utils.isAWipeEvent(event)) {
				sharedInstance = MaaS360SDKContextWrapper
						.getSharedInstance(true);
			} else if (event == Event.MAAS_APP_INITIALIZED) {
				// MaaS has finished initializing; activate the SDK if it is not activated yet.
				activateSDKAfterMaaSInitialized();
				return;
			} else {
				sharedInstance = MaaS360SDKContextWrapper
						.getSharedInstance(false);
			}
		} catch (MaaS360SDKNotActivatedException e) {
			Maas360Logger.e(TAG, "SDK is not activated. Ignoring ",
					event.name());
			return;
		}

		if (event == Event.MAAS_UPGRADE) {
			Maas360Logger.i(TAG, "MaaS Upgrade Event Received");
			// -1 marks a missing extra, so the stored version is left unchanged when none is sent.
			int sdkVersion = intent.getIntExtra(
					"MAAS360_SDK_VERSION", -1);
			if (sdkVersion != -1) {
				sharedInstance.setMaaSSDKVersion(sdkVersion);
			}
			sharedInstance.executeRemoteMethod(new MaaSUpgradeRefreshMethod());
		} else {
			// fire the event
			sharedInstance.executeRemoteMethod(new HandleEventUpdateMethod(event,
					intent));
		}

	}

	/**
	 * Calls reauthenticateSDK only when isSDKActivated is false. Both exceptions are logged as
	 * warnings and not rethrown, so onReceive completes either way.
	 */
	private void activateSDKAfterMaaSInitialized() {
		try {
			if (!MaaS360SDK.isSDKActivated()) {
				MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper
						.getSharedInstance(true);
				contextWrapper.reauthenticateSDK();
			}
		} catch (MaaS360SDKNotActivatedException e) {
			Maas360Logger.w(TAG, e, "MaaS360SDKNotActivatedException");
		} catch (MaaS360SDKInitializationException e) {
			Maas360Logger.w(TAG, e, "MaaS360SDKInitializationException");
		}
	}

}
