/*
 * Turns every SDK callback into one string in calls: the callback name, followed by its argument
 * where there is one. Tests then assert on order and number through count and has. It also keeps
 * the last policy given to onPolicyChange, null included. The list is a plain ArrayList with no
 * locking.
 */
package com.zalrenex.maas360sdk.testing;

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
import com.zalrenex.maas360sdk.external.IMaaS360SDKListener;

import java.util.ArrayList;
import java.util.List;

/** Records the SDK's callbacks as "name argument..." lines and keeps the last policy. */
public class RecordingListener implements IMaaS360SDKListener {
	public final List<String> calls = new ArrayList<String>();
	public MaaS360Policy policy;

	/** @return how many recorded calls start with the text */
	public int count(String start) {
		// Matching is by prefix, so count("onPolicyChange") counts every policy change whatever
		// its name, while count("onPolicyChange base") counts only those named base.
		int n = 0;
		for (String call : calls) {
			if (call.startsWith(start)) {
				n++;
			}
		}
		return n;
	}

	/**
	 * A prefix test like count, so has("onContainerLockUpdate") holds after a true update and
	 * after a false one.
	 */
	public boolean has(String start) {
		return count(start) > 0;
	}

	@Override
	public void onActivationSuccess() {
		calls.add("onActivationSuccess");
	}

	@Override
	public void onActivationFailed(AuthenticationStatus status, String message) {
		// Status and message are joined with single spaces through string concatenation, so a null
		// message is recorded as the text null.
		calls.add("onActivationFailed " + status + " " + message);
	}

	@Override
	public void onPolicyChange(MaaS360Policy newPolicy) {
		policy = newPolicy;
		// The policy is stored before the line is added, and a null policy is recorded as
		// "onPolicyChange null" rather than throwing.
		calls.add("onPolicyChange " + (newPolicy == null ? null : newPolicy.getName()));
	}

	@Override
	public void onContextChange(MaaS360Context context) {
		calls.add("onContextChange");
	}

	@Override
	public void onDeviceSecurityInfoChange(MaaS360DeviceSecurityInfo info) {
		calls.add("onDeviceSecurityInfoChange");
	}

	@Override
	public void onUserInfoChange(MaaS360UserInfo userInfo) {
		calls.add("onUserInfoChange");
	}

	@Override
	public void onDeviceIdentityAttributesChange(MaaS360DeviceIdentityAttributes attributes) {
		calls.add("onDeviceIdentityAttributesChange");
	}

	@Override
	public void onAppConfigUpdate(MaaS360AppConfig appConfig) {
		calls.add("onAppConfigUpdate");
	}

	@Override
	public void onMaaSDeactivated(DeactivationReason reason) {
		// Enum and boolean arguments go in through their toString, so a test matches on text such
		// as "onMaaSDeactivated " plus the reason's name.
		calls.add("onMaaSDeactivated " + reason);
	}

	@Override
	public void onEnterpriseGatewayStateUpdated(EnterpriseGatewayServiceState state) {
		calls.add("onEnterpriseGatewayStateUpdated " + state);
	}

	@Override
	public void onContainerLockUpdate(boolean locked) {
		calls.add("onContainerLockUpdate " + locked);
	}

	@Override
	public void onSelectiveWipeApplied(SelectiveWipeReasons reason) {
		calls.add("onSelectiveWipeApplied " + reason);
	}

	@Override
	public void onOldMaaSVersion(int version) {
		calls.add("onOldMaaSVersion " + version);
	}

	@Override
	public void onSelectiveWipeStatusChange(MaaS360SelectiveWipeStatus status) {
		// Unlike the other callbacks, this one calls a method on its argument, so a null status
		// throws NullPointerException and nothing is recorded.
		calls.add("onSelectiveWipeStatusChange " + status.isSelectiveWipeEnforced());
	}
}
