/*
 * Tests three things against a simulated agent: single sign-on and PIN checks, and the extra data
 * the agent gives only to its own apps. Each test installs the agent, sets static fields on
 * MaaS360RemoteService to choose what the agent answers or to count what it was asked, then starts
 * the SDK. AgentHost.idle() is called after each step that crosses to the agent, so the replies
 * and events are handled before the asserts. The agent's answers and counters live in static
 * fields that the tests share.
 */
package com.zalrenex.maas360sdk.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SupportInfo;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.FirstPartySDK;
import com.zalrenex.maas360sdk.testing.IpcTestBase;
import com.zalrenex.maas360sdk.testing.RefusingAgent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** SSO and PIN with the agent, and the agent's own (first-party) apps. */
@RunWith(RobolectricTestRunner.class)
public class IpcSsoPinFirstPartyTest extends IpcTestBase {

	@Test
	public void ssoCheckFollowsTheAgentsContainerLock() throws Exception {
		installAgent();
		initAndActivate(new AutoEnforce(false, true));
		assertFalse(MaaS360SDK.hasSSOTimerExpired());

		// Setting the flag alone changes nothing in the SDK. The CONTAINER_SSO_LOCK_UPDATE event
		// makes the SDK ask the agent again, and the state only changes once idle() has delivered
		// that event.
		MaaS360RemoteService.containerLocked = true;
		MaaS360RemoteService.sendEvent(Event.CONTAINER_SSO_LOCK_UPDATE);
		AgentHost.idle();
		assertTrue(MaaS360SDK.hasSSOTimerExpired());
		assertTrue(listener.calls.toString(), listener.has("onContainerLockUpdate true"));

		// With this flag the fake agent clears its lock when an SSO check reaches it, so the next
		// check unlocks the container.
		MaaS360RemoteService.unlockOnSSOCheck = true;
		// An activity is set up first, so checkForSSO runs while one is on screen.
		Robolectric.buildActivity(Activity.class).setup();
		MaaS360SDK.checkForSSO();
		AgentHost.idle();
		// Exactly one check reached the agent, and that check alone brought the timer back to not
		// expired.
		assertEquals(1, MaaS360RemoteService.ssoChecks.get());
		assertFalse(MaaS360SDK.hasSSOTimerExpired());
	}

	@Test
	public void pinIsAskedForWhenTheAgentIsNotOperational() throws Exception {
		installAgent();
		// Keys are exchanged before init, so the refusal comes from the authentication step and
		// not from the handshake.
		AgentHost.exchangeKeys(app);
		// The returned RefusingAgent counts each authentication attempt, and the final assert
		// reads that count.
		RefusingAgent agent = AgentHost.refuseWith(AuthenticationStatus.MAAS_NOT_OPERATIONAL);

		MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(false, true));
		AgentHost.idle();
		assertTrue(listener.calls.toString(), listener.has("onActivationFailed MAAS_NOT_OPERATIONAL"));
		assertEquals("in the background the agent shows a notification", 1,
				MaaS360RemoteService.pinExpiryNotifications.get());

