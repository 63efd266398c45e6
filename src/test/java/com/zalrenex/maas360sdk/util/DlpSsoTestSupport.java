/*
 * Gives both DLP/SSO test classes one set-up path. installAgent resets the SDK, installs the agent
 * and refills the static fields of MaaS360RemoteService. initAndActivate runs initSDK, idles,
 * activates through AgentHost and fails at once if the SDK is still inactive. It also holds the
 * minimal activity subclasses and the menu-only ActionMode that the tests drive.
 */
package com.zalrenex.maas360sdk.util;

import android.app.Application;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360sdk.external.IMaaS360SDKListener;
import com.zalrenex.maas360sdk.external.IMaaS360SDKPolicyAutoEnforceInfo;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.external.MaaS360SSOActivity;
import com.zalrenex.maas360sdk.external.MaaS360SSOAppCompatActivity;
import com.zalrenex.maas360sdk.testing.AgentHost;


import org.robolectric.RuntimeEnvironment;

/**
 * Shared set-up of the DLP/SSO tests: the agent stand-in with a plain device state, and an SDK
 * initialized by the app (refused by the licence check) and then activated behind it.
 */
public final class DlpSsoTestSupport {

	/**
	 * Package-private so tests in this package can pass the same keys when they call initSDK
	 * themselves, as the analytics test does.
	 */
	static final String DEV_KEY = "dev-key";
	static final String LICENCE_KEY = "licence-key";

	private DlpSsoTestSupport() {
	}

	/** A plain SSO activity of the app. */
	public static class PlainActivity extends MaaS360SSOActivity {
	}

	/** An AppCompat SSO activity of the app, with the AppCompat theme it needs. */
	public static class CompatActivity extends MaaS360SSOAppCompatActivity {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			// The theme must be set before super.onCreate, because AppCompat checks the activity
			// theme during creation and throws when it is not an AppCompat theme.
			setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat);
			super.onCreate(savedInstanceState);
		}
	}

	/** An action mode that only carries a menu, as the platform hands it to onActionModeStarted. */
	static final class MenuActionMode extends ActionMode {
		private final Menu menu;

		/**
		 * Every other method does nothing or returns null, so SDK code reading a title, custom
		 * view or inflater from this mode gets null.
		 */
		MenuActionMode(Menu menu) { this.menu = menu; }

		public void setTitle(CharSequence title) {}
		public void setTitle(int resId) {}
		public void setSubtitle(CharSequence subtitle) {}
		public void setSubtitle(int resId) {}
		public void setCustomView(View view) {}
		public void invalidate() {}
		public void finish() {}
		public Menu getMenu() { return menu; }
		public CharSequence getTitle() { return null; }
		public CharSequence getSubtitle() { return null; }
		public View getCustomView() { return null; }
		public MenuInflater getMenuInflater() { return null; }
	}

	/** Fresh SDK state and an installed agent holding a context, a policy and no wipe. */
	static void installAgent(MaaS360Policy policy) throws Exception {
		AgentHost.resetSdk();
		AgentHost.install();
		// Multi-window mode is static in MaaS360SSOActivityUtils, so it is cleared here as well as
		// in tearDown, keeping one test's setting out of the next.
		MaaS360SSOActivityUtils.onMultiWindowModeChanged(false);
		MaaS360Context context = new MaaS360Context();
		context.setMaaS360PackageName(AgentHost.AGENT_PACKAGE);
		MaaS360RemoteService.maasContext = context;
		MaaS360RemoteService.policy = policy;
		// A fresh security info and wipe status undo anything a previous test set, such as a
		// rooted device or an enforced wipe.
		MaaS360RemoteService.securityInfo = new MaaS360DeviceSecurityInfo();
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus();
	}

	/** initSDK as the app calls it (the agent refuses the keys), then activation behind the licence check. */
	static void initAndActivate(IMaaS360SDKListener listener, IMaaS360SDKPolicyAutoEnforceInfo autoEnforce) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// The agent refuses these keys, so initSDK alone leaves the SDK inactive; idle delivers
		// that refusal before activate runs.
		MaaS360SDK.initSDK(app, DEV_KEY, LICENCE_KEY, listener, autoEnforce);
		AgentHost.idle();
		AgentHost.activate();
		// Failing here puts the blame on set-up rather than on the first assert of the calling
		// test.
		if (!MaaS360SDK.isSDKActivated()) {
			throw new AssertionError("SDK not activated behind the licence check");
		}
	}
}
