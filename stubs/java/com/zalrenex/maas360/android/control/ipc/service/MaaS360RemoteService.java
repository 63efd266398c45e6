// Stand-in for the maker's agent app (cannot be had): its remote service, a host program for runs and
// tests. It answers the remote-service interface for real from the device state held in its static fields (set by
// the example or a test): key exchange, the held models encrypted with the shared secret, SSO/PIN and gateway
// requests (recorded so that a test can see them arrive), and it broadcasts agent events to the app.
// The licence check stays in force: authenticate510 and authenticate always refuse the app's keys.
package com.zalrenex.maas360.android.control.ipc.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Base64;

import b.ce;

import com.zalrenex.maas360.android.ipc.factory.MaaS360ParcelableFactory;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayCredentials;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayGuid;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360IPCEncryptionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360RemoveMDMControlStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SSOTime;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SupportInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360WebSiteCredPromptParam;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.Utils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.BadPaddingException;

public class MaaS360RemoteService extends Service {

	/** Extra of the gateway events: the gateway guid encrypted with the shared secret. */
	public static final String GATEWAY_GUID_EXTRA = "GATEWAY_GUID_INTENT_EXTRA_STRING";
	/** Reason given with every refusal of the app's keys. */
	public static final String REFUSAL_REASON = "Developer key and licence key not accepted by this agent";

	// ---- Where events go ----
	/** Context used to broadcast (the service's application context if not set). */
	public static volatile Context context;
	/** Package of the app that receives agent events. */
	public static volatile String appPackage;

	// ---- Device state held by the agent (null = the agent has none) ----
	/** IPC library version reported with each authentication reply; 0 or less sends the two-element (5.10) reply. */
	public static volatile int ipcLibVersion = 669;
	public static volatile MaaS360Context maasContext;
	/** Clipboard key sent as the optional third element of getMaaS360Context (null: no third element). */
	public static volatile String clipboardKey;
	public static volatile MaaS360Policy policy;
	public static volatile MaaS360DeviceSecurityInfo securityInfo;
	public static volatile MaaS360UserInfo userInfo;
	public static volatile MaaS360DeviceIdentityAttributes identityAttributes;
	public static volatile MaaS360AppConfig appConfig;
	public static volatile MaaS360SelectiveWipeStatus selectiveWipeStatus;
	public static volatile MaaS360DeviceNetworkState networkState;
	public static volatile MaaS360CertPinningInfo certPinningInfo;
	public static volatile MaaS360IPCEncryptionInfo ipcEncryptionInfo;
	public static volatile MaaS360FirstPartyAppContext firstPartyAppContext;
	public static volatile MaaS360PIMAppConfig pimAppConfig;
	public static volatile MaaS360DocsAppConfig docsAppConfig;
	public static volatile MaaS360BrowserAppConfig browserAppConfig;
	public static volatile MaaS360KioskAppConfig kioskAppConfig;
	public static volatile MaaS360SupportInfo supportInfo;
	public static volatile MaaS360RemoveMDMControlStatus removeMDMControlStatus;
	/** Gateway connections by guid; connect/disconnect/reconnect create and update them. */
	public static final Map<String, MaaS360GatewayConnectionInfo> gatewayConnections =
			new ConcurrentHashMap<String, MaaS360GatewayConnectionInfo>();
	/** State a connect or reconnect request leads to. */
	public static volatile MaaS360GatewayConnectionInfo.State gatewayConnectOutcome =
			MaaS360GatewayConnectionInfo.State.CONNECTED;
	/** Gateway credentials last sent with a connect request (cleared by a request that clears cached ones). */
	public static volatile MaaS360GatewayCredentials gatewayCredentials;
	/** Container lock (SSO timer expired). */
	public static volatile boolean containerLocked;
	/** When set, an SSO check unlocks the container (the user signed in). */
	public static volatile boolean unlockOnSSOCheck;