		MaaS360SDK.checkForSSOAndPinState();
		AgentHost.idle();
		assertEquals(1, MaaS360RemoteService.pinPrompts.get());
		assertFalse(MaaS360SDK.isSDKActivated());
		// The count covers every attempt made during init and during the later check together, not
		// the check alone.
		assertEquals(3, agent.authentications.get());
	}

	@Test
	public void internalAppsGetTheirConfigsOthersAreRefused() throws Exception {
		String[] apps = { "com.zalrenex.maas360.android.pim", "com.zalrenex.maas360.android.docs",
				"com.zalrenex.maas360.android.browser", "com.zalrenex.maas360.android.kiosk" };
		for (String pkg : apps) {
			// The SDK is reset and the agent reinstalled on every pass, so one package's configs
			// cannot carry over to the next.
			AgentHost.resetSdk();
			installAgent();
			MaaS360RemoteService.pimAppConfig = new MaaS360PIMAppConfig(Collections.singletonMap("k", "pim"));
			MaaS360RemoteService.docsAppConfig = new MaaS360DocsAppConfig();
			MaaS360RemoteService.browserAppConfig = new MaaS360BrowserAppConfig();
			MaaS360RemoteService.kioskAppConfig = new MaaS360KioskAppConfig(Collections.singletonMap("k", "kiosk"));
			MaaS360RemoteService.firstPartyAppContext = new MaaS360FirstPartyAppContext(Collections.singletonMap("k", "fp"));
			MaaS360RemoteService.supportInfo = new MaaS360SupportInfo("help@corp", "555");
			FirstPartySDK firstParty = new FirstPartySDK();
			// InternalApp makes the SDK see the test app under the internal package name. The
			// FirstPartySDK passed here is the object that receives the first-party configs.
			MaaS360SDKContextWrapper.initSDK(new InternalApp(app, pkg), DEV_KEY, LICENSE_KEY, listener,
					new AutoEnforce(false, false), null, firstParty);
			AgentHost.idle();
			AgentHost.activate();

			MaaS360SDKContextWrapper wrapper = MaaS360SDKContextWrapper.getSharedInstance(false);
			// The name's suffix picks the one config that is set. For
			// "com.zalrenex.maas360.android.docs", only getDocsAppConfig is non-null and the other
			// three are null.
			assertEquals(pkg.endsWith("pim"), firstParty.getPIMAppConfig() != null);
			assertEquals(pkg.endsWith("docs"), firstParty.getDocsAppConfig() != null);
			assertEquals(pkg.endsWith("browser"), firstParty.getBrowserAppConfig() != null);
			assertEquals(pkg.endsWith("kiosk"), firstParty.getKioskAppConfig() != null);
			assertEquals(pkg, "fp", firstParty.getFirstPartyAppContext().getSettings().get("k"));
			assertEquals(MaaS360RemoteService.supportInfo, wrapper.getMaaS360SupportInfo());
			// For an internal package this call must not throw. It is the same call that is
			// refused for the third-party app below.
			wrapper.setFirstPartySDKListener(null);
		}
		// After the loop the shared instance still belongs to the last internal package (kiosk),
		// so the wipe request goes through and the agent records exactly one.
		MaaS360SDKContextWrapper.getSharedInstance(false).requestSelectiveWipe();
		AgentHost.idle();
		assertEquals(1, MaaS360RemoteService.selectiveWipeRequests.size());

		// The SDK is reset and started again under the test app's own package name, which counts
		// as a third-party app.
		AgentHost.resetSdk();
		installAgent();
		initAndActivate(new AutoEnforce(false, false));
		MaaS360SDKContextWrapper wrapper = MaaS360SDKContextWrapper.getSharedInstance(false);
		assertNotNull(MaaS360SDK.getCertPinningInfo());
		try {
			wrapper.setFirstPartySDKListener(null);
			fail("a third-party app may not set the first-party listener");
		} catch (RuntimeException expected) {
		}
		try {
			wrapper.requestSelectiveWipe();
			fail("a third-party app may not request a selective wipe");
		} catch (RuntimeException expected) {
		}
		AgentHost.idle();
		// Idling after the refused calls makes sure any request would have been delivered. The
		// list the agent keeps stays empty.
		assertTrue("the agent (started afresh) got no request", MaaS360RemoteService.selectiveWipeRequests.isEmpty());
	}

	/** The app seen under another package name (one of the agent's own apps). */
	private static class InternalApp extends Application {
		private final String packageName;

		InternalApp(Context base, String packageName) {
			// Attaching the real app as the base context lets every other Context call reach the
			// real app. Only getPackageName is overridden.
			attachBaseContext(base);
			this.packageName = packageName;
		}

		@Override
		public String getPackageName() {
			return packageName;
		}
	}

}
