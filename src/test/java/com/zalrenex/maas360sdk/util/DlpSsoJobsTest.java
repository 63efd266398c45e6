/*
 * Drives the SDK end to end under Robolectric. Each test sets static fields of
 * MaaS360RemoteService, activates through DlpSsoTestSupport, then pushes agent events with
 * sendEvent. It idles through AgentHost so the SDK's handlers have run before the asserts. Because
 * the SDK and MaaS360SSOActivityUtils keep static state, setUp rebuilds the agent and SDK and
 * tearDown clears multi-window mode, which keeps the tests independent of their order.
 */
package com.zalrenex.maas360sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.zalrenex.maas360.android.app.analytics.sdk.external.MaaS360AnalyticsSDK;
import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.dlpsdk.IMaaS360SDKNotificationConfig;
import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDK;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.util.EnabledStatus;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360sdk.core.BlankMaskingActivity;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.external.MaaS360SSOEditText;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.util.DlpSsoTestSupport.CompatActivity;
import com.zalrenex.maas360sdk.testing.RecordingListener;
import com.zalrenex.maas360sdk.util.DlpSsoTestSupport.MenuActionMode;
import com.zalrenex.maas360sdk.util.DlpSsoTestSupport.PlainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The DLP, SSO, masking and selective wipe jobs of the SDK, each run through the project's code
 * against the agent stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DlpSsoJobsTest {

	private static final String ALLOWED_APP = "com.example.allowed";
	private static final String OTHER_APP = "com.example.other";

	private Application app;
	private RecordingListener listener;
	private AutoEnforce autoEnforce;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		listener = new RecordingListener();
		// Both flags start true for every test; selectiveWipe changes the selectiveWipe field
		// before activating, and that change lasts only for that test because setUp builds a new
		// object.
		autoEnforce = new AutoEnforce(true, true);
		// Each test starts from an empty policy and a fresh SDK, and tests needing restrictions
		// replace MaaS360RemoteService.policy before activating.
		DlpSsoTestSupport.installAgent(new MaaS360Policy());
	}

	@After
	public void tearDown() {
		// Static in the SDK: later tests in this sandbox must not see multi-window mode.
		MaaS360SSOActivityUtils.onMultiWindowModeChanged(false);
	}

	@Test
	public void ssoActivitiesCheckSsoAndApplyRestrictions() throws Exception {
		MaaS360Policy policy = new MaaS360Policy();
		policy.setShareAllowed(false);
		policy.setCopyPasteAllowed(false);
		policy.setScreenshotAllowed(EnabledStatus.DISABLED);
		policy.setWhiteListedApps(Collections.singleton(ALLOWED_APP));
		// With share, copy-paste and screenshots off and only ALLOWED_APP whitelisted, both
		// activity types below must drop shares to OTHER_APP, strip copy, cut and share from menus
		// and set FLAG_SECURE.
		MaaS360RemoteService.policy = policy;
		DlpSsoTestSupport.initAndActivate(listener, autoEnforce);
		// Set after activation, so the true value asserted in checkSsoActivity must come from a
		// later query of the agent, such as the SSO check made on resume.
		MaaS360RemoteService.containerLocked = true;

		checkSsoActivity(PlainActivity.class);
		checkSsoActivity(CompatActivity.class);
	}

	private void checkSsoActivity(Class<? extends Activity> type) {
		// The baseline is read per activity, because this method runs twice in one test and the
		// counter keeps climbing between calls.
		int ssoChecks = MaaS360RemoteService.ssoChecks.get();
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type).setup();
		// Lets the SSO check posted during setup reach the agent, and its answer come back, before
		// the counter is compared.
		AgentHost.idle();
		Activity activity = controller.get();
		assertEquals("SSO check on resume", ssoChecks + 1, MaaS360RemoteService.ssoChecks.get());
		assertTrue(MaaS360SDKContextWrapper.isSDKActivated());
		assertTrue("lock state taken from the agent", MaaS360DLPSDK.getInstance().isContainerLocked());

		activity.startActivity(share(OTHER_APP));
		// A dropped share starts nothing, so the shadow has no next activity. An allowed share is
		// started as the very same Intent, hence assertSame below.
		assertNull("share outside the whitelist dropped", shadowOf(activity).getNextStartedActivity());
		Intent allowed = share(ALLOWED_APP);
		activity.startActivity(allowed);
		assertSame(allowed, shadowOf(activity).getNextStartedActivity());

		// PopupMenu supplies a real Menu to edit. selectAll serves as a control item that the
		// restriction has to leave in place.
		Menu menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
		menu.add(0, android.R.id.copy, 0, "Copy");
		menu.add(0, android.R.id.cut, 0, "Cut");
		menu.add(0, android.R.id.shareText, 0, "Share");
		menu.add(0, android.R.id.selectAll, 0, "Select all");
		// MenuActionMode only returns this menu, so the SDK edits it in place and the findItem
		// calls below see the removals.
		activity.onActionModeStarted(new MenuActionMode(menu));
		assertNull(menu.findItem(android.R.id.copy));
		assertNull(menu.findItem(android.R.id.cut));
		assertNull(menu.findItem(android.R.id.shareText));
		assertNotNull(menu.findItem(android.R.id.selectAll));

		// FLAG_SECURE follows from the DISABLED screenshot setting in the policy.
		int flags = activity.getWindow().getAttributes().flags;
		assertTrue("window secure", (flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);
		// Leaving the activity resets the SSO time buffer, as the user leaving the app does.
		controller.pause().stop().destroy();
	}

	@Test
	public void containerLockInMultiWindowMasksTheVisibleActivityUntilUnlock() throws Exception {
		DlpSsoTestSupport.initAndActivate(listener, autoEnforce);
		ActivityController<PlainActivity> controller = Robolectric.buildActivity(PlainActivity.class).setup();
		AgentHost.idle();
		PlainActivity activity = controller.get();
		// Multi-window mode plus the pause below leaves the activity visible but not in the
		// foreground, the state in which the lock must mask it.
		activity.onMultiWindowModeChanged(true);
		controller.pause(); // visible in multi-window mode, not in the foreground
		// Clearing earlier starts and calls leaves only what the lock event causes, so the
		// single-count assert below is exact.
		shadowOf(activity).clearNextStartedActivities();
		listener.calls.clear();

		MaaS360RemoteService.containerLocked = true;
		// The agent's flag must change before the event, because the event only prompts the SDK to
		// read the lock state from the agent.
		MaaS360RemoteService.sendEvent(Event.CONTAINER_SSO_LOCK_UPDATE);
		AgentHost.idle();
		Intent mask = shadowOf(activity).getNextStartedActivity();
		assertNotNull("masking activity started", mask);
		assertEquals(BlankMaskingActivity.class.getName(), mask.getComponent().getClassName());
		assertEquals(1, listener.count("onContainerLockUpdate"));
		assertTrue(listener.has("onContainerLockUpdate true"));

		// The mask is built from the same Intent the SDK sent, so it receives whatever extras the
		// SDK attached.
		BlankMaskingActivity masking = Robolectric.buildActivity(BlankMaskingActivity.class, mask).create().get();
		// The view path assumes the mask's layout is the first child of the content view, and the
		// image is the layout's first child.
		ViewGroup layout = (ViewGroup) ((ViewGroup) masking.findViewById(android.R.id.content)).getChildAt(0);
		ImageView image = (ImageView) layout.getChildAt(0);
		assertNotNull("placeholder image shown", ((BitmapDrawable) image.getDrawable()).getBitmap());

		MaaS360RemoteService.containerLocked = false;
		MaaS360RemoteService.sendEvent(Event.CONTAINER_SSO_LOCK_UPDATE);
		AgentHost.idle();
		assertTrue("SSO_CHECK_COMPLETE finishes the mask", masking.isFinishing());

		// A mask shown after an earlier one is gone is finished by its own re-check once the SDK is gone.
		Robolectric.buildActivity(BlankMaskingActivity.class, mask).setup().pause().stop().destroy();
		// The first mask has been fully destroyed at this point, so the second lock event is
		// handled with no mask on screen.
		MaaS360RemoteService.containerLocked = true;
		MaaS360RemoteService.sendEvent(Event.CONTAINER_SSO_LOCK_UPDATE);
		AgentHost.idle();
		BlankMaskingActivity second = Robolectric.buildActivity(BlankMaskingActivity.class, mask).setup().get();
		assertFalse(second.isFinishing());
		// Removing the SDK and then idling up to two seconds of main-looper time runs the mask's
		// own delayed re-check, which finishes it because no SDK is left.
		AgentHost.resetSdk();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(second.isFinishing());
	}

	@Test
	public void enforcedSelectiveWipeRemovesAppData() throws Exception {
		// Fetched before the wipe, so the assert below checks that an object handed out earlier
		// reads empty, not just a newly fetched one.
		SharedPreferences prefs = app.getSharedPreferences("notes", 0);
		File[] data = selectiveWipe(true);
		for (File file : data) {
			assertFalse(file + " removed", file.exists());
		}
		assertNull("preferences handed out earlier read empty", prefs.getString("note", null));
		// Exactly one wipe callback, carrying the reason from the wipe status, since
		// listener.calls was cleared right after activation.
		assertEquals(1, listener.count("onSelectiveWipeApplied"));
		assertTrue(listener.has("onSelectiveWipeApplied " + SelectiveWipeReasons.DEACTIVATED_MAAS));
	}

	@Test
	public void selectiveWipeWithoutAutoEnforceKeepsAppData() throws Exception {
		SharedPreferences prefs = app.getSharedPreferences("notes", 0);
		File[] data = selectiveWipe(false);
		for (File file : data) {
			assertTrue(file + " kept", file.exists());
		}
		// Without auto-enforce, both the files and the in-memory preferences keep their data and
		// no wipe callback is sent.
		assertEquals("kept", prefs.getString("note", null));
		assertFalse(listener.has("onSelectiveWipeApplied"));
	}

	/** Activates, writes app data, then the agent enforces a selective wipe; returns the data files. */
	private File[] selectiveWipe(boolean autoEnforceWipe) throws Exception {
		// Set before initAndActivate, because that is where the auto-enforce object is passed to
		// initSDK.
		autoEnforce.selectiveWipe = autoEnforceWipe;
		DlpSsoTestSupport.initAndActivate(listener, autoEnforce);
		// Activation callbacks are dropped so that only what the wipe event causes is counted.
		listener.calls.clear();
		SharedPreferences prefs = app.getSharedPreferences("notes", 0);
		// commit writes synchronously, so notes.xml exists on disk before the wipe starts.
		prefs.edit().putString("note", "kept").commit();
		File file = write(new File(app.getFilesDir(), "docs/report.txt"));
		File cache = write(new File(app.getCacheDir(), "thumb.tmp"));
		// Creating a table and closing the database leaves a real notes.db file at the database
		// path the wipe has to remove.
		SQLiteDatabase db = app.openOrCreateDatabase("notes.db", 0, null);
		db.execSQL("CREATE TABLE note (text TEXT)");
		db.close();

		MaaS360RemoteService.selectiveWipeStatus =
				new MaaS360SelectiveWipeStatus(true, false, SelectiveWipeReasons.DEACTIVATED_MAAS);
		// sendEvent makes the SDK fetch the new status from the agent, and idle runs that handling
		// before the file list is built.
		MaaS360RemoteService.sendEvent(Event.SELECTIVE_WIPE_STATUS_CHANGE);
		AgentHost.idle();
		// One entry per kind of data written above: a nested file under files, a cache file, the
		// database and the preferences XML under the data directory.
		return new File[] { file, cache, app.getDatabasePath("notes.db"),
				new File(app.getDataDir(), "shared_prefs/notes.xml") };
	}

	@Test
	public void editTextChangedAfterSsoBufferStartsSsoCheck() throws Exception {
		DlpSsoTestSupport.initAndActivate(listener, autoEnforce);
		MaaS360SDKContextWrapper sdk = MaaS360SDKContextWrapper.getSharedInstance(false);
		// The baseline is taken only after awaitSsoChecksSettled has absorbed any checks already
		// started.
		MaaS360SSOEditText text = new MaaS360SSOEditText(app);
		awaitSsoChecksSettled();
		int ssoChecks = MaaS360RemoteService.ssoChecks.get();

		// A check time of now keeps the edit inside the SSO buffer, so this setText must not start
		// a check.
		sdk.updateLastSSOCheckTime(System.currentTimeMillis());
		text.setText("within buffer");
		awaitSsoChecksSettled();
		assertEquals(ssoChecks, MaaS360RemoteService.ssoChecks.get());

		// Six seconds ago lies past the buffer the SDK applies, which the test relies on, so this
		// text change has to start a check.
		sdk.updateLastSSOCheckTime(System.currentTimeMillis() - 6000);
		text.setText("after buffer");
		// Polls for up to five seconds of wall time, idling each round, because the check runs on
		// a background thread and arrives at no fixed moment.
		long deadline = System.currentTimeMillis() + 5000;
		while (MaaS360RemoteService.ssoChecks.get() == ssoChecks && System.currentTimeMillis() < deadline) {
			Thread.sleep(20);
			AgentHost.idle();
		}
		assertEquals(ssoChecks + 1, MaaS360RemoteService.ssoChecks.get());
	}

	/** Lets SSO checks started on background threads reach the agent. */
	private static void awaitSsoChecksSettled() throws InterruptedException {
		// Ten rounds of a 20 ms sleep plus an idle give about 200 ms for background checks to post
		// and be handled. This is a fixed wait, not a test for completion.
		for (int i = 0; i < 10; i++) {
			Thread.sleep(20);
			AgentHost.idle();
		}
	}

	@Test
	public void analyticsAndBlockingNotificationReachTheirSdks() throws Exception {
		// The analytics flag is static and could survive from an earlier test, so the private
		// sInitialized field is cleared by reflection first.
		Field initialized = MaaS360AnalyticsSDK.class.getDeclaredField("sInitialized");
		initialized.setAccessible(true);
		initialized.setBoolean(null, false);
		// Only the last argument differs between the two calls: false leaves MaaS360AnalyticsSDK
		// uninitialized, and true initializes it.
		MaaS360SDK.initSDK(app, DlpSsoTestSupport.DEV_KEY, DlpSsoTestSupport.LICENCE_KEY, listener, autoEnforce,
				null, false);
		assertFalse(MaaS360AnalyticsSDK.isInitialized());
		MaaS360SDK.initSDK(app, DlpSsoTestSupport.DEV_KEY, DlpSsoTestSupport.LICENCE_KEY, listener, autoEnforce,
				null, true);
		assertTrue(MaaS360AnalyticsSDK.isInitialized());

		// An anonymous config with no overrides is enough, because only its identity is compared
		// after it passes through the SDK.
		IMaaS360SDKNotificationConfig notification = new IMaaS360SDKNotificationConfig() {
		};
		MaaS360SDK.setBlockingNotification(notification);
		assertSame(notification, MaaS360DLPSDK.getInstance().getBlockingNotification());
	}

	private static Intent share(String pkg) {
		// The target package is set directly on ACTION_SEND, so the whitelist decision rests on
		// that package and needs no chooser.
		return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "memo").setPackage(pkg);
	}

	private static File write(File file) throws Exception {
		// Creates any missing parent folders, such as docs under files, and then writes four bytes
		// so the file exists.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		out.write("data".getBytes());
		out.close();
		return file;
	}
}