	// ---- Records of the requests that arrived ----
	public static final AtomicInteger authenticationRequests = new AtomicInteger();
	public static final AtomicInteger keyExchanges = new AtomicInteger();
	public static final AtomicInteger ssoChecks = new AtomicInteger();
	public static final AtomicInteger pinPrompts = new AtomicInteger();
	public static final AtomicInteger pinExpiryNotifications = new AtomicInteger();
	public static final AtomicInteger sslTrustedListClears = new AtomicInteger();
	/** Times (ms) sent with selective wipe requests. */
	public static final List<Long> selectiveWipeRequests = new CopyOnWriteArrayList<Long>();
	/** "host:errorCode" of each prompt for an untrusted host. */
	public static final List<String> hostNamePrompts = new CopyOnWriteArrayList<String>();
	public static final List<MaaS360WebSiteCredPromptParam> websiteCredPrompts =
			new CopyOnWriteArrayList<MaaS360WebSiteCredPromptParam>();
	/** Gateway guids for which the credentials screen was asked. */
	public static final List<String> gatewayCredsPrompts = new CopyOnWriteArrayList<String>();

	private static volatile String sharedSecret;

	/** Puts the agent back to its first state: nothing held, nothing recorded, no secret. */
	public static synchronized void reset() {
		context = null;
		appPackage = null;
		ipcLibVersion = 669;
		maasContext = null;
		clipboardKey = null;
		policy = null;
		securityInfo = null;
		userInfo = null;
		identityAttributes = null;
		appConfig = null;
		// An agent always holds a wipe status: none enforced.
		selectiveWipeStatus = new MaaS360SelectiveWipeStatus();
		networkState = null;
		certPinningInfo = null;
		ipcEncryptionInfo = null;
		firstPartyAppContext = null;
		pimAppConfig = null;
		docsAppConfig = null;
		browserAppConfig = null;
		kioskAppConfig = null;
		supportInfo = null;
		removeMDMControlStatus = null;
		gatewayConnections.clear();
		gatewayConnectOutcome = MaaS360GatewayConnectionInfo.State.CONNECTED;
		gatewayCredentials = null;
		containerLocked = false;
		unlockOnSSOCheck = false;
		authenticationRequests.set(0);
		keyExchanges.set(0);
		ssoChecks.set(0);
		pinPrompts.set(0);
		pinExpiryNotifications.set(0);
		sslTrustedListClears.set(0);
		selectiveWipeRequests.clear();
		hostNamePrompts.clear();
		websiteCredPrompts.clear();
		gatewayCredsPrompts.clear();
		sharedSecret = null;
	}

	/** @return the secret of the last key exchange, or null */
	public static String getSharedSecret() {
		return sharedSecret;
	}

	/** An agent event intent addressed to the app; extras may be added before sending it. */
	public static Intent eventIntent(Event event) {
		return new Intent(Utils.getEventAction(event)).setPackage(appPackage);
	}

	/** Broadcasts an agent event to the app. */
	public static void sendEvent(Event event) {
		send(eventIntent(event));
	}

	/** Broadcasts a gateway event to the app with the guid encrypted with the shared secret. */
	public static void sendGatewayEvent(Event event, String guid) {
		String secret = sharedSecret;
		if (secret == null) {
			return;
		}
		send(eventIntent(event).putExtra(GATEWAY_GUID_EXTRA, Utils.encryptParcelData(secret.getBytes(), guid.getBytes())));
	}

