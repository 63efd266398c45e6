/*
 * Handles the binding to the remote management service. On connect, it authenticates with the
 * SDK's developer and license keys and settles a shared secret for the connected package. It then
 * fetches the context, selective-wipe status, security info, policy, user info, identity
 * attributes and app configuration, announcing each to listeners before marking the SDK activated.
 * The shared context wrapper holds the remote service handle and receives the success and failure
 * callbacks. A RemoteException clears that handle and reports the service as unreachable. A
 * disconnect reports a connection failure.
 */
package com.zalrenex.maas360sdk.ipc.service;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.CommonEncryptionKey;
import com.zalrenex.maas360.android.ipc.util.SharedInterAppSecret;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

public class MaaSRemoteServiceConnection implements ServiceConnection {
	private static final String TAG = MaaSRemoteServiceConnection.class
			.getSimpleName();

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Maas360Logger.d(TAG,
				"Connected to MaaS app : " + name.getPackageName());
		MaaS360RemoteService m360remoteService = MaaS360RemoteService.Stub
				.asInterface(service);
		MaaS360SDKContextWrapper maaS360SDKContext = null;
		String sharedSecret = "";
		try {
			// Passing true makes this throw when the SDK is not activated; there is then no
			// context to report to, so the connection is ignored.
			maaS360SDKContext = MaaS360SDKContextWrapper.getSharedInstance(true);
		} catch (MaaS360SDKNotActivatedException e) {
			Maas360Logger.e(TAG, e);
			return;
		}

		MaaS360Context m360Context = null;
		MaaS360SelectiveWipeStatus m360SelectiveWipeStatus = null;
		MaaS360DeviceSecurityInfo m360deviceSecurityInfo = null;
		MaaS360Policy m360Policy = null;
		MaaS360UserInfo m360UserInfo = null;
		MaaS360DeviceIdentityAttributes m360DeviceIdentity = null;
		MaaS360AppConfig m360AppConfig = null;

