/*
 * Drives initSDK against the agent's remote service to check the outcomes of activation. These
 * are: refusal of the keys, failure before any request reaches the agent, full success with the
 * device state copied into the SDK, and success with an older agent. The agent's answers are set
 * through static fields on MaaS360RemoteService before initSDK. Its counters show how many
 * authentication and key-exchange requests arrived. The inherited listener records each callback
 * as a string, so tests match on the callback name and its arguments.
 */
package com.zalrenex.maas360sdk.ipc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360IPCEncryptionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360sdk.exception.MaaS360SDKInitializationException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.IpcTestBase;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Activation through initSDK, and the device state behind the licence check. */
@RunWith(RobolectricTestRunner.class)
public class IpcActivationTest extends IpcTestBase {

	@Test
	public void agentRefusesTheKeysAndTheDataIsWiped() throws Exception {
		installAgent();
		File data = new File(app.getFilesDir(), "secret.txt");
		// A file in the app's private storage, used to show that the wipe following the refusal
		// deletes app data.
		assertTrue(data.createNewFile());

		// With AutoEnforce(true, false), the refusal ends in onSelectiveWipeApplied and the file
		// is deleted. The other tests here pass false first and expect no wipe.
		MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(true, false));
		AgentHost.idle();

		assertEquals(1, MaaS360RemoteService.authenticationRequests.get());
		assertTrue(listener.calls.toString(), listener.has(
				"onActivationFailed AUTHENTICATION_FAILED " + MaaS360RemoteService.REFUSAL_REASON));
		assertFalse(MaaS360SDK.isSDKActivated());
		assertTrue(listener.has("onSelectiveWipeApplied AUTH_FAILED"));
		assertFalse(data.exists());
		assertEquals("no key was exchanged with a refused app", 0, MaaS360RemoteService.keyExchanges.get());
	}

	@Test
	public void activationFailsBeforeTheAgentIsAsked() throws Exception {
		// No agent is installed yet, so MAAS_NOT_INSTALLED is reported without any idling.
		MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(false, false));
		assertTrue(listener.calls.toString(), listener.has("onActivationFailed MAAS_NOT_INSTALLED"));

		// An agent one version below the minimum fails the version check before it is asked, so
		// the request counter stays at zero.
		AgentHost.install(AgentHost.AGENT_PACKAGE, AgentHost.MIN_VERSION_CODE - 1);
		MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(false, false));
		assertTrue(listener.calls.toString(), listener.has("onActivationFailed UNSUPPORTED_MAAS_VERSION"));
		assertEquals(0, MaaS360RemoteService.authenticationRequests.get());

		try {
			// An empty developer key is rejected by throwing, not through the listener.
			MaaS360SDK.initSDK(app, "", LICENSE_KEY, listener, new AutoEnforce(false, false));
			fail("a missing developer key must be refused");
		} catch (MaaS360SDKInitializationException expected) {
		}
		assertFalse(MaaS360SDK.isSDKActivated());
	}

	@Test
	public void deviceStateBehindTheLicenceCheck() throws Exception {
		installAgent();
		MaaS360DeviceSecurityInfo security = new MaaS360DeviceSecurityInfo();
		security.setPolicyCompliant(false);
		MaaS360RemoteService.securityInfo = security;
		MaaS360RemoteService.userInfo = new MaaS360UserInfo("alice", Arrays.asList("staff"));
		MaaS360RemoteService.identityAttributes =
				new MaaS360DeviceIdentityAttributes(Collections.singletonMap("imei", "123"));
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus(false, false, null);
		MaaS360RemoteService.appConfig = new MaaS360AppConfig(new byte[] { 1, 2, 3 });
		MaaS360CertPinningInfo pinning = new MaaS360CertPinningInfo();
		pinning.setCertPinningEnabled(true);
		MaaS360RemoteService.certPinningInfo = pinning;
		// The SDK must pass these values through unchanged; generateKeyForResource below returns
		// the encoded key given here.
		MaaS360RemoteService.ipcEncryptionInfo = new MaaS360IPCEncryptionInfo("a2V5", "aXY=");

		initAndActivate(new AutoEnforce(false, false));

		assertTrue(MaaS360SDK.isSDKActivated());
		assertTrue(listener.has("onActivationSuccess"));
		assertEquals("alice", MaaS360SDK.getContext().getUsername());
		assertEquals(MaaS360RemoteService.policy, MaaS360SDK.getPolicy());
		assertEquals(security, MaaS360SDK.getDeviceSecurityInfo());
		assertEquals(Arrays.asList("staff"), MaaS360SDK.getUserInfo().getGroups());
		assertEquals("123", MaaS360SDK.getDeviceIdentityAttributes().getAttributes().get("imei"));
		assertFalse(MaaS360SDK.getSelectiveWipeStatus().isSelectiveWipeEnforced());
		assertArrayEquals(new byte[] { 1, 2, 3 }, MaaS360SDK.getAppConfiguration());
		assertTrue(MaaS360SDK.getCertPinningInfo().isCertPinningEnabled());
		assertEquals("a2V5", MaaS360SDK.generateKeyForResource(null).getEncodedEncKey());
		// Each of these callbacks must have been recorded during activation. The false suffixes
		// show that the wipe and container-lock states received were off.
		for (String callback : new String[] { "onContextChange", "onPolicyChange base", "onDeviceSecurityInfoChange",
				"onUserInfoChange", "onDeviceIdentityAttributesChange", "onAppConfigUpdate",
				"onSelectiveWipeStatusChange false", "onContainerLockUpdate false" }) {
			assertTrue(callback + " in " + listener.calls, listener.has(callback));
		}
		assertFalse(listener.has("onOldMaaSVersion"));
	}

	@Test
	public void olderAgentIsReported() throws Exception {
		installAgent();
		// An IPC library version of 600 is reported through onOldMaaSVersion but does not stop
		// activation.
		MaaS360RemoteService.ipcLibVersion = 600;

		initAndActivate(new AutoEnforce(false, false));

		assertTrue(MaaS360SDK.isSDKActivated());
		assertTrue(listener.calls.toString(), listener.has("onOldMaaSVersion 600"));
	}
}
