/*
 * Sets up the agent side of a test run. install registers an agent package in Robolectric's
 * package manager, builds the agent service through Robolectric, keeps its binder in a static
 * field and maps the SDK's bind intent to it. refuseWith and restoreAgent swap what that intent
 * binds to. The static agentPackage and binder are shared by every method, so install must run
 * first: service, activate and exchangeKeys use the binder it kept, and map and uninstall use its
 * package name.
 */
package com.zalrenex.maas360sdk.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import b.ce;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.SharedInterAppSecret;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.ipc.service.InitializeSDKMethod;
import com.zalrenex.maas360sdk.ipc.service.RemoteMethodBridge;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part in a test run: installs the agent app's package in Robolectric's package manager and maps the
 * SDK's bind intent to the agent stand-in's binder. {@link #activate()} starts behind the licence check (which the
 * stand-in never passes): it exchanges keys with the stand-in as MaaS360RemoteMethod does and runs the body of
 * InitializeSDKMethod with that secret.
 */
public final class AgentHost {
	public static final String AGENT_PACKAGE = "com.zalrenex.maas360.android.control";
	public static final String SERVICE_ACTION = "com.zalrenex.maas360.android.control.InvokeMaaS360RemoteService";
	public static final String SERVICE_CLASS = "com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService";
	/** Lowest agent version code the SDK accepts. */
	public static final int MIN_VERSION_CODE = 600461000;

	/**
	 * AGENT_PACKAGE until install is called with another name.
	 */
	private static String agentPackage = AGENT_PACKAGE;
	/**
	 * Null until install, so service() cannot work before it.
	 */
	private static IBinder binder;

	private AgentHost() {
	}

	/** Installs the agent (current version) with a fresh stand-in and maps its service. */
	public static void install() {
		install(AGENT_PACKAGE, MIN_VERSION_CODE);
	}

	/**
	 * Installs an agent package with the given version code, resets the stand-in (nothing held, nothing recorded),
	 * points its events at the app and maps the bind intent to its binder.
	 */
	public static void install(String packageName, int versionCode) {
		Application app = RuntimeEnvironment.getApplication();
		// Clears what the agent service holds and has recorded before it is pointed at the app for
		// its events.
		com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService.reset();
		com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService.context = app;
		com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService.appPackage = app.getPackageName();

		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		// The version name is the code as text, for example "600461000".
		info.setLongVersionCode(versionCode);
		info.versionName = String.valueOf(versionCode);
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(app.getPackageManager()).installPackage(info);

		// The explicit component makes the bind intent the SDK sends match the mapping below.
		Intent intent = new Intent(SERVICE_ACTION).setComponent(new ComponentName(packageName, SERVICE_CLASS));
		// create() runs the service's onCreate, then onBind gives the binder that is kept for
		// every later call.
		binder = Robolectric.buildService(
				com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService.class, intent).create().get()
				.onBind(intent);
		// Set before map, because map reads agentPackage.
		agentPackage = packageName;
		map(binder);
	}

	/** Maps the SDK's bind intent for the installed agent package to a binder. */
	private static void map(IBinder service) {
		// Robolectric returns this binder whenever an intent equal to this one is bound.
		ComponentName component = new ComponentName(agentPackage, SERVICE_CLASS);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent(SERVICE_ACTION).setComponent(component), component, service);
	}

	/**
	 * Puts a {@link RefusingAgent} in front of the stand-in: it refuses the app's keys with the given status and
	 * passes every other call on to the stand-in.
	 */
	public static RefusingAgent refuseWith(AuthenticationStatus status) {
		RefusingAgent agent = new RefusingAgent(status, binder);
		// Until restoreAgent, every new bind reaches the refusing agent.
		map(agent);
		return agent;
	}

	/** Maps the bind intent back to the stand-in itself. */
	public static void restoreAgent() {
		map(binder);
	}

	/** Removes the agent package from the package manager. */
	public static void uninstall() {
		// Removes the package last installed, not always AGENT_PACKAGE.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removePackage(agentPackage);
	}

	/** The stand-in's remote-service interface as the SDK sees it. */
	public static MaaS360RemoteService service() {
		return MaaS360RemoteService.Stub.asInterface(binder);
	}

	/**
	 * Starts behind the licence check, after initSDK was refused: exchanges keys with the stand-in, stores the
	 * secret for the agent package and runs InitializeSDKMethod's body with it, then idles the main looper.
	 *
	 * @return the shared secret
	 */
	public static String activate() throws Exception {
		MaaS360SDKContextWrapper wrapper = MaaS360SDKContextWrapper.getSharedInstance(true);
		String secret = exchangeKeys(wrapper.getApplicationContext());
		// Runs InitializeSDKMethod through the bridge with the new secret and the agent's
		// interface.
		RemoteMethodBridge.execute(new InitializeSDKMethod(), wrapper, secret, service());
		// Delivers the work the initialization posted to the main looper.
		idle();
		return secret;
	}

	/** Key exchange with the stand-in as MaaS360RemoteMethod does it; the secret is stored for the agent package. */
	public static String exchangeKeys(Context appContext) throws Exception {
		// The app's part of the key exchange, kept for the end of the secret.
		String localPart = Utils.getRandom64BitKey();
		// The local part is sent Base64 encoded, and the reply comes back Base64 encoded.
		byte[] serverPart = service().keyExchange(Base64.encode(localPart.getBytes(), Base64.DEFAULT));
		// The secret joins three parts in a fixed order: the bytes of ce.a() as a string, the
		// decoded reply, then the local part.
		String secret = new String(ce.a()) + new String(Base64.decode(serverPart, Base64.DEFAULT)) + localPart;
		// Stored under the current agentPackage, so it belongs to the package most recently
		// installed.
		SharedInterAppSecret.setSharedSecret(appContext, agentPackage, secret);
		return secret;
	}

	/** Runs everything due on the main looper (bind callbacks, broadcasts, posted work). */
	public static void idle() {
		// Runs only what is due now; work delayed into the future stays queued.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Test-only: forgets the SDK instance of an earlier test (the SDK keeps it in a static field and refuses a second
	 * initSDK once activated). Robolectric keeps static state between the tests of a class.
	 */
	public static void resetSdk() throws Exception {
		// The field is cleared by reflection; if it is renamed, this throws NoSuchFieldException.
		Field shared = MaaS360SDKContextWrapper.class.getDeclaredField("sharedInstance");
		shared.setAccessible(true);
		shared.set(null, null);
	}
}
