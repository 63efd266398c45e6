/*
 * Checks that the SDK's companion-app calls start an activity only when three things hold: the
 * policy enables that app, its package is installed, and no selective wipe is enforced; otherwise
 * they return false. Each test starts from an activated SDK with every companion app enabled by
 * policy, none installed, and no wipe. Packages are then added to Robolectric's package manager,
 * and the intents the application starts are read back from its shadow. Policy and wipe changes
 * reach the SDK only when the agent sends the matching event, so tests set MaaS360RemoteService
 * fields and then call agentSends.
 */
package com.zalrenex.maas360sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.IpcTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.Arrays;

/** Launches of the MaaS360 companion apps, as policy, installed apps and wipe state allow. */
@RunWith(RobolectricTestRunner.class)
public class CompanionAppJobsTest extends IpcTestBase {
	/**
	 * Package names the launched intents are expected to target; installApp takes them to make
	 * each companion app visible to the package manager.
	 */
	public static final String BROWSER = "com.zalrenex.maas360.android.browser";
	public static final String VIEWER = "com.zalrenex.maas360.android.secureviewer";
	public static final String EDITOR = "com.zalrenex.maas360.android.secureeditor";
	public static final String MAIL = "com.zalrenex.maas360.android.pim";
	public static final String DOCS = "com.zalrenex.maas360.android.docs";
	/**
	 * Action of the activity started instead when mail or the doc store is asked for but is not
	 * installed.
	 */
	private static final String INSTALL_PROMPT = "com.zalrenex.maas360.INSTALL_FIRST_PARTY_APP";

	/**
	 * Shadow of the application. Its queue of started activities is how each test sees what was
	 * launched, and getNextStartedActivity gives null when nothing was.
	 */
	private ShadowApplication started;

	/** A policy with all companion apps on or off. */
	public static MaaS360Policy companionPolicy(boolean enabled) {
		// Sharing is always allowed here, whatever value enabled has, so only the four companion
		// flags vary between the two policies.
		MaaS360Policy policy = policy("companions", true);
		policy.setSecureBrowserEnabled(enabled);
		policy.setSecureViewerEnabled(enabled);
		policy.setSecureEditorEnabled(enabled);
		policy.setSecureEmailEnabled(enabled);
		policy.setShareAllowed(true);
		return policy;
	}

	public static PackageInfo installApp(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// Registering the package with the shadow package manager makes the SDK's installed checks
		// return true from then on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		return info;
	}

	@Before
	public void activated() throws Exception {
		installAgent();
		MaaS360RemoteService.policy = companionPolicy(true);
		// No wipe is enforced, so launches are gated only by policy and installed packages.
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus(false, false, null);
		initAndActivate(new AutoEnforce(false, false));
		assertTrue(MaaS360SDK.isSDKActivated());
		started = shadowOf(app);
		// Clearing the queue means each test's first getNextStartedActivity sees only launches
		// made after activation.
		started.clearNextStartedActivities();
	}

	private static void agentSends(Event event) {
		MaaS360RemoteService.sendEvent(event);
		// The event is handled asynchronously, so idling runs the SDK's handling before the caller
		// checks the result.
		AgentHost.idle();
	}

	@Test
	public void secureBrowserOpensUrlsWhenInstalledAndAllowed() throws Exception {
		String url = "https://intranet.example.com/";
		// The browser is enabled by policy but not installed yet, so it counts as disabled and
		// nothing is launched.
		assertFalse(MaaS360SDK.isSecureBrowserEnabled());
		assertFalse(MaaS360SDK.openURLInSecureBrowser(app, url));
		assertNull(started.getNextStartedActivity());

		installApp(BROWSER);
		assertTrue(MaaS360SDK.isSecureBrowserEnabled());
		assertTrue(MaaS360SDK.openURLInSecureBrowser(app, url));
		Intent intent = started.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(BROWSER, intent.getPackage());
		assertEquals(Uri.parse(url), intent.getData());

		// Turning the policy off has no effect until POLICY_CHANGE is sent, even though the
		// browser is still installed.
		MaaS360RemoteService.policy = companionPolicy(false);
		agentSends(Event.POLICY_CHANGE);
		assertFalse(MaaS360SDK.isSecureBrowserEnabled());
		assertFalse(MaaS360SDK.openURLInSecureBrowser(app, url));
		assertNull(started.getNextStartedActivity());
	}

