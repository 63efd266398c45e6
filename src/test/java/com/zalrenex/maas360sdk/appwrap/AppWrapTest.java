/*
 * Robolectric tests that run the app wrapper end to end. Each test builds an activity of the
 * wrapped app, releases the held activation task and lets the agent that AgentHost installed
 * answer. It then changes what that agent reports, through MaaS360RemoteService's static fields,
 * and sends an event to drive blocking, unblocking, retry or the gateway login dialog. The @Before
 * method resets the SDK and fills those fields with a compliant state, and @After tears down the
 * main activity, so tests do not see each other's state.
 */
package com.zalrenex.maas360sdk.appwrap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountAuthenticatorActivity;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360sdk.appwrap.activities.MaaS360AppWrapAccountAuthenticatorActivity;
import com.zalrenex.maas360sdk.appwrap.activities.MaaS360AppWrapActivity;
import com.zalrenex.maas360sdk.appwrap.activities.MaaS360AppWrapBlockingActivity;
import com.zalrenex.maas360sdk.appwrap.activities.MaaS360AppWrapPreferenceActivity;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.testing.AgentHost;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The app wrapper's jobs. The wrapper's activation task, submitted from Application.onCreate, is held (see
 * {@link HeldActivationApp}) so that the agent stand-in is installed before it runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppWrapTest.HeldActivationApp.class)
public class AppWrapTest {

	/**
	 * Assigned in HeldActivationApp.onCreate when Robolectric creates the application for each
	 * test; it is static so the tests can reach the executor the application used.
	 */
	static PausedExecutorService activation;

	/** The wrapper with its activation task held until the test runs it. */
	public static class HeldActivationApp extends MaaS360AppWrapApplication {
		@Override
		public void onCreate() {
			activation = new PausedExecutorService();
			// Installed before super.onCreate, so the activation task submitted there lands in
			// this paused executor and waits for runAll.
			ShadowPausedAsyncTask.overrideExecutor(activation);
			super.onCreate();
		}
	}

	public static class WrappedActivity extends MaaS360AppWrapActivity {
	}

	public static class WrappedPreferenceActivity extends MaaS360AppWrapPreferenceActivity {
	}

	public static class WrappedAuthenticatorActivity extends MaaS360AppWrapAccountAuthenticatorActivity {
	}

	private MaaS360AppWrapApplication app;
	private ActivityController<WrappedActivity> main;

	@Before
	public void installAgent() throws Exception {
		AgentHost.resetSdk();
		app = MaaS360AppWrapApplication.getSharedInstance();
		AgentHost.install();
		MaaS360Context context = new MaaS360Context();
		context.setMaaS360PackageName(AgentHost.AGENT_PACKAGE);
		context.setUsername("alice");
		context.setDomain("corp");
		MaaS360RemoteService.maasContext = context;
		MaaS360RemoteService.policy = new MaaS360Policy();
		// The baseline state: compliant, not rooted and no selective wipe. assertUnblockedBy
		// restores exactly these values.
		MaaS360RemoteService.securityInfo = security(true, false);
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus(false, false, null);
	}

	@After
	public void closeActivity() {
		if (main != null) {
			// Pause, stop and destroy run in lifecycle order; tests that already tore main down
			// set it to null.
			main.pause().stop().destroy();
		}
	}

	@Test
	public void whileBlockedEveryWrapperActivityDropsItsStarts() {
		// Without activateBehindLicenceCheck, the agent refuses the wrapper's keys and the wrapper
		// blocks UI access, as AppWrapStart also shows.
		resumeMain();
		activation.runAll();
		AgentHost.idle();
		assertTrue(app.isUIAccessBlocked());

		Activity[] activities = {main.get(),
				Robolectric.buildActivity(WrappedPreferenceActivity.class).setup().get(),
				Robolectric.buildActivity(WrappedAuthenticatorActivity.class).setup().get()};
		// The starts made while setting up the three activities are drained first, so a non-null
		// result below can only come from the start under test.
		drainStarts();
		for (Activity activity : activities) {
			activity.startActivity(new Intent(activity, WrappedActivity.class));
			// The class name labels a failure, showing which of the three wrapper base classes let
			// a start through.
			assertNull(activity.getClass().getSimpleName(), shadowOf(activity).getNextStartedActivity());
		}
	}