	public static void send(Intent intent) {
		context.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		if (context == null) {
			context = getApplicationContext();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new Agent();
	}

	private static String[] reply(IMaaS360Parcelable model) {
		String secret = sharedSecret;
		if (model == null || secret == null) {
			return new String[0];
		}
		return Utils.writeToParcel(secret, model);
	}

	/** Reads a model the app wrote with the shared secret at req[offset..offset+1]; null if unreadable. */
	private static <T> T request(String[] req, int offset, Class<T> type) {
		String secret = sharedSecret;
		if (req == null || req.length < offset + 2 || secret == null) {
			return null;
		}
		try {
			Object model = MaaS360ParcelableFactory.getMaaS360Parcelable(req[offset], req[offset + 1], secret, 0);
			return type.isInstance(model) ? type.cast(model) : null;
		} catch (BadPaddingException e) {
			return null;
		}
	}

	/** Moves a gateway connection to a state and tells the app. */
	private static void updateGateway(MaaS360GatewayGuid guid, MaaS360GatewayConnectionInfo.State state) {
		if (guid == null || guid.getGuid() == null) {
			return;
		}
		if (guid.isClearCachedCredentials()) {
			gatewayCredentials = null;
		}
		MaaS360GatewayConnectionInfo info = gatewayConnections.get(guid.getGuid());
		if (info == null) {
			info = new MaaS360GatewayConnectionInfo();
			info.setGatewayConnectionGuid(guid.getGuid());
			gatewayConnections.put(guid.getGuid(), info);
		}
		info.setState(state);
		info.setCredentials(gatewayCredentials);
		sendGatewayEvent(Event.MAAS360_GATEWAY_STATUS_CHANGE, guid.getGuid());
	}

	/** The remote-service interface. */
	private static class Agent extends com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService.Stub {

		@Override
		public String[] authenticate510(String encDeveloperKey, String encLicenseKey, int sdkVersion) {
			authenticationRequests.incrementAndGet();
			byte[] key = ce.a();
			String status = String.valueOf(AuthenticationStatus.AUTHENTICATION_FAILED.ordinal());
			String[] answer = new String[ipcLibVersion > 0 ? 3 : 2];
			answer[0] = Utils.encryptParcelData(key, status.getBytes());
			answer[1] = Utils.encryptParcelData(key, REFUSAL_REASON.getBytes());
			if (answer.length == 3) {
				answer[2] = Utils.encryptParcelData(key, ("{\"IPC_LIB_VERSION\":" + ipcLibVersion + "}").getBytes());
			}
			return answer;
		}

		@Override
		public int authenticate(String developerKey, String licenseKey, int sdkVersion) {
			authenticationRequests.incrementAndGet();
			return AuthenticationStatus.AUTHENTICATION_FAILED.ordinal();
		}

		@Override
		public byte[] keyExchange(byte[] localPart) {
			keyExchanges.incrementAndGet();
			String local = new String(Base64.decode(localPart, Base64.DEFAULT));
			String serverPart = Utils.getRandom64BitKey();
			sharedSecret = new String(ce.a()) + serverPart + local;
			return Base64.encode(serverPart.getBytes(), Base64.DEFAULT);
		}

		@Override
		public String[] getMaaS360Context() {
			String[] answer = reply(maasContext);
			String key = clipboardKey;
			if (answer.length == 0 || key == null) {
				return answer;
			}
			String encKey = key.isEmpty() ? "" : Utils.encryptParcelData(sharedSecret.getBytes(), key.getBytes());
			return new String[] { answer[0], answer[1], encKey };
		}

		@Override
		public String[] getFirstPartyAppContext() {
			return reply(firstPartyAppContext);
		}

		@Override
		public String[] getThirdPartyCertPinningInfo() {
			return reply(certPinningInfo);
		}

		@Override
		public String[] getPIMAppConfig() {
			return reply(pimAppConfig);
		}

		@Override
		public String[] getDocsAppConfig() {
			return reply(docsAppConfig);
		}

		@Override
		public String[] getBrowserAppConfig() {
			return reply(browserAppConfig);
		}

		@Override
		public String[] getKioskAppConfig() {
			return reply(kioskAppConfig);
		}

		@Override
		public String[] getPolicies() {
			return reply(policy);
		}

		@Override
		public String[] getUserGroupInfo() {
			return reply(userInfo);
		}

		@Override
		public String[] getDeviceIdentityAttributes() {
			return reply(identityAttributes);
		}

		@Override
		public String[] getSelectiveWipeStatus() {
			return reply(selectiveWipeStatus);
		}

		@Override
		public String[] getDeviceSecurityInfo() {
			return reply(securityInfo);
		}

		@Override
		public String[] getRemoveMDMControlStatus() {
			return reply(removeMDMControlStatus);
		}

		@Override
		public String[] getAppConfiguration() {
			return reply(appConfig);
		}

		@Override
		public String[] getMaaS360DeviceNetworkState() {
			return reply(networkState);
		}

		@Override
		public String[] getMaaS360SupportInfoForApp() {
			return reply(supportInfo);
		}

		@Override
		public String[] getMaaS360IPCEncrypyionInfo() {
			return reply(ipcEncryptionInfo);
		}

		@Override
		public String[] getMaaS360GatewayConnectionInfo(String[] gatewayGuid) {
			MaaS360GatewayGuid guid = request(gatewayGuid, 0, MaaS360GatewayGuid.class);
			return reply(guid == null || guid.getGuid() == null ? null : gatewayConnections.get(guid.getGuid()));
		}

		@Override
		public boolean hasSSOTimerExpired(String[] ssoTime) {
			return containerLocked;
		}

		@Override
		public void checkForSSO(String[] ssoTime) {
			if (request(ssoTime, 0, MaaS360SSOTime.class) == null) {
				return;
			}
			ssoChecks.incrementAndGet();
			if (unlockOnSSOCheck) {
				containerLocked = false;
			}
		}

		@Override
		public void promptForPIN() {
			pinPrompts.incrementAndGet();
		}

		@Override
		public void showPINExpiryNotification() {
			pinExpiryNotifications.incrementAndGet();
		}

		@Override
		public void requestSelectiveWipe(String[] ssoTime) {
			MaaS360SSOTime time = request(ssoTime, 0, MaaS360SSOTime.class);
			if (time != null) {
				selectiveWipeRequests.add(time.getTimeMillis());
			}
		}

		@Override
		public void connectMaaS360Gateway(String[] gatewayGuid) {
			MaaS360GatewayCredentials credentials = request(gatewayGuid, 2, MaaS360GatewayCredentials.class);
			if (credentials != null) {
				gatewayCredentials = credentials;
			}
			updateGateway(request(gatewayGuid, 0, MaaS360GatewayGuid.class), gatewayConnectOutcome);
		}

		@Override
		public void disconnectMaaS360Gateway(String[] gatewayGuid) {
			updateGateway(request(gatewayGuid, 0, MaaS360GatewayGuid.class),
					MaaS360GatewayConnectionInfo.State.NOT_CONNECTED);
		}

		@Override
		public void reconnectMaaS360Gateway(String[] gatewayGuid) {
			updateGateway(request(gatewayGuid, 0, MaaS360GatewayGuid.class), gatewayConnectOutcome);
		}

		@Override
		public void clearSslTrustedList() {
			sslTrustedListClears.incrementAndGet();
		}

		@Override
		public void promptUserForHostName(String host, int errorCode) {
			hostNamePrompts.add(host + ":" + errorCode);
		}

		@Override
		public void promptUserForWebsiteCred(String[] param) {
			MaaS360WebSiteCredPromptParam prompt = request(param, 0, MaaS360WebSiteCredPromptParam.class);
			if (prompt != null) {
				websiteCredPrompts.add(prompt);
			}
		}

		@Override
		public void showGatewayCredsActivity(boolean isForeground, String[] gatewayGuid) {
			MaaS360GatewayGuid guid = request(gatewayGuid, 0, MaaS360GatewayGuid.class);
			if (guid != null) {
				gatewayCredsPrompts.add(guid.getGuid());
			}
		}
	}
}
