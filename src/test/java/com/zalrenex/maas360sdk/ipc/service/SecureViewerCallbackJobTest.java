/*
 * Tests the proxy activity that handles the Secure Viewer's callback actions (save, edit, e-mail,
 * share). Setup activates the SDK with a policy that turns off save-as and share, and then clears
 * the record of started activities. Each test installs fake handler apps in Robolectric's package
 * manager, builds a callback intent and runs the proxy. It then checks which activity was started,
 * which dialog or chooser was offered, or which toast appeared. Later policy changes reach the SDK
 * through a POLICY_CHANGE event followed by AgentHost.idle().
 */
package com.zalrenex.maas360sdk.ipc.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Parcelable;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360sdk.external.CompanionAppJobsTest;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.IpcTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The Secure Viewer's callbacks (save, edit, e-mail, share) reach the proxy activity, which does what
 * policy allows: only the mail and share apps the policy lets the document go to are offered.
 */
@RunWith(RobolectricTestRunner.class)
public class SecureViewerCallbackJobTest extends IpcTestBase {
	/**
	 * Prefix for the callback actions. For example, callback("EMAIL", ...) gives the action VIEWER
	 * + "EMAIL".
	 */
	private static final String VIEWER = "com.zalrenex.maas360.android.secureviewer.";
	/**
	 * The package placed on the whitelist by setup. OTHER is never whitelisted by exportPolicy.
	 */
	private static final String ALLOWED = "com.example.allowed";
	private static final String OTHER = "com.example.other";
	private static final Uri PDF = Uri.parse("content://com.example.files/report.pdf");

	/**
	 * Shadow of the application. It records the activities started through the app, which the
	 * tests read with getNextStartedActivity.
	 */
	private ShadowApplication started;

	@Before
	public void activated() throws Exception {
		installAgent();
		// The policy and the wipe status are set on the fake agent before activation, so the SDK
		// reads them while it activates.
		MaaS360RemoteService.policy = exportPolicy(ALLOWED);
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus(false, false, null);
		initAndActivate(new AutoEnforce(false, false));
		started = shadowOf(app);
		// Drops any activity started during activation, so that each test sees only the starts it
		// causes itself.
		started.clearNextStartedActivities();
	}

	/** Save-as (export) off: documents may only go to Secure Mail and the whitelisted apps. */
	private static MaaS360Policy exportPolicy(String... whitelisted) {
		// Starts from the companion-app policy and turns off save-as and share. Called with no
		// arguments, the whitelist is empty; the share test uses this to leave no allowed app.
		MaaS360Policy policy = CompanionAppJobsTest.companionPolicy(true);
		policy.setSaveAsAllowed(false);
		policy.setShareAllowed(false);
		policy.setWhiteListedApps(new HashSet<String>(Arrays.asList(whitelisted)));
		return policy;
	}

