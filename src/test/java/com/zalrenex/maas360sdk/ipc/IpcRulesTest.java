/*
 * Pins the rules the SDK's IPC rests on. It covers the encrypted parcel format and what happens
 * when the key or the data is wrong. It covers how intents map to events, and which events or
 * statuses lead to wiping, forced authentication or retries. It also covers when a new shared
 * secret is exchanged, which events get through while the agent refuses, and how many retries
 * forced authentication and an unreachable agent get. The retry tests time retries by idling the
 * main looper for fixed periods, so they rely on the SDK's retry delays fitting inside those
 * periods.
 */
package com.zalrenex.maas360sdk.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import b.ce;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.factory.MaaS360ParcelableFactory;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360.android.ipc.util.SharedInterAppSecret;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.IpcTestBase;
import com.zalrenex.maas360sdk.testing.RecordingListener;
import com.zalrenex.maas360sdk.testing.RefusingAgent;

import java.time.Duration;

import javax.crypto.BadPaddingException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on: the encrypted wire format, status handling in MaaS360RemoteMethod, retry limits. */
@RunWith(RobolectricTestRunner.class)
public class IpcRulesTest extends IpcTestBase {

	@Test
	public void encryptionRoundTripAndWrongKey() throws Exception {
		byte[] key = ce.a();
		assertArrayEquals("one key per process", key, ce.a());
		String sealed = Utils.encryptParcelData(key, "hello".getBytes());
		// Decryption accepts the key either as bytes or as a String built from those bytes.
		assertEquals("hello", new String(Utils.decryptParcelData(key, sealed)));
		assertEquals("hello", new String(Utils.decryptParcelData(new String(key), sealed)));
		assertNotEquals("a fresh IV each time", sealed, Utils.encryptParcelData(key, "hello".getBytes()));

		MaaS360Policy policy = policy("p", false);
		// writeToParcel seals an object under a secret as a type name plus a ciphertext. The
		// factory reverses this for a known type at IPC version 669 and gives null for an unknown
		// type.
		String[] parcel = Utils.writeToParcel("secret-1", policy);
		assertEquals("MaaS360Policy", parcel[0]);
		assertEquals(policy, MaaS360ParcelableFactory.getMaaS360Parcelable(parcel[0], parcel[1], "secret-1", 669));
		assertNull("unknown type", MaaS360ParcelableFactory.getMaaS360Parcelable("java.lang.Object", parcel[1], "secret-1", 669));

		// One character of the ciphertext at index 20 is replaced, with B or A chosen so that the
		// result always differs from the original.
		String damaged = parcel[1].substring(0, 20) + (parcel[1].charAt(20) == 'A' ? 'B' : 'A') + parcel[1].substring(21);
		// A wrong secret, a damaged ciphertext and "%%" each fail with BadPaddingException instead
		// of yielding an object.
		for (String[] wrong : new String[][] { { "secret-2", parcel[1] }, { "secret-1", damaged }, { "secret-1", "%%" } }) {
			try {
				MaaS360ParcelableFactory.getMaaS360Parcelable(parcel[0], wrong[1], wrong[0], 669);
				fail("must not decrypt with " + wrong[0]);
			} catch (BadPaddingException expected) {
			}
		}
		assertNotEquals(Utils.getRandom64BitKey(), Utils.getRandom64BitKey());
		assertEquals(16, Utils.getRandom64BitKey().length());
	}

	@Test
	public void agentEventsAndTheirRules() {
		// Only the action built by eventIntent maps to an event. A foreign action with the same
		// suffix, and a null intent, both give null.
		assertEquals(Event.POLICY_CHANGE, Utils.getEvent(MaaS360RemoteService.eventIntent(Event.POLICY_CHANGE)));
		assertNull(Utils.getEvent(new Intent("com.example.POLICY_CHANGE")));
		assertNull(Utils.getEvent(null));
		assertTrue(Utils.isAWipeEvent(Event.SELECTIVE_WIPE_STATUS_CHANGE));
		assertTrue(Utils.isAWipeEvent(Event.REMOVE_MDM_CONTROL));
		assertFalse(Utils.isAWipeEvent(Event.POLICY_CHANGE));
		assertTrue(Utils.shouldForceAuthenticateSDK(Event.FORCE_AUTHENTICATION));
		assertFalse(Utils.shouldForceAuthenticateSDK(Event.POLICY_CHANGE));
		// A refusal of the keys is final, while a failure to reach the agent is retried.
		assertFalse(Utils.shouldRetrySDKActivation(AuthenticationStatus.AUTHENTICATION_FAILED));
		assertTrue(Utils.shouldRetrySDKActivation(AuthenticationStatus.UNABLE_TO_CONNECT_MAAS));
	}

