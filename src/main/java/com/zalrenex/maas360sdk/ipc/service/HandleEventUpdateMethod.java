/*
 * Handles one event notification from the MaaS360 service. executeRemoteMethod switches on the
 * event given at construction. Most cases fetch the matching data object from the remote service
 * using the shared secret, then pass it with the event to MaaS360IPCUtils.handleUpdate. A few
 * cases differ: the container lock status is stored on the context, forced authentication and the
 * gateway credentials screen run further remote methods through the context, and the gateway cases
 * first decrypt a GUID from the intent and go on only if the gateway service accepts it for this
 * app. Two cases are gated on whether this app counts as an internal MaaS360 app.
 */
package com.zalrenex.maas360sdk.ipc.service;

import android.content.Intent;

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
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360GatewayConnectionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360KioskAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360PIMAppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360RemoveMDMControlStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SupportInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.service.EnterpriseGatewayServiceProxy;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;

public class HandleEventUpdateMethod extends MaaS360RemoteMethod {

	/**
	 * Chooses the switch branch and is also what getRemoteEvent reports, so each instance stands
	 * for exactly one event.
	 */
	private final Event mEvent;
	/**
	 * Only read by the three gateway-GUID cases, whose extras must hold the encrypted GUID under
	 * "GATEWAY_GUID_INTENT_EXTRA_STRING"; other events can ignore it.
	 */
	private final Intent mIntent;
	
	public HandleEventUpdateMethod(Event event, Intent intent) {
		mEvent = event;
		mIntent = intent;
	}
	