	@Test
	public void maasNotInitializedSchedulesAnotherActivation() {
		AgentHost.refuseWith(AuthenticationStatus.MAAS_NOT_INITIALIZED);
		resumeMain();
		activation.runAll();
		AgentHost.idle();
		// The SDK retries five times itself before telling the listener, which then activates again after 2 s.
		for (int i = 0; i < 10 && !activation.hasQueuedTasks(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		}
		assertTrue(activation.hasQueuedTasks());
		// This refusal reason leads to a retry rather than a block.
		assertFalse(app.isUIAccessBlocked());
	}

	@Test
	public void outOfPolicyBlocksAndCompliantStateUnblocks() throws Exception {
		activateBehindLicenceCheck();
		assertFalse(app.isUIAccessBlocked());
		Activity preferences = Robolectric.buildActivity(WrappedPreferenceActivity.class).setup().get();
		// startIntentSender passes a null fill-in intent through the wrapper, which replaces it
		// with an empty one instead of dropping the start.
		preferences.startIntentSender(PendingIntent.getActivity(app, 0, new Intent(app, WrappedActivity.class),
				PendingIntent.FLAG_IMMUTABLE).getIntentSender(), null, 0, 0, 0);
		assertNotNull("started without a fill-in intent", shadowOf(preferences).getLastIntentSenderRequest());

		// Each state change is checked in both directions: the non-compliant report blocks, then
		// assertUnblockedBy restores the baseline and resends the same event.
		MaaS360RemoteService.securityInfo = security(false, false);
		assertBlockedBy(Event.DEVICE_SECURITY_INFO_CHANGE);
		assertUnblockedBy(Event.DEVICE_SECURITY_INFO_CHANGE);

		MaaS360Policy rootedRestricted = new MaaS360Policy();
		rootedRestricted.setName("rooted");
		rootedRestricted.setRestrictRootedDevice(true);
		// A rooted device alone does not block while the policy does not restrict rooted devices;
		// the block comes only once the restricting policy arrives.
		MaaS360RemoteService.securityInfo = security(true, true);
		MaaS360RemoteService.sendEvent(Event.DEVICE_SECURITY_INFO_CHANGE);
		AgentHost.idle();
		assertFalse(app.isUIAccessBlocked());
		MaaS360RemoteService.policy = rootedRestricted;
		assertBlockedBy(Event.POLICY_CHANGE);
		assertUnblockedBy(Event.POLICY_CHANGE);

		// Block-on-wipe also deactivates the SDK, so only a new activation could lift it.
		MaaS360RemoteService.selectiveWipeStatus =
				new MaaS360SelectiveWipeStatus(true, true, SelectiveWipeReasons.AUTH_FAILED);
		assertBlockedBy(Event.SELECTIVE_WIPE_STATUS_CHANGE);
	}

	@Test
	public void gatewayLoginDialogConnectsWithTypedCredentials() throws Exception {
		MaaS360Policy policy = new MaaS360Policy();
		policy.setMaaS360GatewayForAppSdkEnabled(true);
		policy.setDefaultMaaS360EnterpriseGateway("gw-1");
		MaaS360RemoteService.policy = policy;
		// Connect attempts report an authentication failure, so after the typed credentials are
		// sent the dialog is shown again.
		MaaS360RemoteService.gatewayConnectOutcome = MaaS360GatewayConnectionInfo.State.FAILED_AUTH;
		activateBehindLicenceCheck();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		LinearLayout fields = (LinearLayout) shadowOf(dialog).getView();
		// The dialog's input fields sit at children 1, 3 and 5 of its layout; username and domain
		// are filled in from the context set in installAgent.
		assertEquals("alice", ((EditText) fields.getChildAt(1)).getText().toString());
		assertEquals("corp", ((EditText) fields.getChildAt(3)).getText().toString());
		((EditText) fields.getChildAt(5)).setText("secret");

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AgentHost.idle();
		assertEquals("alice", MaaS360RemoteService.gatewayCredentials.getUsername());
		assertEquals("corp", MaaS360RemoteService.gatewayCredentials.getDomain());
		assertEquals("secret", MaaS360RemoteService.gatewayCredentials.getPassword());

		// The agent reported an authentication failure: the dialog is shown again.
		AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
		assertNotSame(dialog, again);
		assertTrue(again.isShowing());

		// Stopping the activity dismisses the dialog. main is then destroyed here and cleared, so
		// closeActivity does not tear it down a second time.
		main.pause().stop();
		AgentHost.idle();
		assertFalse(again.isShowing());
		main.destroy();
		main = null;
	}

	/**
	 * The wrapper's own initSDK binds the agent; before that bind is answered (the agent would refuse the keys), the
	 * SDK is activated from the stand-in's key exchange, so the bind then runs as on an activated SDK.
	 */
	private void activateBehindLicenceCheck() throws Exception {
		resumeMain();
		activation.runAll();
		AgentHost.activate();
		assertTrue(MaaS360SDK.isSDKActivated());
	}

	private void resumeMain() {
		// setup() runs create, start, postCreate, resume and visible, so the activity is resumed
		// when this returns.
		main = Robolectric.buildActivity(WrappedActivity.class).setup();
	}

	/**
	 * Set by assertBlockedBy and checked by the next assertUnblockedBy, which expects the
	 * broadcast to have finished this screen.
	 */
	private Activity blockingScreen;

	/** The event's new state blocks the app and its starts; the blocking screen is shown. */
	private void assertBlockedBy(Event event) throws Exception {
		MaaS360RemoteService.sendEvent(event);
		AgentHost.idle();
		assertTrue(event.name(), app.isUIAccessBlocked());
		// The blocking screen is started from the application, so the application's queue is read.
		// Building the screen with that intent registers its re-evaluate receiver.
		Intent blocking = shadowOf(app).getNextStartedActivity();
		assertEquals(MaaS360AppWrapBlockingActivity.class.getName(), blocking.getComponent().getClassName());
		blockingScreen = Robolectric.buildActivity(MaaS360AppWrapBlockingActivity.class, blocking).setup().get();
		drainStarts();
		// After draining, a start from the main activity must record nothing.
		main.get().startActivity(new Intent(main.get(), WrappedActivity.class));
		assertNull(shadowOf(main.get()).getNextStartedActivity());
	}

	/** A compliant state unblocks the app through the re-evaluate broadcast and closes the blocking screen. */
	private void assertUnblockedBy(Event event) throws Exception {
		// All three baseline values are restored before the event is sent, whichever one caused
		// the block.
		MaaS360RemoteService.policy = new MaaS360Policy();
		MaaS360RemoteService.securityInfo = security(true, false);
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus(false, false, null);
		MaaS360RemoteService.sendEvent(event);
		AgentHost.idle();
		assertFalse(event.name(), app.isUIAccessBlocked());
		// isFinishing shows that the receiver ran and called finish().
		assertTrue(blockingScreen.isFinishing());
		main.get().startActivity(new Intent(main.get(), WrappedActivity.class));
		assertNotNull(shadowOf(main.get()).getNextStartedActivity());
	}

	/** Started activities are recorded in one queue for the app and all its activities. */
	private void drainStarts() {
		// Loops until getNextStartedActivity returns null; each call removes one recorded start.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// skip the starts made so far
		}
	}

	/**
	 * Sets only the two fields the tests vary; every other security field keeps its default.
	 */
	private static MaaS360DeviceSecurityInfo security(boolean compliant, boolean rooted) {
		MaaS360DeviceSecurityInfo info = new MaaS360DeviceSecurityInfo();
		info.setPolicyCompliant(compliant);
		info.setDeviceRooted(rooted);
		return info;
	}
}
