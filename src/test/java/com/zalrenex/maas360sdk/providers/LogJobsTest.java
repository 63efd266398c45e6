/*
 * Tests the SDK's log level and the LogsProvider content provider, through which the agent lists
 * and reads the SDK's log files. Tests activate against the fake agent and write a known INFO line
 * by calling viewDocument with a null URI. They then read the log file from disk, or through the
 * provider with the Binder calling UID set to a chosen package. The logger level and the
 * encryption flag are static fields, so @Before resets them for every test.
 */
package com.zalrenex.maas360sdk.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.util.LogEncoder;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.testing.AgentHost;
import com.zalrenex.maas360sdk.testing.AutoEnforce;
import com.zalrenex.maas360sdk.testing.IpcTestBase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

/** The log level and the log files the agent reads through LogsProvider. */
@RunWith(RobolectricTestRunner.class)
public class LogJobsTest extends IpcTestBase {
	/**
	 * Must match the authority the provider is set up under, because every test URI is built from
	 * it.
	 */
	private static final String AUTHORITY = "com.zalrenex.maas360sdk.logs";
	/**
	 * A UID used only in tests. callFrom maps it to the package that should appear as the caller.
	 */
	private static final int AGENT_UID = 10321;
	/** A message MaaS360SDK logs at INFO level. */
	private static final String INFO_MESSAGE = "Uri is null.";

	@Before
	public void defaults() {
		// These static fields outlive a test, so they are reset here. Otherwise a level set or
		// encryption turned on in one test would change the next one.
		Maas360Logger.setLogLevel(Log.INFO);
		LogEncoder.sIsAppSupportingEncryption = false;
	}

	private void activate(MaaS360DeviceSecurityInfo securityInfo) throws Exception {
		installAgent();
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus(false, false, null);
		// The security info is given to the agent before activation. A log level inside it is
		// applied when the SDK activates.
		MaaS360RemoteService.securityInfo = securityInfo;
		initAndActivate(new AutoEnforce(false, false));
		assertTrue(MaaS360SDK.isSDKActivated());
	}

	private File logFile() {
		// The log file lives in a "logs" folder beside the files directory, that is, directly
		// under the app's data directory.
		return new File(app.getFilesDir().getParentFile(), "logs/MaaS360SDK.log");
	}

	private String logFileText() throws Exception {
		return new String(Files.readAllBytes(logFile().toPath()), StandardCharsets.UTF_8);
	}

	private void callFrom(String packageName) {
		// The provider identifies its caller by the Binder calling UID, which is mapped here to
		// exactly one package name.
		ShadowBinder.setCallingUid(AGENT_UID);
		shadowOf(app.getPackageManager()).setPackagesForUid(AGENT_UID, packageName);
	}

	/**
	 * Reads the descriptor until text appears (the provider's decrypting pipe fills it from a thread). The plain
	 * stream: closing a ParcelFileDescriptor needs java.io opened to Robolectric.
	 */
	private static String readUntil(ParcelFileDescriptor fd, String text) throws Exception {
		StringBuilder read = new StringBuilder();
		byte[] buffer = new byte[4096];
		long end = System.currentTimeMillis() + 5000;
		try (InputStream in = new FileInputStream(fd.getFileDescriptor())) {
			// Stops as soon as the text has been read or after about 5 seconds. The pipe is filled
			// from another thread, so an early read may return nothing.
			while (!read.toString().contains(text) && System.currentTimeMillis() < end) {
				int n = in.read(buffer);
				if (n > 0) {
					read.append(new String(buffer, 0, n, StandardCharsets.UTF_8));
				} else {
					// When a read returns no bytes, the loop waits 20 ms and tries again until the
					// deadline. Whatever was read so far is returned, and the caller checks it.
					Thread.sleep(20);
				}
			}
		}
		return read.toString();
	}

	@Test
	public void logLevelDecidesWhatIsWritten() throws Exception {
		activate(new MaaS360DeviceSecurityInfo());

		MaaS360SDK.setLogLevel(Log.WARN);
		assertEquals(Log.WARN, MaaS360SDK.getLogLevel());
		// viewDocument with a null URI logs INFO_MESSAGE at INFO level. Under WARN that line is
		// not written.
		MaaS360SDK.viewDocument(app, null);
		assertFalse(logFileText().contains(INFO_MESSAGE));

		MaaS360SDK.setLogLevel(Log.INFO);
		MaaS360SDK.viewDocument(app, null);
		// Back at INFO the line is written, with the level letter and tag before the message and a
		// single \n at the end.
		assertTrue(logFileText(), logFileText().contains(" I/MaaS360SDK | " + INFO_MESSAGE + "\n"));
	}

	@Test
	public void levelCallsNeedAnActivatedSdk() throws Exception {
		installAgent();
		MaaS360SDK.initSDK(app, DEV_KEY, LICENSE_KEY, listener, new AutoEnforce(false, false));
		AgentHost.idle();
		assertFalse(MaaS360SDK.isSDKActivated());
		try {
			MaaS360SDK.getLogLevel();
			fail("getLogLevel without activation");
		} catch (MaaS360SDKNotActivatedException expected) {
		}
		try {
			MaaS360SDK.setLogLevel(Log.DEBUG);
			fail("setLogLevel without activation");
		} catch (MaaS360SDKNotActivatedException expected) {
		}
		assertEquals(Log.INFO, Maas360Logger.getLogLevel());
	}

