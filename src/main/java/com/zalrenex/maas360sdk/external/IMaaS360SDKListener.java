package com.zalrenex.maas360sdk.external;

import com.zalrenex.maas360.android.dlpsdk.eg.EnterpriseGatewayServiceState;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.DeactivationReason;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;

/**
 * All listener callbacks present under this interface.
 */
public interface IMaaS360SDKListener {

	/**
	 * Notification when SDK is successfully activated.
	 */
	void onActivationSuccess();

	/**
	 * Notification when SDK Activation fails. authStatus will provide details
	 * on this.
	 * 
	 * @param authStatus
	 *            Status code for failure. See {@link AuthenticationStatus}
	 * @param message
	 *            Message by server.
	 */
	void onActivationFailed(AuthenticationStatus authStatus, String message);

	/**
	 * Notification when policy changes
	 * 
	 * @param newPolicy
	 *            New policy
	 */
	void onPolicyChange(MaaS360Policy newPolicy);

	/**
	 * Notified when context changes like device encryption,compromise change
	 * 
	 * @param newContext
	 *            Current device context
	 */
	void onContextChange(MaaS360Context newContext);

	/**
	 * Notified when device security info changes
	 *
	 * @param securityInfo
	 *            {@link MaaS360DeviceSecurityInfo} object representing new security info.
	 */
	void onDeviceSecurityInfoChange(MaaS360DeviceSecurityInfo securityInfo);

	/**
	 * Notified when UserInfo changes
	 * 
	 * @param newUserInfo
	 *            {@link MaaS360UserInfo} object representing new user info.
	 */
	void onUserInfoChange(MaaS360UserInfo newUserInfo);

	/**
	 * Notified when there's update to {@link MaaS360DeviceIdentityAttributes}
	 * 
	 * @param identityAttributes
	 *            {@link MaaS360DeviceIdentityAttributes}
	 */
	void onDeviceIdentityAttributesChange(MaaS360DeviceIdentityAttributes identityAttributes);

	/**
	 * Notified when there's newer version of App Config
	 * available.
	 * 
	 * @param appConfig
	 *            App Config object representing the changed app config.
	 */
	void onAppConfigUpdate(MaaS360AppConfig appConfig);

	/**
	 * Notified when SDK is deactivated.
	 * {@link DeactivationReason} contains possible values for this.
	 *
	 * @param deactivationReason
	 *            Denotes reason for deactivation.
	 *
	 */
	void onMaaSDeactivated(DeactivationReason deactivationReason);

	/**
	 * Notified when Enterprise Gateway state changes for the device.
	 * 
	 * @param gatewayState
	 *            {@link EnterpriseGatewayServiceState}
	 */
	void onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState gatewayState);

	/**
	 * Notified when Container lock/unlock event occurs for the device.
	 *
	 * @param locked
	 *            true - denotes lock event,
	 *            false - denotes unlock event.
	 */
	void onContainerLockUpdate(boolean locked);

	/**
	 * Notified when SDK detects there's Selective Wipe applied.
	 *
	 * @param reason
	 *            {@link com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons}
	 *
	 */
	void onSelectiveWipeApplied(SelectiveWipeReasons reason);

	/**
	 * Notified when MaaS360 app needs to be upgraded.
	 *
	 * @param errorCode
	 *            error number for the new MaaS360 version available.
	 *
	 */
	void onOldMaaSVersion(int errorCode);
	
	/**
	 * Notified when SDK detects the change in SelectiveWipeStatus.
	 *
	 * @param selectiveWipeStatus
	 *            {@link MaaS360SelectiveWipeStatus}
	 *
	 */
	void onSelectiveWipeStatusChange(MaaS360SelectiveWipeStatus selectiveWipeStatus);
}