	@Test
	public void secureMailComposesWithOneOrSeveralAttachments() throws Exception {
		Uri a = Uri.parse("content://com.example.files/a.pdf");
		Uri b = Uri.parse("content://com.example.files/b.pdf");
		String[] to = {"bob@example.com"};
		assertFalse(MaaS360SDK.isMaaS360MailInstalled());
		// Without mail installed, the call returns false but still starts the install prompt,
		// carrying app identifier 4.
		assertFalse(MaaS360SDK.composeInSecureMail(app, to, null, null, "Hi", "Text",
				new ArrayList<Uri>(Arrays.asList(a))));
		Intent prompt = started.getNextStartedActivity();
		assertEquals(INSTALL_PROMPT, prompt.getAction());
		assertEquals(4, prompt.getIntExtra("INSTALL_ACTIVITY_APP_IDENTIFIER", 0));

		installApp(MAIL);
		assertTrue(MaaS360SDK.isMaaS360MailInstalled());
		assertTrue(MaaS360SDK.composeInSecureMail(app, to, null, null, "Hi", "Text",
				new ArrayList<Uri>(Arrays.asList(a))));
		// A single attachment goes out as one EXTRA_STREAM on the SENDTO action.
		Intent one = started.getNextStartedActivity();
		assertEquals("com.zalrenex.maas360.email.intent.action.SENDTO", one.getAction());
		assertEquals(a, one.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Hi", one.getStringExtra(Intent.EXTRA_SUBJECT));

		// Two attachments switch the action to SENDMULTIPLETO, with the whole list as
		// EXTRA_STREAM. Null recipients, subject and body are accepted.
		assertTrue(MaaS360SDK.composeInSecureMail(app, null, null, null, null, null,
				new ArrayList<Uri>(Arrays.asList(a, b))));
		Intent several = started.getNextStartedActivity();
		assertEquals("com.zalrenex.maas360.email.intent.action.SENDMULTIPLETO", several.getAction());
		assertEquals(Arrays.asList(a, b), several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void secureViewerShowsDocumentsOfKnownType() throws Exception {
		assertFalse(MaaS360SDK.isSecureViewerEnabled());
		installApp(VIEWER);
		assertTrue(MaaS360SDK.isSecureViewerEnabled());

		Uri pdf = Uri.parse("content://com.example.files/report.pdf");
		assertTrue(MaaS360SDK.viewDocument(app, pdf));
		Intent intent = started.getNextStartedActivity();
		assertEquals("com.zalrenex.maas360.android.secureviewer.SECURE_VIEW", intent.getAction());
		assertEquals(VIEWER, intent.getPackage());
		assertEquals(pdf, intent.getData());
		assertEquals("application/pdf", intent.getType());
		// The viewer is opened without its edit button. The default of true makes this check fail
		// if the extra is absent.
		assertFalse(intent.getBooleanExtra("showEditButton", true));

		// A URI with an unrecognised extension and a null URI both return false without launching
		// anything.
		assertFalse(MaaS360SDK.viewDocument(app, Uri.parse("content://com.example.files/data.zzqx")));
		assertFalse(MaaS360SDK.viewDocument(app, null));
		assertNull(started.getNextStartedActivity());
	}

	@Test
	public void secureEditorEditsSupportedDocuments() throws Exception {
		Uri text = Uri.parse("content://com.example.files/notes.txt");
		assertFalse(MaaS360SDK.editDocument(app, text));
		installApp(EDITOR);
		assertTrue(MaaS360SDK.isSecureEditorEnabled());

		assertTrue(MaaS360SDK.editDocument(app, text));
		Intent intent = started.getNextStartedActivity();
		assertEquals("com.zalrenex.maas360.android.secureeditor.SECURE_EDIT", intent.getAction());
		assertEquals(EDITOR, intent.getPackage());
		assertEquals("text/plain", intent.getType());

		// The editor takes text/plain but refuses a PDF that the viewer accepts.
		assertFalse(MaaS360SDK.editDocument(app, Uri.parse("content://com.example.files/report.pdf")));
		assertNull(started.getNextStartedActivity());
	}

	@Test
	public void docStoreSavesNamedDocuments() throws Exception {
		Uri pdf = Uri.parse("content://com.example.files/report.pdf");
		assertFalse(MaaS360SDK.isMaaS360DocsInstalled());
		// With docs not installed, the call returns false and starts the install prompt with
		// identifier 1.
		assertFalse(MaaS360SDK.saveDocumentToDocStore(app, pdf));
		Intent prompt = started.getNextStartedActivity();
		assertEquals(INSTALL_PROMPT, prompt.getAction());
		assertEquals(1, prompt.getIntExtra("INSTALL_ACTIVITY_APP_IDENTIFIER", 0));

		installApp(DOCS);
		assertTrue(MaaS360SDK.isMaaS360DocsInstalled());
		assertTrue(MaaS360SDK.saveDocumentToDocStore(app, pdf));
		Intent intent = started.getNextStartedActivity();
		assertEquals("com.zalrenex.maas360.docstore_SAVE_TO_DOCSTORE", intent.getAction());
		assertEquals(pdf, intent.getData());

		// A URI without a file extension is refused, and so is null.
		assertFalse(MaaS360SDK.saveDocumentToDocStore(app, Uri.parse("content://com.example.files/report")));
		assertFalse(MaaS360SDK.saveDocumentToDocStore(app, null));
		assertNull(started.getNextStartedActivity());
	}

	@Test
	public void nothingIsLaunchedWhileTheSelectiveWipeIsEnforced() throws Exception {
		for (String pkg : new String[] {BROWSER, VIEWER, EDITOR, MAIL, DOCS}) {
			installApp(pkg);
		}
		// The SDK learns of the enforced wipe only through the SELECTIVE_WIPE_STATUS_CHANGE event
		// sent next.
		MaaS360RemoteService.selectiveWipeStatus =
				new MaaS360SelectiveWipeStatus(true, false, SelectiveWipeReasons.AUTH_FAILED);
		agentSends(Event.SELECTIVE_WIPE_STATUS_CHANGE);
		// Any activities started while the wipe event was handled are cleared, so the final null
		// check covers only the five calls below.
		started.clearNextStartedActivities();

		Uri pdf = Uri.parse("content://com.example.files/report.pdf");
		// Every companion app is installed and enabled by policy, so the enforced wipe alone
		// accounts for each false.
		assertFalse(MaaS360SDK.openURLInSecureBrowser(app, "https://intranet.example.com/"));
		assertFalse(MaaS360SDK.composeInSecureMail(app, null, null, null, "Hi", null, null));
		assertFalse(MaaS360SDK.viewDocument(app, pdf));
		assertFalse(MaaS360SDK.editDocument(app, Uri.parse("content://com.example.files/notes.txt")));
		assertFalse(MaaS360SDK.saveDocumentToDocStore(app, pdf));
		assertNull(started.getNextStartedActivity());
	}
}