	@Override
	protected void executeRemoteMethod(MaaS360SDKContextWrapper context,
			String sharedSecret, MaaS360RemoteService remoteService) throws Exception {
		// There is no default branch, so an event not listed here does nothing; a null mEvent
		// makes the enum switch throw NullPointerException.
		switch(mEvent){
		case REMOVE_MDM_CONTROL:
			MaaS360RemoveMDMControlStatus removeMDMControlStatus =
					MaaS360IPCUtils.getRemoveMDMControlStatus(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(removeMDMControlStatus, mEvent);
			break;
		case DEVICE_SECURITY_INFO_CHANGE:
			MaaS360DeviceSecurityInfo complianceStatus =
					MaaS360IPCUtils.getDeviceSecurityInfo(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(complianceStatus, mEvent);
			break;
		case SELECTIVE_WIPE_STATUS_CHANGE:
			MaaS360SelectiveWipeStatus selectiveWipe =
					MaaS360IPCUtils.getSelectiveWipeStatus(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(selectiveWipe, mEvent);
			break;
		case POLICY_CHANGE:
			MaaS360Policy maasPolicy = 
					MaaS360IPCUtils.getMaaS360Policy(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(maasPolicy, mEvent);
			break;
		case CONTEXT_CHANGE:
			MaaS360Context maasContext = 
					MaaS360IPCUtils.getMaaS360Context(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(maasContext, mEvent);
			break;
		case FIRST_PARTY_APP_CONTEXT_CHANGE:
			MaaS360FirstPartyAppContext fpaContext = 
					MaaS360IPCUtils.getFirstPartyAppContext(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(fpaContext, mEvent);
			break;
		case USER_INFO_CHANGE:
			MaaS360UserInfo userInfo = 
					MaaS360IPCUtils.getUserGroupInfo(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(userInfo, mEvent);
			break;
		case DEVICE_IDENTITY_ATTRIBUTE_CHANGE:
			MaaS360DeviceIdentityAttributes attributes = 
			MaaS360IPCUtils.getDeviceIdentityAttributes(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(attributes, mEvent);
			break;
		case CONTAINER_SSO_LOCK_UPDATE:
			// Unlike the other fetches, the result is saved on the context, and handleUpdate
			// receives null so only the event itself is dispatched.
			boolean status = MaaS360IPCUtils.getContainerLockStatus(remoteService, sharedSecret);
			context.setContainerLockStatus(status, false);
			MaaS360IPCUtils.handleUpdate(null, mEvent);
			break;
		case APP_CONFIG_UPDATE:
			MaaS360AppConfig config = MaaS360IPCUtils.getAppConfiguration(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(config, mEvent);
			break;
		case PIM_APP_CONFIG_UPDATE:
			MaaS360PIMAppConfig pimAppConfig = MaaS360IPCUtils.getPIMAppConfig(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(pimAppConfig, mEvent);
			break;
		case DOCS_APP_CONFIG_UPDATE:
			MaaS360DocsAppConfig docsAppConfig = MaaS360IPCUtils.getDocsAppConfig(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(docsAppConfig, mEvent);
		    break;
		case BROWSER_APP_CONFIG_UPDATE:
			MaaS360BrowserAppConfig browserAppConfig = MaaS360IPCUtils.getBrowserAppConfig(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(browserAppConfig, mEvent);
		    break;	
		// Fetches the same MaaS360Context as CONTEXT_CHANGE, but dispatches it under this
		// login-status event.
		case SHARED_DEVICE_LOGIN_STATUS_CHANGE:
			MaaS360Context maas360Context = 
			MaaS360IPCUtils.getMaaS360Context(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(maas360Context, mEvent);
			break;
		case DEVICE_NETWORK_STATE_UPDATE:
			MaaS360DeviceNetworkState deviceNetworkState = 
			MaaS360IPCUtils.getMaaS360DeviceNetworkState(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(deviceNetworkState, mEvent);
			break;	 
		case MAAS360_GATEWAY_STATUS_CHANGE:
			 // The GUID arrives encrypted in the intent extras; decryptParcelData uses the shared
			 // secret, and new String turns the returned bytes into text with the platform default
			 // charset.
			 String encryptedGatewayGuid =  mIntent.getExtras().getString(
					"GATEWAY_GUID_INTENT_EXTRA_STRING");
			 final String gatewayGuid =  new String(Utils.decryptParcelData(sharedSecret, encryptedGatewayGuid));
			 // The cast assumes the context's gateway service is an EnterpriseGatewayServiceProxy;
			 // any other type throws ClassCastException.
			 EnterpriseGatewayServiceProxy enterpriseGatewayService = (EnterpriseGatewayServiceProxy)context.getEnterpriseGatewayService();
			 // Connection info is fetched and dispatched only for a gateway valid for this app;
			 // otherwise the event is dropped without any update.
			 if(enterpriseGatewayService.isMaaS360GatewayValidForApp(gatewayGuid)){
				 MaaS360GatewayConnectionInfo gatewayConnectionInfo =
					MaaS360IPCUtils.getMaaS360GatewayConnectionInfo(remoteService, sharedSecret, context, gatewayGuid);
				 MaaS360IPCUtils.handleUpdate(gatewayConnectionInfo, mEvent);
			 }
			 
			 break;
		case FORCE_AUTHENTICATION:
			// No data is fetched or dispatched here; the context runs a separate
			// ForceAuthenticateMethod.
			context.executeRemoteMethod(new ForceAuthenticateMethod());
			break;
		case MAAS_SUPPORT_INFO_UPDATE:
			String maasPackageName = context.getInstalledMaaSApp();
			// Support info goes only to apps that isInternalMaaS360App accepts for this package
			// and the installed MaaS360 app; the cert-pinning case below uses the opposite test.
			if (MaaS360AppUtils.isInternalMaaS360App(context.getApplicationContext().getPackageName(), maasPackageName)) {
				MaaS360SupportInfo info = MaaS360IPCUtils.getMaaS360SupportInfoForApp(remoteService, sharedSecret);
				MaaS360IPCUtils.handleUpdate(info, mEvent);
			}
			break;
		case THIRD_PARTY_CERT_PINNING_INFO_CHANGE:
			String appPackageName = context.getApplicationContext().getPackageName();
			// maasPackageName and encryptedGatewayGuid were declared in earlier cases. Java gives
			// them the whole switch's scope, so later cases must assign them again before use, as
			// done here.
			maasPackageName = context.getInstalledMaaSApp();
			if (!MaaS360AppUtils.isInternalMaaS360App(appPackageName,maasPackageName)) { 
			MaaS360CertPinningInfo certPinningInfo = 
			MaaS360IPCUtils.getThirdPartyCertPinningInfo(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(certPinningInfo, mEvent);
			}
			break;
		case GATEWAY_WEBSITE_AUTH_CANCEL:
			 // The GUID is decrypted and checked the same way as for the gateway status change,
			 // but only the event is dispatched, with a null payload.
			 encryptedGatewayGuid =  mIntent.getExtras().getString(
					"GATEWAY_GUID_INTENT_EXTRA_STRING");
			 String decryptedGatewayGuid =  new String(Utils.decryptParcelData(sharedSecret, encryptedGatewayGuid));
			 enterpriseGatewayService = (EnterpriseGatewayServiceProxy)context.getEnterpriseGatewayService();
			 if(enterpriseGatewayService.isMaaS360GatewayValidForApp(decryptedGatewayGuid)){
				 MaaS360IPCUtils.handleUpdate(null, mEvent);
			 }
			break;
		case KIOSK_APP_CONFIG_UPDATE:
			MaaS360KioskAppConfig kioskApp = MaaS360IPCUtils.getKioskAppConfig(remoteService, sharedSecret);
			MaaS360IPCUtils.handleUpdate(kioskApp, mEvent);
			break;
		case SHOW_GATEWAY_CREDS_ACTIVITY:
			encryptedGatewayGuid =  mIntent.getExtras().getString(
					"GATEWAY_GUID_INTENT_EXTRA_STRING");
			decryptedGatewayGuid =  new String(Utils.decryptParcelData(sharedSecret, encryptedGatewayGuid));
			enterpriseGatewayService = (EnterpriseGatewayServiceProxy)context.getEnterpriseGatewayService();
			// The GUID passed to ShowGatewayCredsActivityMethod is the decrypted, validated one,
			// not the encrypted extra.
			if(enterpriseGatewayService.isMaaS360GatewayValidForApp(decryptedGatewayGuid)){
				context.executeRemoteMethod(new ShowGatewayCredsActivityMethod(decryptedGatewayGuid));
			}
			break;
		}
	}

	@Override
	protected Event getRemoteEvent() {
		return mEvent;
	}
}
