/*
 * Each lifecycle hook of an SSO base activity calls into an instance of this class. On every call
 * it re-reads the DLP SDK's policy flags and the app's auto-enforce answers, so a policy change
 * takes effect at the next hook with no cached state. Start requests pass through filterIntents
 * and filterIntent, which expand choosers into their share intents and work out which packages
 * each share can reach. The whole start is dropped when any share reaches a package outside the
 * whitelist and carries no whitelisted document type. The only shared state is the static
 * multi-window flag.
 */
package com.zalrenex.maas360sdk.util;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.WindowManager;

import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDK;
import com.zalrenex.maas360.android.utilities.IntentUtils;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.android.utilities.MimeTypeUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.BlankMaskingActivity;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.IMaaS360SDKPolicyAutoEnforceInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The hook through which the SSO base activities (MaaS360SSOActivity,
 * MaaS360SSOAppCompatActivity, and appwrap's activities through its subclass) apply single
 * sign-on and the DLP restrictions that policy hands to {@link MaaS360DLPSDK}: the SSO check on
 * resume and user interaction, dropping shares and exports to apps outside the whitelist,
 * removing copy, cut and share from text selections, and secure windows against screenshots.
 * Each restriction applies only while the policy sets it and the app lets the SDK auto-enforce it.
 */
public class MaaS360SSOActivityUtils {

	private static final String TAG = MaaS360SSOActivityUtils.class.getSimpleName();

	/**
	 * Used by the SDK's own base activities; instances that subclasses create separately still
	 * share the static state.
	 */
	private static final MaaS360SSOActivityUtils sharedInstance = new MaaS360SSOActivityUtils();

	/**
	 * Intent actions that hand content to another app.
	 */
	private static final Set<String> SHARE_ACTIONS = new HashSet<String>(Arrays.asList(
			Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, Intent.ACTION_SENDTO));

	/**
	 * Multi-window state of the app's activities, as last reported by one of them.
	 */
	private static volatile boolean sIsInMultiWindowMode;

	/**
	 * Public so that appwrap's subclass can create its own instance.
	 */
	public MaaS360SSOActivityUtils() {
	}

	public static MaaS360SSOActivityUtils getInstance() {
		return sharedInstance;
	}

	/**
	 * Secures the window while screenshots are restricted.
	 */
	public void onCreate(Activity activity) {
		applyScreenshotRestriction(activity);
	}

	/**
	 * Secures the window while screenshots are restricted and runs the SSO check.
	 */
	public void onResume(Activity activity) {
		applyScreenshotRestriction(activity);
		// Screenshot protection is checked again on every resume because the restriction may have
		// been turned on after onCreate ran.
		checkForSSO();
	}

	/**
	 * Runs the SSO check; the SDK skips it within its time buffer.
	 */
	public void onUserInteraction(Activity activity) {
		// Called for every user interaction; checkForSSO returns early unless the SSO time buffer
		// has been exceeded, so most calls do no SSO work.
		checkForSSO();
	}

	/**
	 * @return the service the activity hands out instead of superService, or null to keep the
	 *         platform's.
	 */
	public Object getSystemService(Object superService, Activity activity, String name) {
		return getSystemService(activity, name);
	}

	/**
	 * @return the service the activity hands out instead of the platform's, or null to keep the
	 *         platform's. No service is replaced.
	 */
	public Object getSystemService(Activity activity, String name) {
		// Because this returns null, the overload that takes superService returns null as well.
		return null;
	}

	/**
	 * @return the intents to start, or null to drop the whole start when one of them is dropped
	 *         (see {@link #filterIntent(Activity, Intent)}).
	 */
	public Intent[] filterIntents(Activity activity, Intent[] intents) {
		if (intents == null) {
			return null;
		}
		// A new array is returned rather than the input one; each element is whatever filterIntent
		// returned, so a null element becomes an empty Intent.
		Intent[] allowed = new Intent[intents.length];
		for (int i = 0; i < intents.length; i++) {
			allowed[i] = filterIntent(activity, intents[i]);
			// One dropped intent drops the whole batch. For example, with three intents where the
			// second reaches an app outside the whitelist, null is returned and none of the three
			// starts.
			if (allowed[i] == null) {
				return null;
			}
		}
		return allowed;
	}

	/**
	 * While share or export is restricted, a share (ACTION_SEND, ACTION_SEND_MULTIPLE,
	 * ACTION_SENDTO, or a chooser over one) is dropped unless every app it can reach is
	 * whitelisted: the DLP SDK's whitelist, the agent and its companion apps. An implicit share
	 * reaches the apps that resolve it. A document of a type the policy whitelists may go to any
	 * app, as the secure viewer's proxy decides.
	 *
	 * @return the intent to start, or null to drop the start.
	 */
	public Intent filterIntent(Activity activity, Intent intent) {
		// The intent-sender starts may have no fill-in intent: an empty one fills in nothing.
		if (intent == null) {
			return new Intent();
		}
		// When neither share nor export is both restricted and enforced, intents pass unchanged
		// and no packages are resolved.
		if (!isShareOrExportRestricted()) {
			return intent;
		}
		List<Intent> shares = new ArrayList<Intent>();
		// A chooser contributes its target and initial intents. An intent that is neither a share
		// nor a chooser yields an empty list, so the loop finds nothing to drop.
		collectShares(intent, shares);
		for (Intent share : shares) {
			// A share passes if either test holds; the document check runs only when some target
			// is outside the whitelist.
			if (!reachesOnlyWhitelistedApps(activity, share) && !carriesWhitelistedDocType(activity, share)) {
				Maas360Logger.i(TAG, "Share to apps outside the whitelist restricted, dropping " + intent);
				return null;
			}
		}
		return intent;
	}

	/**
	 * Nothing to apply: the activity is resumed next.
	 */
	public void onNewIntent(Intent intent, Activity activity) {
	}

	/**
	 * Removes copy, cut and share from a text selection menu while copy-paste is restricted.
	 */
	public void onActionModeStarted(Menu menu, Activity activity) {
		MaaS360DLPSDK dlpSDK = MaaS360DLPSDK.getInstance();
		if (menu == null || dlpSDK == null || !dlpSDK.isRestrictCopyPaste()
				|| !dlpSDK.getAutoEnforceInfo().shouldAutoEnforceRestrictCopyPaste()) {
			return;
		}
		menu.removeItem(android.R.id.copy);
		menu.removeItem(android.R.id.cut);
		// Only these three items are removed; paste and select-all stay available.
		menu.removeItem(android.R.id.shareText);
	}

	public static void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
		// Written by whichever activity last reports a change, so when activities are in different
		// states the flag follows the most recent report.
		sIsInMultiWindowMode = isInMultiWindowMode;
	}

	/**
	 * @return true if the app's activities last reported multi-window mode.
	 */
	public static boolean isInMultiWindowMode() {
		return sIsInMultiWindowMode;
	}

	/**
	 * Starts the masking screen over the given running activity.
	 */
	public static void startMaskingActivity(Activity activity) {
		Maas360Logger.i(TAG, "Starting masking activity over " + activity);
		// The activity is used as the context rather than the application, so the start needs no
		// new-task flag.
		activity.startActivity(new Intent(activity, BlankMaskingActivity.class));
	}

	private static void checkForSSO() {
		// Returns before touching the shared context when the SDK is not activated. The catch
		// below still handles the exception that getSharedInstance declares.
		if (!MaaS360SDKContextWrapper.isSDKActivated()) {
			return;
		}
		try {
			MaaS360SDKContextWrapper sdkContext = MaaS360SDKContextWrapper.getSharedInstance(false);
			if (sdkContext.getAutoEnforceInfo().shouldAutoEnforceSSO()
					&& sdkContext.exceedsSSOTimeBuffer(System.currentTimeMillis())) {
				sdkContext.checkForSSO(false, true);
			}
		} catch (MaaS360SDKNotActivatedException e) {
			Maas360Logger.d(TAG, e.getMessage());
		}
	}

	private static void applyScreenshotRestriction(Activity activity) {
		MaaS360DLPSDK dlpSDK = MaaS360DLPSDK.getInstance();
		if (dlpSDK != null && dlpSDK.isRestrictScreenshot()
				&& dlpSDK.getAutoEnforceInfo().shouldAutoEnforceRestrictScreenshot()
				&& activity.getWindow() != null) {
			// The flag is only ever added here, never cleared. A window that was already secured
			// stays secure after the restriction is lifted.
			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
		}
	}

	private static boolean isShareOrExportRestricted() {
		MaaS360DLPSDK dlpSDK = MaaS360DLPSDK.getInstance();
		if (dlpSDK == null) {
			return false;
		}
		IMaaS360SDKPolicyAutoEnforceInfo autoEnforceInfo = dlpSDK.getAutoEnforceInfo();
		// Either restriction is enough. For example, a share restriction that is not
		// auto-enforced, combined with an export restriction that is, still counts as restricted.
		return (dlpSDK.isRestrictShare() && autoEnforceInfo.shouldAutoEnforceRestrictShare())
				|| (dlpSDK.isRestrictExport() && autoEnforceInfo.shouldAutoEnforceRestrictExport());
	}

	/**
	 * Adds the share intents in intent: itself, or a chooser's target and initial intents.
	 */
	private static void collectShares(Intent intent, List<Intent> shares) {
		// A null action is neither in the set nor equal to ACTION_CHOOSER, so such an intent adds
		// nothing.
		if (SHARE_ACTIONS.contains(intent.getAction())) {
			shares.add(intent);
		} else if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			// The recursion also handles a chooser nested inside another chooser's target or
			// initial intents.
			Intent target = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			if (target != null) {
				collectShares(target, shares);
			}
			Parcelable[] initialIntents = intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
			if (initialIntents != null) {
				for (Parcelable initial : initialIntents) {
					// Entries of the initial-intents array that are not Intents are skipped
					// instead of failing the cast.
					if (initial instanceof Intent) {
						collectShares((Intent) initial, shares);
					}
				}
			}
		}
	}

	/**
	 * @return true if the share carries a document (its data or stream) whose type, by file name
	 *         or else by mime type, the policy whitelists.
	 */
	private static boolean carriesWhitelistedDocType(Activity activity, Intent share) {
		// Only one document is checked: the data URI if it is set, otherwise the single stream
		// extra.
		Uri document = share.getData() != null ? share.getData() : (Uri) share.getParcelableExtra(Intent.EXTRA_STREAM);
		if (document == null) {
			return false;
		}
		// The file name is tried first; only when it gives no extension is the share's mime type
		// mapped to one instead.
		String extension = MimeTypeUtils.getExtensionForFileName(IntentUtils.getFileNameFromUri(document, activity));
		if (TextUtils.isEmpty(extension)) {
			extension = MimeTypeUtils.getExtensionFromMimeType(share.getType());
		}
		try {
			Set<String> whitelistedDocTypes = MaaS360SDKContextWrapper.getSharedInstance(false).getPolicy()
					.getWhitelistedDocTypes();
			// Only the extension is lowercased; the whitelist's entries are compared exactly as
			// they are stored.
			return extension != null && whitelistedDocTypes != null
					&& whitelistedDocTypes.contains(extension.toLowerCase());
		} catch (MaaS360SDKNotActivatedException e) {
			return false;
		}
	}

	private static boolean reachesOnlyWhitelistedApps(Activity activity, Intent share) {
		String maasPackage = null;
		try {
			maasPackage = MaaS360SDKContextWrapper.getSharedInstance(true).getInstalledMaaSApp();
		} catch (MaaS360SDKNotActivatedException e) {
			// Not initialized: companion apps count as those of the release agent.
		}
		Set<String> whitelistedApps = MaaS360DLPSDK.getInstance().getWhitelistedApps();
		Set<String> targets = new HashSet<String>();
		// Targets are chosen by precedence: an explicit component names one package, otherwise an
		// explicit package, otherwise every package whose activities resolve the intent.
		if (share.getComponent() != null) {
			targets.add(share.getComponent().getPackageName());
		} else if (share.getPackage() != null) {
			targets.add(share.getPackage());
		} else {
			// If nothing resolves, targets stays empty and the loop below returns true, so a share
			// that no app can handle passes.
			List<ResolveInfo> resolved = activity.getPackageManager().queryIntentActivities(share, 0);
			for (ResolveInfo info : resolved) {
				targets.add(info.activityInfo.packageName);
			}
		}
		for (String target : targets) {
			// A single target that is outside both the whitelist and the agent's internal apps is
			// enough to return false.
			if (!whitelistedApps.contains(target)
					&& !MaaS360AppUtils.isInternalMaaS360App(target, maasPackage)) {
				return false;
			}
		}
		return true;
	}
}
