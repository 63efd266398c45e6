/*
 * Walks an app through the SDK life cycle under Robolectric. The agent package is installed, and
 * its remote service is given a context and a named policy. initSDK is then called with keys the
 * agent refuses. After the listener records that refusal, AgentHost.activate brings the SDK up so
 * the policy can be read back. The static fields on MaaS360RemoteService are what the bound agent
 * answers with, so they are set before initSDK.
 */
package com.zalrenex.maas360sdk.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.appwrap.MaaS360AppWrapPolicyAutoEnforceInfo;
import com.zalrenex.maas360sdk.testing.RecordingListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * An app using the SDK: initSDK with a listener (the agent refuses the keys), then, behind the licence check, a call
 * on the activated SDK. AgentHost does the host's part (the agent installed and bound) and starts behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

	@Test
	public void run() throws Exception {
		AgentHost.resetSdk(); // an SDK left by an earlier test in this JVM
		Application app = RuntimeEnvironment.getApplication();
		AgentHost.install();
		MaaS360Context context = new MaaS360Context();
		context.setMaaS360PackageName(AgentHost.AGENT_PACKAGE);
		MaaS360RemoteService.maasContext = context;
		MaaS360Policy policy = new MaaS360Policy();
		policy.setName("Corporate policy");
		MaaS360RemoteService.policy = policy;

		RecordingListener listener = new RecordingListener();
		MaaS360SDK.initSDK(app, "my-developer-key", "my-licence-key", listener, MaaS360AppWrapPolicyAutoEnforceInfo.getInstance());
		// initSDK only starts the work. The refusal reaches the listener after the queued work has
		// been run here, so the assertion below must come after this call.
		AgentHost.idle();
		System.out.println("[example] listener: " + listener.calls);
		assertTrue(listener.has("onActivationFailed AUTHENTICATION_FAILED"));

		AgentHost.activate();
		System.out.println("[example] activated: " + MaaS360SDK.isSDKActivated()
				+ ", policy: " + MaaS360SDK.getPolicy().getName());
		assertEquals("Corporate policy", MaaS360SDK.getPolicy().getName());
	}
}
