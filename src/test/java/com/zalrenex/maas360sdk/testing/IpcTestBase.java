/*
 * Prepares every IPC test. The @Before step clears the SDK's state through AgentHost and makes a
 * new RecordingListener, so callbacks from one test never land in the next one's list. Subclasses
 * fill the static fields of MaaS360RemoteService through installAgent and run initSDK plus
 * activation through initAndActivate.
 */
package com.zalrenex.maas360sdk.testing;

import android.app.Application;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360sdk.external.MaaS360SDK;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Common set-up of the IPC tests: a fresh SDK, a recording listener and an agent holding a basic device state. */
public abstract class IpcTestBase {
	protected static final String DEV_KEY = "developer-key";
	protected static final String LICENSE_KEY = "licence-key";

	protected Application app;
	protected RecordingListener listener;

	@Before
	public void freshSdk() throws Exception {
		// The reset runs first, so no SDK instance or agent answer from an earlier test survives
		// into this one.
		AgentHost.resetSdk();
		app = RuntimeEnvironment.getApplication();
		listener = new RecordingListener();
	}

	/**
	 * The version is always "1", so tests tell these policies apart only by name and by the
	 * copy-paste flag.
	 */
	protected static MaaS360Policy policy(String name, boolean copyPasteAllowed) {
		MaaS360Policy policy = new MaaS360Policy();
		policy.setName(name);
		policy.setVersion("1");
		policy.setCopyPasteAllowed(copyPasteAllowed);
		return policy;
	}

	/** Installs the agent holding a context, a policy and a network state. */
	protected static void installAgent() {
		AgentHost.install();
		MaaS360Context context = new MaaS360Context();
		context.setMaaS360PackageName(AgentHost.AGENT_PACKAGE);
		context.setUsername("alice");
		context.setDomain("corp");
		// These are static fields shared across tests in the JVM, so each call overwrites whatever
		// the previous test left there.
		MaaS360RemoteService.maasContext = context;
		MaaS360RemoteService.policy = policy("base", true);
		MaaS360RemoteService.networkState = new MaaS360DeviceNetworkState(false, "US");
	}

	/** initSDK (which the agent refuses), then activation behind the licence check. */
	protected void initAndActivate(AutoEnforce autoEnforce) throws Exception {
		MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, autoEnforce);
		// Runs the work queued by initSDK, including the agent's answer, before activate is
		// called.
		AgentHost.idle();
		AgentHost.activate();
	}
}
