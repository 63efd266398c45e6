/*
 * Runs the SDK initialization exchange over the remote service. It first fetches the core context,
 * then device, user, policy and app-config state, storing most of it on the context wrapper as it
 * goes. App-specific configs are fetched only when this app's package name matches, and they are
 * dispatched at once rather than stored. Internal apps receive first-party data, while other apps
 * receive certificate pinning info. After the encryption info sets up the key manager, the SDK is
 * marked activated for INIT_SDK, and then the stored values are broadcast through handleUpdate in
 * a fixed order.
 */
package com.zalrenex.maas360sdk.ipc.service;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360BrowserAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceNetworkState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DocsAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360FirstPartyAppContext;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360IPCEncryptionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SupportInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

public abstract class BaseInitializeSDKMethod extends MaaS360RemoteMethod {
	private static final String TAG = BaseInitializeSDKMethod.class
			.getSimpleName();

	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService aidlInterface)
			throws Exception {
		MaaS360Context maasContext = MaaS360IPCUtils.getMaaS360Context(
				aidlInterface, sharedSecret);
		// Without the core context nothing else is fetched, stored or broadcast, and the early
		// return leaves the wrapper untouched.
		if (maasContext == null) {
			Maas360Logger.e(TAG, "MaaS context is null");
			return;
		}
		context.setContext(maasContext);

		// Any exception from this or a later fetch propagates out of the method, and values
		// already set on the wrapper stay in place.
		MaaS360SelectiveWipeStatus selectiveWipeStatus = MaaS360IPCUtils
				.getSelectiveWipeStatus(aidlInterface, sharedSecret);
		context.setSelectiveWipeStatus(selectiveWipeStatus);

		MaaS360DeviceSecurityInfo deviceSecurityInfo = MaaS360IPCUtils
				.getDeviceSecurityInfo(aidlInterface, sharedSecret);
		context.setDeviceSecurityInfo(deviceSecurityInfo);

		MaaS360Policy maasPolicy = MaaS360IPCUtils.getMaaS360Policy(
				aidlInterface, sharedSecret);
		context.setPolicy(maasPolicy);

		MaaS360UserInfo userGroupInfo = MaaS360IPCUtils.getUserGroupInfo(
				aidlInterface, sharedSecret);
		context.setUserInfo(userGroupInfo);

		MaaS360DeviceIdentityAttributes attributes = MaaS360IPCUtils
				.getDeviceIdentityAttributes(aidlInterface, sharedSecret);
		context.setDeviceIdentityAttributes(attributes);

		MaaS360AppConfig config = MaaS360IPCUtils.getAppConfiguration(
				aidlInterface, sharedSecret);
		context.setAppConfig(config);

		// The lock status is only read here, and it is stored and broadcast after activation
		// below.
		boolean containerLockStatus = MaaS360IPCUtils.getContainerLockStatus(
				aidlInterface, sharedSecret);

		// Each block compares this app's package name with a name derived from the host package
		// name. The kiosk name takes no argument. On a match the block fetches that app's config
		// and dispatches it directly instead of storing it on the wrapper.
		String packageName = context.getApplicationContext().getPackageName();
		if (MaaS360AppUtils.getMaaS360PIMPackageName(
				maasContext.getMaaS360PackageName()).equals(packageName)) {
			MaaS360PIMAppConfig pimAppConfig = MaaS360IPCUtils
					.getPIMAppConfig(aidlInterface, sharedSecret);
			MaaS360IPCUtils.handleUpdate(pimAppConfig,
					Event.PIM_APP_CONFIG_UPDATE);
		}

		if (MaaS360AppUtils.getMaaS360DocsPackageName(
				maasContext.getMaaS360PackageName()).equals(packageName)) {
			MaaS360DocsAppConfig docsAppConfig = MaaS360IPCUtils
					.getDocsAppConfig(aidlInterface, sharedSecret);
			MaaS360IPCUtils.handleUpdate(docsAppConfig,
					Event.DOCS_APP_CONFIG_UPDATE);
		}

		if (MaaS360AppUtils.getSecureBrowserPackageName(
				maasContext.getMaaS360PackageName()).equals(packageName)) {
			MaaS360BrowserAppConfig browserAppConfig = MaaS360IPCUtils
					.getBrowserAppConfig(aidlInterface, sharedSecret);
			MaaS360IPCUtils.handleUpdate(browserAppConfig,
					Event.BROWSER_APP_CONFIG_UPDATE);
		}

		if (MaaS360AppUtils.getKioskPackageName().equals(packageName)) {
			MaaS360KioskAppConfig kioskAppConfig = MaaS360IPCUtils
					.getKioskAppConfig(aidlInterface, sharedSecret);
			MaaS360IPCUtils.handleUpdate(kioskAppConfig,
					Event.KIOSK_APP_CONFIG_UPDATE);
		}

		// Stays null for internal apps, and that null is still passed to handleUpdate with the
		// other broadcasts at the end.
		MaaS360CertPinningInfo certPinningInfo = null;
		if (MaaS360AppUtils.isInternalMaaS360App(packageName,
				maasContext.getMaaS360PackageName())) {
			MaaS360FirstPartyAppContext fpaContext = MaaS360IPCUtils
					.getFirstPartyAppContext(aidlInterface, sharedSecret);
			MaaS360IPCUtils.handleUpdate(fpaContext,
					Event.FIRST_PARTY_APP_CONTEXT_CHANGE);

			MaaS360SupportInfo maasSupportInfo = MaaS360IPCUtils
					.getMaaS360SupportInfoForApp(aidlInterface, sharedSecret);
			MaaS360IPCUtils.handleUpdate(maasSupportInfo,
					Event.MAAS_SUPPORT_INFO_UPDATE);
		} else {
			// Non-internal apps get pinning info, which goes to the pinning callback right away
			// and is broadcast again with the later updates.
			certPinningInfo = MaaS360IPCUtils.getThirdPartyCertPinningInfo(
					aidlInterface, sharedSecret);
			MaaS360IPCUtils.updateCertPinningCallback(certPinningInfo);
		}

		MaaS360DeviceNetworkState deviceNetworkState = MaaS360IPCUtils
				.getMaaS360DeviceNetworkState(aidlInterface, sharedSecret);
		context.setDeviceNetworkState(deviceNetworkState);

		MaaS360IPCEncryptionInfo ipcEncryptionInfo = MaaS360IPCUtils
				.getMaaS360IPCEncryptionInfo(aidlInterface, sharedSecret);
		context.setMaaS360IPCEncryptionInfo(ipcEncryptionInfo);
		// The key manager is built from the same encryption info just stored, so this call must
		// follow the fetch above.
		context.initializeKeyManager(ipcEncryptionInfo);

		// Activation is signalled only for INIT_SDK. Any other event from getRemoteEvent reruns
		// the fetches and broadcasts without activating.
		if (getRemoteEvent() == Event.INIT_SDK) {
			if (MaaS360AppUtils
					.isInternalMaaS360App(context.getApplicationContext()
							.getPackageName(), context.getInstalledMaaSApp())) {
			}
			context.onSDKActivated();
		}

		// Broadcast container lock status.
		context.setContainerLockStatus(containerLockStatus, true);
		// The event is sent with a null payload right after the status is stored on the wrapper.
		MaaS360IPCUtils.handleUpdate(null, Event.CONTAINER_SSO_LOCK_UPDATE,
				true);
		// The automatic SSO check runs only when the container is locked and auto-enforcement is
		// on. It passes false for both flags, unlike CheckForSSOMethod, which takes them from its
		// caller.
		if (containerLockStatus
				&& context.getAutoEnforceInfo().shouldAutoEnforceSSO()) {
			MaaS360IPCUtils.checkForSSO(aidlInterface, sharedSecret, false,
					false);
		}

		// These broadcasts come after every value has been stored on the wrapper, so each update
		// goes out only once the whole state is in place.
		MaaS360IPCUtils.handleUpdate(maasContext, Event.CONTEXT_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(selectiveWipeStatus,
				Event.SELECTIVE_WIPE_STATUS_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(maasPolicy, Event.POLICY_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(deviceSecurityInfo,
				Event.DEVICE_SECURITY_INFO_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(config, Event.APP_CONFIG_UPDATE, true);
		MaaS360IPCUtils
				.handleUpdate(userGroupInfo, Event.USER_INFO_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(attributes,
				Event.DEVICE_IDENTITY_ATTRIBUTE_CHANGE, true);
		MaaS360IPCUtils.handleUpdate(deviceNetworkState,
				Event.DEVICE_NETWORK_STATE_UPDATE, true);
		MaaS360IPCUtils.handleUpdate(certPinningInfo,
				Event.THIRD_PARTY_CERT_PINNING_INFO_CHANGE);
		// A reported version of 0 skips the check, and any other version below 669 triggers the
		// listener. For example, 650 calls onOldMaaSVersion(650), while 669 does not.
		if (context.getMaaSSDKVersion() != 0
				&& context.getMaaSSDKVersion() < 669) {
			context.getListener().onOldMaaSVersion(context.getMaaSSDKVersion());
		}
	}
}
