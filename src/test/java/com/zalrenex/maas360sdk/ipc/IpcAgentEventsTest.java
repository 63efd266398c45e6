/*
 * Checks how the activated SDK reacts to what the agent broadcasts. A policy change is fetched and
 * passed to the listener and the DLP settings. Wipe and MDM-removal events, and the agent's
 * uninstall, each deactivate the SDK. Intents that name no known event change nothing. Each test
 * starts activated; an event is sent with MaaS360RemoteService.sendEvent and takes effect only
 * after AgentHost.idle runs the queued work.
 */
package com.zalrenex.maas360sdk.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDK;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360RemoveMDMControlStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.ipc.service.RemoteIntentHandler;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.IpcTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Agent events broadcast by the stand-in reach the SDK through RemoteIntentHandler. */
@RunWith(RobolectricTestRunner.class)
public class IpcAgentEventsTest extends IpcTestBase {

	@Before
	public void activated() throws Exception {
		installAgent();
		initAndActivate(new AutoEnforce(false, false));
		assertTrue(MaaS360SDK.isSDKActivated());
	}

	@Test
	public void policyChangeReachesTheListenerAndTheDlpSettings() throws Exception {
		// Copy-paste is unrestricted under the policy set at activation, so the later true can
		// only come from the new policy.
		assertFalse(MaaS360DLPSDK.getInstance().isRestrictCopyPaste());

		MaaS360RemoteService.policy = policy("strict", false);
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();

		assertTrue(listener.calls.toString(), listener.has("onPolicyChange strict"));
		assertEquals(MaaS360RemoteService.policy, MaaS360SDK.getPolicy());
		assertTrue(MaaS360DLPSDK.getInstance().isRestrictCopyPaste());
	}

	@Test
	public void wipeRemovedMdmAndRemovedAgentDeactivate() throws Exception {
		// A wipe status with both flags true and DEACTIVATED_MAAS reaches the listener as
		// CONTAINER_BLOCKED.
		MaaS360RemoteService.selectiveWipeStatus =
				new MaaS360SelectiveWipeStatus(true, true, SelectiveWipeReasons.DEACTIVATED_MAAS);
		MaaS360RemoteService.sendEvent(Event.SELECTIVE_WIPE_STATUS_CHANGE);
		AgentHost.idle();
		assertTrue(listener.calls.toString(), listener.has("onMaaSDeactivated CONTAINER_BLOCKED"));
		assertFalse(MaaS360SDK.isSDKActivated());

		// The wipe status is cleared before reactivating, so the next deactivation can only come
		// from REMOVE_MDM_CONTROL.
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus(false, false, null);
		AgentHost.activate();
		assertTrue(MaaS360SDK.isSDKActivated());
		MaaS360RemoteService.removeMDMControlStatus = new MaaS360RemoveMDMControlStatus(true);
		MaaS360RemoteService.sendEvent(Event.REMOVE_MDM_CONTROL);
		AgentHost.idle();
		assertTrue(listener.calls.toString(), listener.has("onMaaSDeactivated REMOVED_MDM_CONTROL"));
		assertFalse(MaaS360SDK.isSDKActivated());

		// The SDK is activated again, then the agent package is removed from the package manager
		// before the removal broadcast is delivered.
		AgentHost.activate();
		AgentHost.uninstall();
		// The system's broadcast, delivered as the system would (Robolectric matches only one filter per receiver).
		new RemoteIntentHandler().onReceive(app, new Intent(Intent.ACTION_PACKAGE_FULLY_REMOVED,
				Uri.parse("package:" + AgentHost.AGENT_PACKAGE)));
		AgentHost.idle();
		assertTrue(listener.calls.toString(), listener.has("onMaaSDeactivated MAAS_UNINSTALLED"));
		assertFalse(MaaS360SDK.isSDKActivated());
	}

	@Test
	public void anIntentThatIsNoAgentEventIsIgnored() {
		int calls = listener.calls.size();
		// Counts are taken before the stray intents, because a handled event would add listener
		// calls or bind the agent service again.
		int bound = shadowOf(app).getBoundServiceConnections().size();
		Intent other = new Intent("com.zalrenex.maas360.android.ipc.event.NO_SUCH_EVENT");
		// An action in the event namespace that names no Event maps to null, which is the case the
		// handler must tolerate.
		assertNull(Utils.getEvent(other));

		new RemoteIntentHandler().onReceive(app, other);
		// An intent with no event action at all must be ignored as well.
		new RemoteIntentHandler().onReceive(app, new Intent(Intent.ACTION_VIEW));
		AgentHost.idle();

		assertEquals(calls, listener.calls.size());
		assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
		assertTrue(MaaS360SDK.isSDKActivated());
	}
}
