/*
 * Checks how agent state turns into DLP decisions. Each test sets MaaS360RemoteService fields,
 * activates through DlpSsoTestSupport, and reads MaaS360DLPSDK or MaaS360SSOActivityUtils. Where
 * an update is tested, it then sends POLICY_CHANGE or DEVICE_SECURITY_INFO_CHANGE and idles
 * through AgentHost until the change is applied. Allow flags come out inverted as restriction
 * flags, and the whitelist gathers agent, companion, policy and own packages. A rooted device is
 * wiped only under a restricting policy.
 */
package com.zalrenex.maas360sdk.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDK;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.util.EnabledStatus;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.RecordingListener;
import com.zalrenex.maas360sdk.util.DlpSsoTestSupport.PlainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the DLP jobs rest on: how policy maps to restrictions, which apps may receive shares,
 * and the wipe on rooted devices.
 */
@RunWith(RobolectricTestRunner.class)
public class DlpSsoRulesTest {

	private Application app;
	private RecordingListener listener;
	private AutoEnforce autoEnforce;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		listener = new RecordingListener();
		autoEnforce = new AutoEnforce(true, true);
		DlpSsoTestSupport.installAgent(new MaaS360Policy());
	}

	@Test
	public void policyAllowFlagsBecomeInverseRestrictions() throws Exception {
		MaaS360Policy restrictive = new MaaS360Policy();
		restrictive.setCopyPasteAllowed(false);
		restrictive.setSaveAsAllowed(false);
		restrictive.setPrintAllowed(false);
		restrictive.setScreenshotAllowed(EnabledStatus.DISABLED);
		restrictive.setRestrictRootedDevice(true);
		// Share is left at the policy's default, which the assert below shows means not
		// restricted, while the other allow flags are cleared.
		MaaS360RemoteService.policy = restrictive;
		DlpSsoTestSupport.initAndActivate(listener, autoEnforce);
		MaaS360DLPSDK dlp = MaaS360DLPSDK.getInstance();
		assertTrue(dlp.isRestrictCopyPaste());
		// The save-as flag is the one that drives export: setSaveAsAllowed(false) gives
		// isRestrictExport true.
		assertTrue(dlp.isRestrictExport());
		assertFalse("share still allowed", dlp.isRestrictShare());
		assertTrue(dlp.isRestrictPrint());
		assertTrue(dlp.isRestrictScreenshot());
		assertTrue(dlp.isRestrictRootedDevice());

		MaaS360Policy open = new MaaS360Policy();
		open.setShareAllowed(false);
		open.setScreenshotAllowed(EnabledStatus.ENABLED);
		// The new policy replaces the old one whole, so every flag not set on open returns to its
		// default and the earlier restrictions are lifted, while share becomes restricted.
		MaaS360RemoteService.policy = open;
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		assertFalse(dlp.isRestrictCopyPaste());
		assertFalse(dlp.isRestrictExport());
		assertTrue(dlp.isRestrictShare());
		assertFalse(dlp.isRestrictPrint());
		assertFalse(dlp.isRestrictScreenshot());
		assertFalse(dlp.isRestrictRootedDevice());
	}

	@Test
	public void whitelistHoldsAgentCompanionsPolicyAppsAndTheAppItself() throws Exception {
		MaaS360Policy policy = new MaaS360Policy();
		policy.setSaveAsAllowed(false); // export restricted, share allowed: shares are still limited
		policy.setWhiteListedApps(Collections.singleton("com.example.allowed"));
		MaaS360RemoteService.policy = policy;
		DlpSsoTestSupport.initAndActivate(listener, autoEnforce);
		// The expected set is exact: the agent, three first-party companions, the policy's app and
		// this app, so any added or missing package breaks the equality.
		assertEquals(new HashSet<String>(Arrays.asList(AgentHost.AGENT_PACKAGE,
				"com.zalrenex.maas360.android.browser", "com.zalrenex.maas360.android.pim",
				"com.zalrenex.maas360.android.docs", "com.example.allowed", app.getPackageName())),
				MaaS360DLPSDK.getInstance().getWhitelistedApps());

		Activity activity = Robolectric.buildActivity(PlainActivity.class).setup().get();
		MaaS360SSOActivityUtils utils = MaaS360SSOActivityUtils.getInstance();
		Intent viewer = share("com.zalrenex.maas360.android.secureviewer");
		assertSame("companion apps of the agent count as whitelisted", viewer, utils.filterIntent(activity, viewer));
		Intent other = share("com.example.other");
		assertNull(utils.filterIntent(activity, other));
		// Wrapping the outside share in a chooser does not get it past the filter; the result is
		// null as it is for the bare share.
		assertNull("a chooser over a share outside the whitelist",
				utils.filterIntent(activity, Intent.createChooser(other, "Share")));
		// One disallowed intent makes filterIntents return null for the whole array, so the
		// allowed viewer is not started either.
		assertNull("startActivities drops the batch",
				utils.filterIntents(activity, new Intent[] { viewer, other }));
		Intent view = new Intent(Intent.ACTION_VIEW).setPackage("com.example.other");
		assertSame("only shares are limited", view, utils.filterIntent(activity, view));
	}

	@Test
	public void rootedDeviceWipedOnceThePolicyRestrictsIt() throws Exception {
		MaaS360DeviceSecurityInfo rooted = new MaaS360DeviceSecurityInfo();
		rooted.setDeviceRooted(true);
		// The device is rooted from the start, but setUp's empty policy does not restrict rooted
		// devices, so activation leaves the file in place.
		MaaS360RemoteService.securityInfo = rooted;
		DlpSsoTestSupport.initAndActivate(listener, autoEnforce);
		File file = write();
		assertTrue("policy does not restrict rooted devices", file.exists());

		MaaS360Policy policy = new MaaS360Policy();
		policy.setRestrictRootedDevice(true);
		// Only the policy changes; the POLICY_CHANGE event alone has to lead the SDK to combine it
		// with the rooted state already known.
		MaaS360RemoteService.policy = policy;
		MaaS360RemoteService.sendEvent(Event.POLICY_CHANGE);
		AgentHost.idle();
		assertFalse(file.exists());
	}

	@Test
	public void deviceFoundRootedUnderRestrictionIsWipedOnlyWhenAutoEnforced() throws Exception {
		assertFalse(rootedUnderRestriction(true).exists());
		// Reinstalling resets the SDK and the agent's fields, so the first run's wipe and security
		// info cannot decide the second result.
		DlpSsoTestSupport.installAgent(new MaaS360Policy());
		assertTrue(rootedUnderRestriction(false).exists());
	}

	/** The device turns rooted while the policy restricts rooted devices; returns an app file. */
	private File rootedUnderRestriction(boolean autoEnforceRooted) throws Exception {
		// Set before initAndActivate, which passes autoEnforce to initSDK.
		autoEnforce.rootedDevice = autoEnforceRooted;
		MaaS360Policy policy = new MaaS360Policy();
		policy.setRestrictRootedDevice(true);
		MaaS360RemoteService.policy = policy;
		DlpSsoTestSupport.initAndActivate(listener, autoEnforce);
		// Written after activation, so only the later security-info event can remove it.
		File file = write();
		MaaS360DeviceSecurityInfo rooted = new MaaS360DeviceSecurityInfo();
		rooted.setDeviceRooted(true);
		MaaS360RemoteService.securityInfo = rooted;
		MaaS360RemoteService.sendEvent(Event.DEVICE_SECURITY_INFO_CHANGE);
		AgentHost.idle();
		return file;
	}

	private File write() throws Exception {
		// Always the same path, so each call writes report.txt again.
		File file = new File(app.getFilesDir(), "report.txt");
		FileOutputStream out = new FileOutputStream(file);
		out.write("data".getBytes());
		out.close();
		return file;
	}

	private static Intent share(String pkg) {
		// Carries no text extra, so the filter sees only the action, the type and the package.
		return new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(pkg);
	}
}