	/** Installs an app with an exported activity answering the filter. */
	private static void installHandler(String packageName, IntentFilter filter) throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		ActivityInfo activity = new ActivityInfo();
		activity.packageName = packageName;
		activity.name = packageName + ".Main";
		// The activity is exported so that intents from the test app can resolve to it.
		activity.exported = true;
		activity.applicationInfo = info.applicationInfo;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		pm.addOrUpdateActivity(activity);
		// The filter is bound to the component "<package>.Main". uninstall rebuilds that same name
		// to remove it.
		pm.addIntentFilterForActivity(new ComponentName(packageName, activity.name), filter);
	}

	private static void uninstall(String packageName) {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName activity = new ComponentName(packageName, packageName + ".Main");
		// Removes the filter, then the activity, then the package, which reverses the order of
		// installHandler.
		pm.clearIntentFilterForActivity(activity);
		pm.removeActivity(activity);
		pm.removePackage(packageName);
	}

	private static IntentFilter mailFilter() {
		// Matches only ACTION_SENDTO with a mailto scheme. A handler installed with this filter
		// does not answer ACTION_SEND.
		IntentFilter filter = new IntentFilter(Intent.ACTION_SENDTO);
		filter.addDataScheme("mailto");
		return filter;
	}

	private static IntentFilter shareFilter() throws Exception {
		// Matches ACTION_SEND for any MIME type. This IntentFilter constructor can throw
		// MalformedMimeTypeException, which is why the method declares Exception.
		return new IntentFilter(Intent.ACTION_SEND, "*/*");
	}

	private static Intent callback(String action, Uri uri, String type) {
		// Builds the callback with the URI and MIME type but no component. runProxy gives it to
		// the proxy directly, and the broadcast test sets the receiver itself.
		return new Intent(VIEWER + action).setDataAndType(uri, type);
	}

	private Activity runProxy(Intent intent) {
		// setup() runs the lifecycle through create, start and resume, so the proxy has acted on
		// the intent by the time the activity is returned. Tests then check isFinishing on it.
		return Robolectric.buildActivity(MaaS360SecureViewerCallbackProxyActivity.class, intent).setup().get();
	}

	@Test
	public void callbackBroadcastOpensTheProxyWhileTheAppIsVisible() throws Exception {
		Intent save = callback("SAVE_TO_DOCSTORE", PDF, "application/pdf")
				.setComponent(new ComponentName(app, MaaS360SecureViewerCallbackReceiver.class));
		app.sendBroadcast(save);
		AgentHost.idle();
		assertNull(started.getNextStartedActivity());

		Robolectric.buildActivity(Activity.class).setup();
		// Forgets any start caused by setting up the activity, so the next read gives the proxy.
		started.clearNextStartedActivities();
		app.sendBroadcast(save);
		AgentHost.idle();
		Intent proxy = started.getNextStartedActivity();
		assertEquals(MaaS360SecureViewerCallbackProxyActivity.class.getName(), proxy.getComponent().getClassName());
		assertEquals(save.getAction(), proxy.getAction());
		assertEquals(PDF, proxy.getData());
	}

	@Test
	public void saveAndEditCallbacksStartDocStoreAndEditor() throws Exception {
		CompanionAppJobsTest.installApp(CompanionAppJobsTest.DOCS);
		CompanionAppJobsTest.installApp(CompanionAppJobsTest.EDITOR);

		// A save callback is turned into the doc store's own action, and the proxy finishes at
		// once because it shows nothing.
		Activity proxy = runProxy(callback("SAVE_TO_DOCSTORE", PDF, "application/pdf"));
		assertEquals("com.zalrenex.maas360.docstore_SAVE_TO_DOCSTORE", started.getNextStartedActivity().getAction());
		assertTrue(proxy.isFinishing());

		Uri notes = Uri.parse("content://com.example.files/notes.txt");
		runProxy(callback("SECURE_EDIT", notes, "text/plain"));
		Intent edit = started.getNextStartedActivity();
		assertEquals("com.zalrenex.maas360.android.secureeditor.SECURE_EDIT", edit.getAction());
		// The edit intent is sent explicitly to the editor package and carries the document URI.
		assertEquals(CompanionAppJobsTest.EDITOR, edit.getPackage());
		assertEquals(notes, edit.getData());
	}

	@Test
	public void emailCallbackOffersOnlyTheMailAppsPolicyAllows() throws Exception {
		// Three e-mail apps are installed. MAIL and ALLOWED are permitted by the policy and OTHER
		// is not, so the chooser lists two items.
		installHandler(CompanionAppJobsTest.MAIL, mailFilter());
		installHandler(ALLOWED, mailFilter());
		installHandler(OTHER, mailFilter());

		Activity proxy = runProxy(callback("EMAIL", PDF, "application/pdf"));
		AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
		ShadowAlertDialog shadowChooser = shadowOf(chooser);
		assertEquals(2, shadowChooser.getItems().length);
		// The proxy stays open while the chooser dialog is shown, and only finishes after a choice
		// or when there is nothing to offer.
		assertFalse(proxy.isFinishing());
		shadowChooser.clickOnItem(0);
		// The choice is started from the proxy, so the proxy's shadow records it and the
		// application's shadow does not.
		Intent mail = shadowOf(proxy).getNextStartedActivity();
		assertEquals(CompanionAppJobsTest.MAIL, mail.getComponent().getPackageName());
		assertEquals(PDF, mail.getParcelableExtra(Intent.EXTRA_STREAM));
		// Item 0 is the MAIL app. The intent carries the document as EXTRA_STREAM plus the
		// from_SDK flag.
		assertTrue(mail.getBooleanExtra("from_SDK", false));

		uninstall(CompanionAppJobsTest.MAIL);
		// With MAIL gone only ALLOWED is left. A single candidate is started directly, without a
		// dialog.
		runProxy(callback("EMAIL", PDF, "application/pdf"));
		assertEquals(ALLOWED, started.getNextStartedActivity().getComponent().getPackageName());

		uninstall(ALLOWED);
		// With no permitted mail app left, the proxy shows a toast, starts nothing and finishes.
		proxy = runProxy(callback("EMAIL", PDF, "application/pdf"));
		assertEquals("No e-mail apps found", ShadowToast.getTextOfLatestToast());
		assertNull(started.getNextStartedActivity());
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void shareCallbackOffersOnlyWhitelistedApps() throws Exception {
		installHandler(CompanionAppJobsTest.MAIL, shareFilter());
		installHandler(ALLOWED, shareFilter());
		installHandler(ALLOWED + ".second", shareFilter());
		installHandler(OTHER, shareFilter());
		MaaS360RemoteService.policy = exportPolicy(ALLOWED, ALLOWED + ".second");
		// The new policy reaches the SDK only through this event; without the event and the idle
		// that follows, the old whitelist would still apply.
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();

		runProxy(callback("SHAREFILE", PDF, "application/pdf"));
		Intent chooser = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// A system chooser holds one target in EXTRA_INTENT and the rest in EXTRA_INITIAL_INTENTS.
		// One plus one gives the two whitelisted apps.
		Intent first = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Parcelable[] more = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		assertEquals(1, more.length);
		String[] offered = {first.getPackage(), ((Intent) more[0]).getPackage()};
		// The order of the targets is not fixed, so the package names are sorted before comparing.
		Arrays.sort(offered);
		assertArrayEquals(new String[] {ALLOWED, ALLOWED + ".second"}, offered);
		assertEquals(PDF, first.getParcelableExtra(Intent.EXTRA_STREAM));

		// An empty whitelist leaves no share target, so the proxy shows a toast and starts
		// nothing.
		MaaS360RemoteService.policy = exportPolicy();
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		runProxy(callback("SHAREFILE", PDF, "application/pdf"));
		assertEquals("No application found to perform this action", ShadowToast.getTextOfLatestToast());
		assertNull(started.getNextStartedActivity());
	}

	/** A whitelisted document type may go to any app; the share filter lets it through as the proxy does. */
	@Test
	public void whitelistedDocTypeReachesAppsOutsideTheWhitelist() throws Exception {
		// Neither OTHER, which only handles mail, nor shareApp, which only handles send, is
		// whitelisted. A CSV document still reaches both because its type is whitelisted.
		String shareApp = OTHER + ".share";
		installHandler(OTHER, mailFilter());
		installHandler(shareApp, shareFilter());
		MaaS360Policy policy = exportPolicy(ALLOWED);
		policy.setWhitelistedDocTypes(Collections.singleton("csv"));
		MaaS360RemoteService.policy = policy;
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		Uri csv = Uri.parse("content://com.example.files/contacts.csv");

		Activity proxy = runProxy(callback("EMAIL", csv, "text/csv"));
		// OTHER is the only mail app, so it is started directly rather than through a chooser.
		assertEquals(OTHER, started.getNextStartedActivity().getComponent().getPackageName());
		runProxy(callback("SHAREFILE", csv, "text/csv"));
		Intent chooser = started.getNextStartedActivity();
		assertEquals(shareApp, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());

		// A PDF send to shareApp started from the proxy is not recorded, so the exemption for CSV
		// does not carry over to other document types.
		proxy.startActivity(new Intent(Intent.ACTION_SEND).setType("application/pdf")
				.putExtra(Intent.EXTRA_STREAM, PDF).setPackage(shareApp));
		assertNull("another type still only goes to whitelisted apps", started.getNextStartedActivity());
	}
}