		try {
			// The returned status is an AuthenticationStatus ordinal. Only the two success values
			// go on; any other value is mapped back to its enum and handed to onAppAuthFailed.
			final int status = m360remoteService.authenticate(
					maaS360SDKContext.getDeveloperKey(),
					maaS360SDKContext.getLicenseKey(), 461);
			if ((status == AuthenticationStatus.AUTHENTICATION_SUCCESSFUL
					.ordinal())
					|| (status == AuthenticationStatus.AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED
							.ordinal())) {

				// Stored before the secret exchange and the fetches, so the handle stays set even
				// if a later step fails. Only a RemoteException clears it again.
				maaS360SDKContext.setMaaS360RemoteService(m360remoteService);

				sharedSecret = SharedInterAppSecret
						.getSharedSecret(maaS360SDKContext
								.getApplicationContext(), name.getPackageName());
				// A new secret is exchanged when none is saved for this package or the service
				// demands a new exchange. Otherwise the saved one is reused, so a reconnect skips
				// the keyExchange round trip.
				if (TextUtils.isEmpty(sharedSecret)
						|| (status == AuthenticationStatus.AUTHENTICATION_SUCCESSFUL_KEY_EXCHANGE_NEEDED
								.ordinal())) {
					sharedSecret = generateSharedSecret(m360remoteService);
					SharedInterAppSecret.setSharedSecret(maaS360SDKContext
							.getApplicationContext(), name.getPackageName(),
							sharedSecret);

					Maas360Logger.d(TAG, "Saved shared secret for "
							+ name.getPackageName());
				} else {
					Maas360Logger.d(TAG, "Found existing shared secret for "
							+ name.getPackageName());
				}

				// Listeners hear about the context even when it is null. A null context then ends
				// the sequence before onSDKActivated, leaving the SDK unactivated without any
				// failure callback.
				m360Context = MaaS360IPCUtils.getMaaS360Context(
						m360remoteService, sharedSecret);
				MaaS360IPCUtils.notifyListener(m360Context, Event.CONTEXT_CHANGE);
				if (m360Context == null) {
					return;
				}

				// The remaining fetches run in a fixed order and are not null-checked, so a null
				// result is passed on to its listener and the sequence continues.
				m360SelectiveWipeStatus = MaaS360IPCUtils
						.getSelectiveWipeStatus(m360remoteService, sharedSecret);
				MaaS360IPCUtils.notifyListener(m360SelectiveWipeStatus,
						Event.SELECTIVE_WIPE_STATUS_CHANGE);

				m360deviceSecurityInfo = MaaS360IPCUtils
						.getDeviceSecurityInfo(m360remoteService, sharedSecret);
				MaaS360IPCUtils.notifyListener(m360deviceSecurityInfo,
						Event.DEVICE_SECURITY_INFO_CHANGE);

				m360Policy = MaaS360IPCUtils.getMaaS360Policy(m360remoteService,
						sharedSecret);
				MaaS360IPCUtils.notifyListener(m360Policy, Event.POLICY_CHANGE);

				m360UserInfo = MaaS360IPCUtils
						.getUserGroupInfo(m360remoteService, sharedSecret);
				MaaS360IPCUtils.notifyListener(m360UserInfo,
						Event.USER_INFO_CHANGE);

				m360DeviceIdentity = MaaS360IPCUtils
						.getDeviceIdentityAttributes(m360remoteService,
								sharedSecret);
				MaaS360IPCUtils.notifyListener(m360DeviceIdentity,
						Event.DEVICE_IDENTITY_ATTRIBUTE_CHANGE);

				m360AppConfig = MaaS360IPCUtils.getAppConfiguration(
						m360remoteService, sharedSecret);
				MaaS360IPCUtils.notifyListener(m360AppConfig,
						Event.APP_CONFIG_UPDATE);

				// Reached only when every fetch above returned without throwing.
				maaS360SDKContext.onSDKActivated();
			} else {
				Maas360Logger.e(TAG, maaS360SDKContext.getApplicationContext()
						.getPackageName() + " is not authorized");
				maaS360SDKContext.onAppAuthFailed(name.getPackageName(),
						AuthenticationStatus.values()[status]);
			}
		} catch (RemoteException e) {
			// Clears the handle set earlier, so a failed connection leaves no remote reference on
			// the context, then reports the package as unreachable.
			maaS360SDKContext.setMaaS360RemoteService(null);
			Maas360Logger.e(TAG, e);
			maaS360SDKContext.onAppAuthFailed(name.getPackageName(),
					AuthenticationStatus.UNABLE_TO_CONNECT_MAAS);
		} catch (MaaS360SDKNotActivatedException e) {
			// A not-activated error raised inside the sequence is only logged; no failure callback
			// is made.
			Maas360Logger.e(TAG, e);
			return;
		} catch (Exception e1) {
			Maas360Logger.e(TAG, e1);
			// Any other error is reported as an inability to connect, but the stored service
			// handle is left as it was.
			maaS360SDKContext.onAppAuthFailed(name.getPackageName(),
					AuthenticationStatus.UNABLE_TO_CONNECT_MAAS);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Lost bindings reach the app only through onAppConnectionFailed; if the SDK is not
		// activated, there is no one to notify.
		Maas360Logger.e(TAG, "Disconnected service from MaaS");
		MaaS360SDKContextWrapper maaS360SDKContext = null;
		try {
			maaS360SDKContext = MaaS360SDKContextWrapper.getSharedInstance(true);
			maaS360SDKContext.onAppConnectionFailed();
		} catch (MaaS360SDKNotActivatedException e) {
			Maas360Logger.e(TAG, e);
			return;
		}
	}

	/**
	 * The secret is three strings joined in order: the common key, the service's decoded reply,
	 * then this side's random part. For example, with partSecret "p1" and a reply that decodes to
	 * "r2", the result is the common key followed by "r2p1".
	 */
	private String generateSharedSecret(MaaS360RemoteService m360remoteService)
			throws RemoteException {
		Maas360Logger.d(TAG, "Exchanging keys to arrive at Shared Secret");
		final String partSecret = Utils.getRandom64BitKey();
		final byte[] receivedBytes = m360remoteService
				.keyExchange(Base64.encode(partSecret.getBytes(), Base64.DEFAULT));
		String receivedSecret = new String(Base64.decode(receivedBytes,
				Base64.DEFAULT));
		return (new String(CommonEncryptionKey.getEncryptionKey())
				+ receivedSecret + partSecret);
	}
}
