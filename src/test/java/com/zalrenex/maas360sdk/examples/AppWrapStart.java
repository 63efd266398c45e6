/*
 * Runs one start of the wrapper without AgentHost's key exchange, printing and asserting each
 * step. The application shows its activation toast, and the held activation runs once the agent is
 * installed. The agent refuses authentication, so the wrapper blocks UI access, starts the
 * blocking screen and wipes the app's files. A later start from the wrapped activity is then
 * dropped.
 */
package com.zalrenex.maas360sdk.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360sdk.appwrap.MaaS360AppWrapApplication;
import com.zalrenex.maas360sdk.appwrap.activities.MaaS360AppWrapActivity;
import com.zalrenex.maas360sdk.appwrap.activities.MaaS360AppWrapBlockingActivity;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.testing.AgentHost;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app wrapper as Android does: Robolectric creates MaaS360AppWrapApplication as the application and
 * resumes an activity of the wrapped app. The host's part (AgentHost) installs the agent stand-in; the wrapper's
 * activation task, submitted from Application.onCreate, is held until then. Prints what happens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MaaS360AppWrapApplication.class)
public class AppWrapStart {

	private static PausedExecutorService activation;

	/** An activity of the wrapped app. */
	public static class WrappedActivity extends MaaS360AppWrapActivity {
	}

	@BeforeClass
	public static void holdActivation() {
		activation = new PausedExecutorService();
		// Installed before the test runs, so the activation task that Application.onCreate submits
		// waits here instead of running at once.
		ShadowPausedAsyncTask.overrideExecutor(activation);
	}

	@Test
	public void start() throws Exception {
		AgentHost.resetSdk(); // an SDK left by an earlier test in this JVM; the held activation has not run yet
		MaaS360AppWrapApplication app = MaaS360AppWrapApplication.getSharedInstance();
		say("application started: " + app.getClass().getName());
		say("toast: " + ShadowToast.getTextOfLatestToast());
		// The toast is shown from Application.onCreate, before any activity exists.
		assertEquals("Activating MaaS360 SDK...", ShadowToast.getTextOfLatestToast());

		AgentHost.install();
		// An empty file in the app's files directory; its absence later shows that the wipe ran.
		File appData = new File(app.getFilesDir(), "notes.txt");
		new FileOutputStream(appData).close();
		WrappedActivity main = Robolectric.buildActivity(WrappedActivity.class).setup().get();
		say("wrapped activity resumed, app data: " + appData.getName());

		// Runs the held activation now that the agent is installed; idle then delivers the agent's
		// replies.
		activation.runAll();
		AgentHost.idle();
		say("initSDK with the wrapper's keys: developer key '"
				+ MaaS360SDKContextWrapper.getSharedInstance(true).getDeveloperKey() + "'");
		say("agent asked to authenticate " + MaaS360RemoteService.authenticationRequests.get()
				+ " time(s); it refused: " + MaaS360RemoteService.REFUSAL_REASON);
		// Checked as more than zero rather than as an exact count.
		assertTrue(MaaS360RemoteService.authenticationRequests.get() > 0);
		assertFalse(MaaS360SDK.isSDKActivated());

		// The first start recorded for the application is the blocking screen.
		Intent blocking = shadowOf(app).getNextStartedActivity();
		say("activation failed; UI access blocked: " + app.isUIAccessBlocked() + "; screen started: "
				+ blocking.getComponent().getClassName());
		assertTrue(app.isUIAccessBlocked());
		assertEquals(MaaS360AppWrapBlockingActivity.class.getName(), blocking.getComponent().getClassName());
		say("app data wiped: " + !appData.exists());
		assertFalse(appData.exists());

		// Drains the remaining blocking-screen starts, so the next read reflects only the start
		// made below.
		while (shadowOf(app).getNextStartedActivity() != null) {
			// the blocking screen was started once per refused bind
		}
		main.startActivity(new Intent(main, WrappedActivity.class));
		Intent started = shadowOf(main).getNextStartedActivity();
		say("start from the wrapped activity while blocked: " + (started == null ? "dropped" : "started"));
		assertNull(started);
	}

	private static void say(String line) {
		System.out.println("[app wrapper] " + line);
	}
}