	@Test
	public void levelLockedByTheAgentIgnoresSetLogLevel() throws Exception {
		MaaS360DeviceSecurityInfo locked = new MaaS360DeviceSecurityInfo();
		// A level set by the agent in the security info overrides the app. getLogLevel reports
		// that level, and setLogLevel leaves it as it is.
		locked.setLogLevel(1000);
		activate(locked);
		assertEquals(1000, MaaS360SDK.getLogLevel());

		MaaS360SDK.setLogLevel(Log.DEBUG);
		assertEquals(1000, MaaS360SDK.getLogLevel());
		long before = logFile().length();
		MaaS360SDK.viewDocument(app, null);
		// The file length does not change, so the INFO line was not written under the level the
		// agent set.
		assertEquals(before, logFile().length());
	}

	@Test
	public void agentListsAndReadsTheLogFiles() throws Exception {
		activate(new MaaS360DeviceSecurityInfo());
		// Activation alone already writes to the log file, before the test adds its own line.
		assertTrue(logFile().length() > 0);
		MaaS360SDK.viewDocument(app, null);
		LogsProvider provider = Robolectric.setupContentProvider(LogsProvider.class, AUTHORITY);
		callFrom(AgentHost.AGENT_PACKAGE);

		// The logfilenamelist path returns a cursor with one row. Its fileNames column holds the
		// file names joined by commas.
		Cursor cursor = provider.query(Uri.parse("content://" + AUTHORITY + "/logfilenamelist"),
				null, null, null, null);
		assertTrue(cursor.moveToFirst());
		String names = cursor.getString(cursor.getColumnIndexOrThrow("fileNames"));
		assertTrue(names, Arrays.asList(names.split(",")).contains("MaaS360SDK.log"));

		ParcelFileDescriptor fd = provider.openFile(
				Uri.parse("content://" + AUTHORITY + "/MaaS360SDK.log"), "r");
		// The descriptor is read until the INFO line appears, because the provider fills the pipe
		// from another thread.
		assertTrue(readUntil(fd, INFO_MESSAGE).contains("| " + INFO_MESSAGE));
	}

	@Test
	public void onlyAgentAppsGetTheLogs() throws Exception {
		activate(new MaaS360DeviceSecurityInfo());
		LogsProvider provider = Robolectric.setupContentProvider(LogsProvider.class, AUTHORITY);
		Uri list = Uri.parse("content://" + AUTHORITY + "/logfilenamelist");
		Uri file = Uri.parse("content://" + AUTHORITY + "/MaaS360SDK.log");

		// With no calling package set, and for a package unrelated to the agent, both query and
		// openFile return null.
		assertNull(provider.query(list, null, null, null, null));
		assertNull(provider.openFile(file, "r"));
		callFrom("com.example.other");
		assertNull(provider.query(list, null, null, null, null));
		assertNull(provider.openFile(file, "r"));
		// A package named after the agent with a suffix is also accepted.
		callFrom(AgentHost.AGENT_PACKAGE + ".beta");
		assertNotNull(provider.query(list, null, null, null, null));
	}

	@Test
	public void encryptedLogIsDecryptedForTheAgent() throws Exception {
		installAgent();
		// Unlike the other tests, the agent package is installed with an explicit version code
		// before activation. The assertion after activation checks that log encryption was turned
		// on.
		PackageInfo agent = new PackageInfo();
		agent.packageName = AgentHost.AGENT_PACKAGE;
		agent.setLongVersionCode(620000000);
		agent.applicationInfo = new ApplicationInfo();
		agent.applicationInfo.packageName = AgentHost.AGENT_PACKAGE;
		shadowOf(app.getPackageManager()).installPackage(agent);
		MaaS360RemoteService.selectiveWipeStatus = new MaaS360SelectiveWipeStatus(false, false, null);
		initAndActivate(new AutoEnforce(false, false));
		assertTrue(LogEncoder.sIsAppSupportingEncryption);

		MaaS360SDK.viewDocument(app, null);
		String raw = logFileText();
		// The line prefix is written in plain text, but the message itself is not readable in the
		// raw file.
		assertFalse(raw.contains(INFO_MESSAGE));
		assertTrue(raw, raw.contains(" I/MaaS360SDK | "));

		LogsProvider provider = Robolectric.setupContentProvider(LogsProvider.class, AUTHORITY);
		callFrom(AgentHost.AGENT_PACKAGE);
		ParcelFileDescriptor fd = provider.openFile(
				Uri.parse("content://" + AUTHORITY + "/MaaS360SDK.log"), "r");
		// Through the provider the agent receives the decrypted message. Lines come out ending in
		// \r\n here, where the plain log above ends them in \n.
		assertTrue(readUntil(fd, INFO_MESSAGE).contains(" I/MaaS360SDK | " + INFO_MESSAGE + "\r\n"));
	}
}