	@Test
	public void keyExchangeWhenNoSecretOrAStaleOne() throws Exception {
		installAgent();
		initAndActivate(new AutoEnforce(false, false));
		int exchanges = MaaS360RemoteService.keyExchanges.get();

		// With no stored secret, the next agent call must first exchange a key, which adds exactly
		// one exchange.
		SharedInterAppSecret.deleteAll(app);
		MaaS360RemoteService.policy = policy("second", true);
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		assertTrue(listener.has("onPolicyChange second"));
		assertEquals(exchanges + 1, MaaS360RemoteService.keyExchanges.get());

		MaaS360RemoteService.policy = policy("third", true);
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		assertTrue(listener.has("onPolicyChange third"));
		assertEquals("the stored secret is used again", exchanges + 1, MaaS360RemoteService.keyExchanges.get());

		// A stored secret that does not match the agent's leads to a fresh exchange, and the
		// policy still arrives.
		SharedInterAppSecret.setSharedSecret(app, AgentHost.AGENT_PACKAGE, "stale secret");
		MaaS360RemoteService.policy = policy("fourth", true);
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		assertTrue("a wrong secret ends in a new exchange", listener.has("onPolicyChange fourth"));
		assertEquals(exchanges + 2, MaaS360RemoteService.keyExchanges.get());
	}

	@Test
	public void refusalsLetOnlyTheirOwnEventThrough() throws Exception {
		installAgent();
		// With this wipe status the agent refuses the keys. The wipe event sent afterwards
		// triggers another authentication, which fails again, so AUTHENTICATION_FAILED is counted
		// twice and no wipe callback is made.
		MaaS360RemoteService.selectiveWipeStatus =
				new MaaS360SelectiveWipeStatus(true, true, SelectiveWipeReasons.DEACTIVATED_MAAS);
		MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(false, false));
		AgentHost.idle();
		MaaS360RemoteService.sendEvent(Event.SELECTIVE_WIPE_STATUS_CHANGE);
		AgentHost.idle();
		assertFalse("the licence check holds for wipe events", listener.has("onSelectiveWipeStatusChange"));
		assertEquals(2, listener.count("onActivationFailed AUTHENTICATION_FAILED"));

		// Once the refusal is MAAS_CONTAINER_BLOCKED, a wipe event does get through and
		// deactivates the SDK. REMOVE_MDM_CONTROL still yields only an activation failure, with
		// one authentication per event.
		RefusingAgent blocked = AgentHost.refuseWith(AuthenticationStatus.MAAS_CONTAINER_BLOCKED);
		MaaS360RemoteService.sendEvent(Event.SELECTIVE_WIPE_STATUS_CHANGE);
		AgentHost.idle();
		assertTrue(listener.calls.toString(), listener.has("onSelectiveWipeStatusChange true"));
		assertTrue(listener.has("onMaaSDeactivated CONTAINER_BLOCKED"));

		MaaS360RemoteService.sendEvent(Event.REMOVE_MDM_CONTROL);
		AgentHost.idle();
		assertTrue(listener.has("onActivationFailed MAAS_CONTAINER_BLOCKED"));
		assertFalse(listener.has("onMaaSDeactivated REMOVED_MDM_CONTROL"));
		assertEquals(2, blocked.authentications.get());
		assertFalse(MaaS360SDK.isSDKActivated());

		// Dropping the SDK state and the refusing agent left above means only the version check
		// can fail in the next initSDK.
		AgentHost.resetSdk();
		AgentHost.restoreAgent();
		MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(false, false), null, 700);
		AgentHost.idle();
		assertTrue("agent IPC version 669 is below the minimum asked", listener.has("onActivationFailed INVALID_SDK_VERSION"));
	}

	@Test
	public void forcedAuthenticationIsRetriedSixTimes() throws Exception {
		installAgent();
		initAndActivate(new AutoEnforce(false, false));
		RefusingAgent enrolling = AgentHost.refuseWith(AuthenticationStatus.MAAS_NOT_ENROLLED);

		MaaS360RemoteService.sendEvent(Event.FORCE_AUTHENTICATION);
		// Ten rounds of five seconds leave room for every retry, so a count of seven shows the SDK
		// stops on its own rather than running out of time.
		for (int i = 0; i < 10; i++) {
			AgentHost.idle();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		}
		assertEquals("first try and six retries", 7, enrolling.authentications.get());
	}

	@Test
	public void activationIsRetriedFiveTimesWhenTheAgentCannotBeReached() throws Exception {
		// The second round checks that the retry count holds for another initSDK in the same
		// process, with a fresh listener.
		for (int round = 0; round < 2; round++) {
			RecordingListener listener = new RecordingListener();
			installAgent();
			// The agent is installed but its service cannot be bound, which gives
			// UNABLE_TO_CONNECT_MAAS, a status that is retried.
			shadowOf(app).declareComponentUnbindable(new ComponentName(AgentHost.AGENT_PACKAGE, AgentHost.SERVICE_CLASS));
			MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(false, false));
			// Five two-second steps: no failure is reported while retries remain, and exactly one
			// is reported afterwards.
			for (int retry = 1; retry <= 5; retry++) {
				assertFalse("round " + round + " retry " + retry, listener.has("onActivationFailed"));
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
			}
			assertEquals("round " + round, 1, listener.count("onActivationFailed UNABLE_TO_CONNECT_MAAS"));
		}
	}
}
