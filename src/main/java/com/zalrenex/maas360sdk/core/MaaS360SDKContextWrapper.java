package com.zalrenex.maas360sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.zalrenex.maas360.android.app.analytics.sdk.external.MaaS360AnalyticsSDK;
import com.zalrenex.maas360.android.dlpsdk.IMaaS360SDKNotificationConfig;
import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDK;
import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDKUtils;
import com.zalrenex.maas360.android.dlpsdk.encrypt.SDKKeyManager;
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
import com.zalrenex.maas360.android.ipc.util.AuthenticationStatus;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360.android.ipc.util.SharedInterAppSecret;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.exception.MaaS360SDKEnterpriseGatewayNotEnabledException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKInitializationException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.IMaaS360SDKListener;
import com.zalrenex.maas360sdk.external.IMaaS360SDKPolicyAutoEnforceInfo;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.internal.IMaaS360FirstPartySDK;
import com.zalrenex.maas360sdk.internal.IMaaS360FirstPartySDKListener;
import com.zalrenex.maas360sdk.ipc.service.CheckForSSOMethod;
import com.zalrenex.maas360sdk.ipc.service.InitializeSDKMethod;
import com.zalrenex.maas360sdk.ipc.service.MaaS360RemoteMethod;
import com.zalrenex.maas360sdk.ipc.service.PromptForPINMethod;
import com.zalrenex.maas360sdk.ipc.service.RequestSelectiveWipeMethod;
import com.zalrenex.maas360sdk.ipc.service.ShowPINExpiryNotificationMethod;
import com.zalrenex.maas360sdk.service.EnterpriseGatewayServiceProxy;
import com.zalrenex.maas360sdk.service.IEnterpriseGatewayService;
import com.zalrenex.maas360sdk.util.MaaS360IPCUtils;
import com.zalrenex.maas360sdk.util.MaaS360LogControllerUtils;

import java.io.File;
import java.util.Stack;
import java.util.concurrent.atomic.AtomicLong;

/**
 * MaaS360SDKContextWrapper for app application context
 * 
 */
public class MaaS360SDKContextWrapper {

	/**
	 * Shared context, with all the state information
	 */
	private MaaS360Context mContext;
	private MaaS360DeviceSecurityInfo mDeviceSecurityInfo;
	private MaaS360Policy mPolicy;
	private MaaS360SelectiveWipeStatus mSelectiveWipeStatus;
	private MaaS360UserInfo mUserInfo;
	private MaaS360DeviceIdentityAttributes mDeviceIdentityAttributes;
	private MaaS360AppConfig mAppConfig;
	private MaaS360DeviceNetworkState mDeviceNetworkState;
	private boolean mIsContainerLocked;
	private MaaS360IPCEncryptionInfo mMaaS360IPCEncryptionInfo;

	private EnterpriseGatewayServiceProxy mEnterpriseGatewayService;
	/**
	 * Volatile, because the static isSDKActivated and the retry runnable read this flag from other
	 * threads.
	 */
	private volatile boolean mIsActivated = false;
	private static final String loggerName = MaaS360SDKContextWrapper.class.getSimpleName();
	private final IMaaS360SDKPolicyAutoEnforceInfo mAutoEnforceInfo;
	private final IMaaS360SDKNotificationConfig mBlockingNotificationInfo;
	private final Application mApplicationContext;
	private final String mDeveloperKey;
	private final String mLicenseKey;
	private final IMaaS360SDKListener mListener;
	private IMaaS360FirstPartySDKListener mFirstPartyListener;
	private IMaaS360FirstPartySDK mFirstPartySDK;
	private MaaS360CertPinningInfo mThirdPartyCertPinningInfo;
	private final PackageInfo mInstalledMaasApp;
	
	/**
	 * The stack is static, so it is shared by every instance created by repeated initSDK calls.
	 */
	private static Stack<Activity> mActivityStack = new Stack<>();

	/**
	 * Volatile, so isSDKActivated sees the latest instance without taking the class lock.
	 */
	private static volatile MaaS360SDKContextWrapper sharedInstance = null;
	
	/**
	 * Holds the time in milliseconds of the last SSO check. 0 means the next check ignores the
	 * time buffer.
	 */
	private AtomicLong mLastSSOCheckTime = new AtomicLong(0);
	private boolean isSSOCheckInProgress;

	private static final String REMOTE_MAAS_SERVICE_INTENT_ACTION = "com.zalrenex.maas360.android.control.InvokeMaaS360RemoteService";

	private static final int MIN_MAAS_APP_VERSION_CODE = 600461000;
	
	/**
	 * Static, shared by all instances, and set from the MaaS app's reply.
	 */
	private static int maasAppSDKVersion;

	private MaaS360SupportInfo mMaaS360SupportInfo;
	private Application.ActivityLifecycleCallbacks mActivityLifecycleCallbacks;

	private boolean isAuthFailedMaaSNotOperational = false;

	private static final int INVALID_AGENT_VERSION = -111111;
	private static final boolean ENABLE_ANALYTICS_DEFAULT_VALUE = false;
	/**
	 * Static, so it keeps the value from the latest init.
	 */
	private static int sMinimumAllowedAgentVersion = INVALID_AGENT_VERSION;	
	private static final String APP_ANALYTICS_SDK_EXTERNAL_EXPOSED_CLASS = "com.zalrenex.maas360.android.app.analytics.sdk.external.MaaS360AnalyticsSDK";
	private boolean mShouldEnableAppAnalyticsSDK;
	
	private int sdkActivationRetryCount = 0;
	private static Runnable retrySDKActivation = null;
	private static final Handler mHandler = new Handler(Looper.getMainLooper());
	public static final long MAAS_NOT_INSTALLED_ACTIVATION_RETRY_MS=5000L;
	public static final long DEFAULT_ACTIVATION_RETRY_MS=2000L;

	private static final String IS_SDK_ACTIVATED_PREFERENCE_KEY = "com.zalrenex.maas360sdk.core.IS_SDK_ACTIVATED_PREFERENCE";
	private static final String IS_SDK_ACTIVATED_ONCE_KEY = "isSDKActivatedOnce";

	public void reauthenticateSDK() throws MaaS360SDKInitializationException {
		if(mApplicationContext==null || mDeveloperKey==null || mLicenseKey==null) {
			Maas360Logger.w(loggerName,new String[]{"Data not available for automatic initializaion of SDK after Maas app prompt"});
			return;
		}
		else {
			Maas360Logger.i(loggerName,new String[]{"Re-activating the SDK"});
			// Reuses the arguments stored from the first init. If the SDK is still activated,
			// initSDK throws.
			initSDK(mApplicationContext, mDeveloperKey, mLicenseKey, mListener,
					mAutoEnforceInfo, mBlockingNotificationInfo, mFirstPartySDK, sMinimumAllowedAgentVersion, mShouldEnableAppAnalyticsSDK);
		}
	
	}

	/**
	 * Initialize SDK. This should be called as early as possible.
	 *
	 * @param application 				Application context of the client app. This is the this pointer from the Application object.
	 * @param developerAPIKey 			Developer API key
	 * @param licenseKey 				License Key
	 * @param maas360SDKListener 		MaaS360 SDK listener object to be used for callbacks
	 * @param policyAutoEnforceInfo 	Auto enforcement policy object
	 * @param blockingNotificationInfo 	Notification to be displayed, when a copy and paste is blocked.	
	 * @throws MaaS360SDKInitializationException {@link MaaS360SDKInitializationException}
	 */
	public synchronized static void initSDK(Application application, String developerAPIKey, String licenseKey, IMaaS360SDKListener maas360SDKListener, 
			IMaaS360SDKPolicyAutoEnforceInfo policyAutoEnforceInfo, IMaaS360SDKNotificationConfig blockingNotificationInfo) throws MaaS360SDKInitializationException {
		// Convenience overloads fill in a null first-party SDK, INVALID_AGENT_VERSION, and
		// analytics off, as applicable.
		initSDK(application, developerAPIKey, licenseKey, maas360SDKListener, policyAutoEnforceInfo, blockingNotificationInfo,  null,INVALID_AGENT_VERSION, ENABLE_ANALYTICS_DEFAULT_VALUE);
	}
	
	/**
	 * Initialize SDK. This should be called as early as possible.
	 *
	 * @param application 				Application context of the client app. This is the this pointer from the Application object.
	 * @param developerAPIKey 			Developer API key
	 * @param licenseKey 				License Key
	 * @param maas360SDKListener 		MaaS360 SDK listener object to be used for callbacks
	 * @param policyAutoEnforceInfo 	Auto enforcement policy object
	 * @param blockingNotificationInfo 	Notification to be displayed, when a copy and paste is blocked.
	 * @param minAllowedAgentVersion    Minimum allowed agent version
	 * @throws MaaS360SDKInitializationException {@link MaaS360SDKInitializationException}
	 */
	public synchronized static void initSDK(Application application, String developerAPIKey, String licenseKey, IMaaS360SDKListener maas360SDKListener, 
		IMaaS360SDKPolicyAutoEnforceInfo policyAutoEnforceInfo, IMaaS360SDKNotificationConfig blockingNotificationInfo, int minAllowedAgentVersion) throws MaaS360SDKInitializationException {
		initSDK(application, developerAPIKey, licenseKey, maas360SDKListener, policyAutoEnforceInfo, blockingNotificationInfo,  null,minAllowedAgentVersion, ENABLE_ANALYTICS_DEFAULT_VALUE);
	}
	
	
	/**
	 * Initialize SDK. This should be called as early as possible.
	 *
	 * @param application 				Application context of the client app. This is the this pointer from the Application object.
	 * @param developerAPIKey 			Developer API key
	 * @param licenseKey 				License Key
	 * @param maas360SDKListener 		MaaS360 SDK listener object to be used for callbacks
	 * @param policyAutoEnforceInfo 	Auto enforcement policy object
	 * @param blockingNotificationInfo 	Notification to be displayed, when a copy and paste is blocked.
	 * @param shouldEnableAppAnalyticsSDK true to enable the App Analytics SDK
	 * @throws MaaS360SDKInitializationException {@link MaaS360SDKInitializationException}
	 */
	public synchronized static void initSDK(Application application, String developerAPIKey, String licenseKey, IMaaS360SDKListener maas360SDKListener,
											IMaaS360SDKPolicyAutoEnforceInfo policyAutoEnforceInfo, IMaaS360SDKNotificationConfig blockingNotificationInfo,
											boolean shouldEnableAppAnalyticsSDK) throws MaaS360SDKInitializationException {
		initSDK(application, developerAPIKey, licenseKey, maas360SDKListener, policyAutoEnforceInfo, blockingNotificationInfo,  null,INVALID_AGENT_VERSION, shouldEnableAppAnalyticsSDK);
	}

	/**
	 * Initialize SDK. This should be called as early as possible.
	 *
	 * @param application 				Application context of the client app. This is the this pointer from the Application object.
	 * @param developerAPIKey 			Developer API key
	 * @param licenseKey 				License Key
	 * @param maas360SDKListener 		MaaS360 SDK listener object to be used for callbacks
	 * @param policyAutoEnforceInfo 	Auto enforcement policy object
	 * @param blockingNotificationInfo 	Notification to be displayed, when a copy and paste is blocked.
	 * @param minAllowedAgentVersion    Minimum allowed agent version
	 * @param shouldEnableAppAnalyticsSDK true to enable the App Analytics SDK
	 * @throws MaaS360SDKInitializationException {@link MaaS360SDKInitializationException}
	 */
	public synchronized static void initSDK(Application application, String developerAPIKey, String licenseKey, IMaaS360SDKListener maas360SDKListener,
											IMaaS360SDKPolicyAutoEnforceInfo policyAutoEnforceInfo, IMaaS360SDKNotificationConfig blockingNotificationInfo,
											int minAllowedAgentVersion, boolean shouldEnableAppAnalyticsSDK) throws MaaS360SDKInitializationException {
		initSDK(application, developerAPIKey, licenseKey, maas360SDKListener, policyAutoEnforceInfo, blockingNotificationInfo,  null, minAllowedAgentVersion, shouldEnableAppAnalyticsSDK);
	}


	/**
	 * Initialize SDK. This should be called as early as possible.
	 *
	 * @param application 				Application context of the client app. This is the this pointer from the Application object.
	 * @param developerAPIKey 			Developer API key
	 * @param licenseKey 				License Key
	 * @param maas360SDKListener 		MaaS360 SDK listener object to be used for callbacks
	 * @param policyAutoEnforceInfo 	Auto enforcement policy object
	 * @param blockingNotificationInfo 	Notification to be displayed, when a copy and paste is blocked.
	 * @param firstPartySDK				Set this to be the implementation of First party SDK when the client app is an MaaS360 app.
	 * 									set it to null for 3rd party apps.
	 * @throws MaaS360SDKInitializationException {@link MaaS360SDKInitializationException}
	 */
	public synchronized static void initSDK(Application application, String developerAPIKey, String licenseKey,IMaaS360SDKListener maas360SDKListener,IMaaS360SDKPolicyAutoEnforceInfo policyAutoEnforceInfo,IMaaS360SDKNotificationConfig blockingNotificationInfo, IMaaS360FirstPartySDK firstPartySDK)
	throws MaaS360SDKInitializationException{
		initSDK(application, developerAPIKey, licenseKey, maas360SDKListener, policyAutoEnforceInfo, blockingNotificationInfo, firstPartySDK, INVALID_AGENT_VERSION, ENABLE_ANALYTICS_DEFAULT_VALUE);
	}

	/**
	 * Initialize SDK. This should be called as early as possible.
	 *
	 * @param application 				Application context of the client app. This is the this pointer from the Application object.
	 * @param developerAPIKey 			Developer API key
	 * @param licenseKey 				License Key
	 * @param maas360SDKListener 		MaaS360 SDK listener object to be used for callbacks
	 * @param policyAutoEnforceInfo 	Auto enforcement policy object
	 * @param blockingNotificationInfo 	Notification to be displayed, when a copy and paste is blocked.
	 * @param firstPartySDK				Set this to be the implementation of First party SDK when the client app is an MaaS360 app.
	 * 									set it to null for 3rd party apps.
	*  @param shouldEnableAppAnalyticsSDK false for diabling and true for enabling
	 *
	 * @throws MaaS360SDKInitializationException {@link MaaS360SDKInitializationException}
	 */
	public synchronized static void initSDK(Application application, String developerAPIKey, String licenseKey,IMaaS360SDKListener maas360SDKListener,IMaaS360SDKPolicyAutoEnforceInfo policyAutoEnforceInfo,IMaaS360SDKNotificationConfig blockingNotificationInfo, IMaaS360FirstPartySDK firstPartySDK, boolean shouldEnableAppAnalyticsSDK)
			throws MaaS360SDKInitializationException{
		initSDK(application, developerAPIKey, licenseKey, maas360SDKListener, policyAutoEnforceInfo, blockingNotificationInfo, firstPartySDK, INVALID_AGENT_VERSION, shouldEnableAppAnalyticsSDK);
	}

	/**
	 * Initialize SDK. This should be called as early as possible.
	 *
	 * @param application 				Application context of the client app. This is the this pointer from the Application object.
	 * @param developerAPIKey 			Developer API key
	 * @param licenseKey 				License Key
	 * @param maas360SDKListener 		MaaS360 SDK listener object to be used for callbacks
	 * @param policyAutoEnforceInfo 	Auto enforcement policy object
	 * @param blockingNotificationInfo 	Notification to be displayed, when a copy and paste is blocked.
	 * @param firstPartySDK				Set this to be the implementation of First party SDK when the client app is an MaaS360 app.
	 * 									set it to null for 3rd party apps.
	 * @param minAllowedAgentVersion    Minimum allowed agent version
	 * @param shouldEnableAppAnalyticsSDK false for diabling and true for enabling
	 *
	 * @throws MaaS360SDKInitializationException {@link MaaS360SDKInitializationException}
	 */
	public synchronized static void initSDK(Application application, String developerAPIKey, String licenseKey,IMaaS360SDKListener maas360SDKListener,IMaaS360SDKPolicyAutoEnforceInfo policyAutoEnforceInfo,IMaaS360SDKNotificationConfig blockingNotificationInfo, IMaaS360FirstPartySDK firstPartySDK, int minAllowedAgentVersion, boolean shouldEnableAppAnalyticsSDK)
	throws MaaS360SDKInitializationException {
		// A second init is refused only after activation; until then initSDK may be called again.
		if (sharedInstance != null && sharedInstance.mIsActivated) {
			Maas360Logger.e(loggerName, new String[]{"Attempt to initialize an already initialized SDK."});
			throw new MaaS360SDKInitializationException("SDK already initialized");
		}

		// This registration runs before the parameter checks, so it also happens when the call
		// then throws.
		MaaS360AppUtils.registerActivityLifeCycleCallbacks(application);

		if (application == null || TextUtils.isEmpty(developerAPIKey)
			|| TextUtils.isEmpty(licenseKey) || maas360SDKListener == null) {
			throw new MaaS360SDKInitializationException("Invalid parameters");
		}
		// A previous instance that never activated is replaced here. An activated one was rejected
		// above.
		if (sharedInstance != null) {
			sharedInstance.mApplicationContext.unregisterActivityLifecycleCallbacks(sharedInstance.mActivityLifecycleCallbacks);
		}
		sharedInstance = new MaaS360SDKContextWrapper(application, developerAPIKey, licenseKey, maas360SDKListener, policyAutoEnforceInfo, blockingNotificationInfo, firstPartySDK, minAllowedAgentVersion, shouldEnableAppAnalyticsSDK);
	}

	/**
	 * private Constructor. This should not be called.
	 * One of the initSDK methods should be called to initialize an instance of the MaaS360SDK.
	 */
	private MaaS360SDKContextWrapper(Application application, String devAPIKey, String licenseKey,
									 IMaaS360SDKListener listener, IMaaS360SDKPolicyAutoEnforceInfo autoEnforceInfo,
									 IMaaS360SDKNotificationConfig blockingNotificationInfo, IMaaS360FirstPartySDK firstPartySDK,int minAllowedAgentVersion, boolean shouldEnableAppAnalyticsSDK) {
		Maas360Logger.d(loggerName, new String[]{"Initializing MaaS360 SDK"});
		mApplicationContext = application;
		mAutoEnforceInfo = autoEnforceInfo;
		mBlockingNotificationInfo = blockingNotificationInfo;
		// The installed MaaS package is looked up before the DLP SDK is created, because its
		// package name is passed to it.
		mInstalledMaasApp =  getInstalledMaaSAppPackageFromPackageManager();

		// Create the DLP SDK object; it is kept as its own shared instance.
		new MaaS360DLPSDK(application, autoEnforceInfo,
						  blockingNotificationInfo, getInstalledMaaSAppPackageName());
		mDeveloperKey = devAPIKey;
		mLicenseKey = licenseKey;
		mListener = listener;
		mFirstPartySDK = firstPartySDK;
		sMinimumAllowedAgentVersion = minAllowedAgentVersion;
		mShouldEnableAppAnalyticsSDK = shouldEnableAppAnalyticsSDK;
		String logTag = application.getPackageManager().getApplicationLabel(application.getApplicationInfo()).toString();
		// Falls back to the package name when the application label is empty.
		if (TextUtils.isEmpty(logTag)) {
			//App name is not available, usage package instead
			logTag = application.getPackageName();
		}
		Maas360Logger.setLogTag(logTag + ":" +"MaaS360SDK");

		//Initialize Logs, creating the logs directory first.
		int maaSVersionCode = 0;
		// The version code stays 0 when no MaaS app is installed.
		if(mInstalledMaasApp != null) {
			maaSVersionCode = mInstalledMaasApp.versionCode;
		}
		
		// Logs go in a logs folder beside the app's files directory, inside the app data
		// directory. mkdirs does nothing if the folder already exists.
		String folderPath = application.getFilesDir().getParentFile().getAbsolutePath()+File.separator+"logs"+File.separator;
	    new File(folderPath).mkdirs();
	    
		MaaS360LogControllerUtils.checkForLogEncryption(mInstalledMaasApp, mApplicationContext);
		MaaS360LogControllerUtils.resetLogFilePermissions(maaSVersionCode, folderPath, application);

		String filePath = folderPath + "MaaS360SDK.log";
		String rotatedFilePath = folderPath + "MaaS360SDK_X.log";
		String upgradeFilePath = folderPath + "MaaS360SDK_upgrade.log";
		String dataLogs = folderPath + "MaaS360SDK_data_logs.log";

		Maas360Logger.startFileLogging(filePath, rotatedFilePath, upgradeFilePath , dataLogs);

		// The class probe keeps MaaS360AnalyticsSDK from being touched when its jar is not
		// packaged with the app.
		if (shouldEnableAppAnalyticsSDK && isAppAnalyticsSDKJarAvailable()) {
			MaaS360AnalyticsSDK.initializeWithWorkplace(mApplicationContext, mDeveloperKey, mLicenseKey);
		}

		/**
		 * Registering the callback for various Activity LifeCycle stages. This callback is used to
		 * keep a stack of started activities and to reset the last SSO check time on pause.
		 * */
		mActivityLifecycleCallbacks = new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
				Maas360Logger.d(loggerName, new String[]{"activity stopped : ", activity.toString()});
				mActivityStack.remove(activity);
			}

            @Override
            public void onActivityStarted(final Activity activity) {
                Maas360Logger.d(loggerName, new String[]{"activity started : ", activity.toString()});
				// Removing before pushing keeps each activity at most once in the stack and puts
				// the one just started on top.
				mActivityStack.remove(activity);
				mActivityStack.push(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityResumed(final Activity activity) {
            }

            @Override
            public void onActivityPaused(final Activity activity) {
            	// Resetting to 0 makes the next SSO check after the app returns ignore the time
            	// buffer.
            	mLastSSOCheckTime.set(0);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            	//empty implementation of activity methods
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            	//empty implementation of activity methods
            }
        };
		application.registerActivityLifecycleCallbacks(mActivityLifecycleCallbacks);
		// This call comes last so that every field it reads is already set. sharedInstance is
		// assigned only after this constructor returns, so failure handling reached from here
		// still sees the previous value or null.
		executeRemoteMethod(new InitializeSDKMethod());
	}


	public IMaaS360FirstPartySDKListener getFirstPartySDKListener()
	{
		return mFirstPartyListener;
	}

	public void setFirstPartySDKListener(IMaaS360FirstPartySDKListener firstPartyListener)
	{
		// Only internal MaaS360 apps may set a first-party listener; any other app gets a
		// RuntimeException.
		if (!MaaS360AppUtils.isInternalMaaS360App(getApplicationContext().getPackageName(), getInstalledMaaSApp())) {
			throw new RuntimeException();
		}
		this.mFirstPartyListener = firstPartyListener;
	}

	public void updateLastSSOCheckTime(long lastSSOCheckTime) {
		mLastSSOCheckTime.set(lastSSOCheckTime);
		// Recording a completed check also clears the in-progress flag, so the next check is not
		// blocked.
		isSSOCheckInProgress = false;
	}

	/**
	 * @return The shared instance of MaaS360SDKWrapper
	 */
	public synchronized static MaaS360SDKContextWrapper getSharedInstance(boolean skipActivationCheck) throws MaaS360SDKNotActivatedException {
		// Without an instance this always throws. The activation state is checked only when
		// skipActivationCheck is false.
		if(sharedInstance == null){
			Maas360Logger.i(loggerName, new String[]{"SDK not intialized"});
			throw new MaaS360SDKNotActivatedException();
		}
		if (!skipActivationCheck && !sharedInstance.mIsActivated) {
			Maas360Logger.i(loggerName, new String[]{"SDK instance not activated"});
			throw new MaaS360SDKNotActivatedException();
		}
		return sharedInstance;
	}

	public String getPackageName() {
		return mApplicationContext.getPackageName();
	}

	/** 
	 * Returns the Policy Auto Enforcement Info passed during init.
	 * @return The Policy
	 */
	public IMaaS360SDKPolicyAutoEnforceInfo getAutoEnforceInfo() {
		return mAutoEnforceInfo;
	}

	public IMaaS360SDKNotificationConfig getBlockingNotificationInfo() {
		return mBlockingNotificationInfo;
	}

	/**
	 * Execute remote methods
     */
	public Object executeRemoteMethod(MaaS360RemoteMethod remoteMethod) {

		Maas360Logger.d(loggerName, new String[]{"Connecting to MaaS app"});
		if(mInstalledMaasApp == null) {
			Maas360Logger.e(loggerName, new String[]{"MaaS app not installed"});
			wipeSDKData(SelectiveWipeReasons.MAAS_NOT_INSTALLED);
			handleSDKActivationFailure(AuthenticationStatus.MAAS_NOT_INSTALLED,"MAAS_NOT_INSTALLED");
			return null;
		}

		// MaaS apps below the minimum version code are handled like an unusable agent: data is
		// wiped and activation fails.
		if (mInstalledMaasApp.versionCode < MIN_MAAS_APP_VERSION_CODE) {
			Maas360Logger.e(loggerName, new String[]{"Incompatible version of MaaS app ", mInstalledMaasApp.versionName});
			wipeSDKData(SelectiveWipeReasons.UNSUPPORTED_MAAS_VERSION);
			handleSDKActivationFailure(AuthenticationStatus.UNSUPPORTED_MAAS_VERSION,"UNSUPPORTED_MAAS_VERSION");
			return null;
		}

		Intent intent = new Intent(REMOTE_MAAS_SERVICE_INTENT_ACTION);
		// An explicit component makes sure the intent reaches only the remote service in the
		// detected MaaS package.
		ComponentName component = new ComponentName(mInstalledMaasApp.packageName,
				"com.zalrenex.maas360.android.control.ipc.service.MaaS360RemoteService");
		intent.setComponent(component);

		try {
			/**
			 * Optimistically try to bind.
			 * If we miss, try MaaS app 3 times before coming to the conclusion
			 * that we were unable to connect to MaaS app (possibly app is corrupted)
			 */
			boolean isServiceBound = false;
			// The loop allows up to four bind attempts: count starts at -1 and rises to 3, so the
			// first try plus three retries are made before giving up.
			int count = -1;
			while (!isServiceBound && count < 3) {
				isServiceBound = mApplicationContext.bindService(intent, remoteMethod, Context.BIND_AUTO_CREATE);
				count++;
			}
			if (!isServiceBound) {
				Maas360Logger.e(loggerName, new String[]{"Unable to bind service to MaaS"});
				/**
				 * Check if the Maas app is still there in the package manager.
				 * Query MaaS app again to get the latest one.
				 **/
				PackageInfo latestPackageFromPm = getInstalledMaaSAppPackageFromPackageManager();
				if (latestPackageFromPm == null) {
					Maas360Logger.e(loggerName, new String[]{"MaaS app not installed"});
					wipeSDKData(SelectiveWipeReasons.MAAS_NOT_INSTALLED);
					handleSDKActivationFailure(AuthenticationStatus.MAAS_NOT_INSTALLED,"MAAS_NOT_INSTALLED");
				} else {
					handleSDKActivationFailure(AuthenticationStatus.UNABLE_TO_CONNECT_MAAS,"UNABLE_TO_CONNECT");
				}
			}
		} catch (SecurityException e) {
			Maas360Logger.e(loggerName, e, new String[]{"Service connection not permitted"});
			handleSDKActivationFailure(AuthenticationStatus.CONNECTION_NOT_PERMITTED,"CONNECTION_NOT_PERMITTED");
		}

		// Results come back through the remote method's callbacks, so this always returns null.
		return null;
	}

	private void handleSDKActivationFailure(AuthenticationStatus status,String failureReason) {
		// MAAS_NOT_INSTALLED is retried only if this app was activated at least once before. Other
		// statuses are retried only when Utils allows it; everything else goes straight to the
		// listener.
		if ((status == AuthenticationStatus.MAAS_NOT_INSTALLED && isSDKActivatedOnce()) || Utils.shouldRetrySDKActivation(status)) {
			Maas360Logger.e(loggerName, new String[]{"Handling SDK activation retry " + status.name()});
			long delay;
			// A missing MaaS app waits 5000 ms before the next try; every other retryable status
			// waits 2000 ms.
			if(status == AuthenticationStatus.MAAS_NOT_INSTALLED) {
				delay = MAAS_NOT_INSTALLED_ACTIVATION_RETRY_MS;
			}
			else {
				delay = DEFAULT_ACTIVATION_RETRY_MS;
			}

				// At most five retries are scheduled. On the sixth failure the counter goes back
				// to 0 and the listener is told, so a later failure starts a fresh round of five.
				if (sdkActivationRetryCount < 5) {
					retrySDKActivation(delay);
					sdkActivationRetryCount++;
				} else {
					sdkActivationRetryCount = 0;
					Maas360Logger.i(loggerName, new String[]{"Attempted 5 times already, will not retry activiation"});
					mListener.onActivationFailed(status,failureReason);
				}
		}
		else {
			mListener.onActivationFailed(status,failureReason);
		}
	}

	private boolean isSDKActivatedOnce() {
		SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(
				IS_SDK_ACTIVATED_PREFERENCE_KEY,
				Context.MODE_PRIVATE);

		// A missing preferences object is treated as never activated.
		if (sharedPref == null) {
			return false;
		}
		return sharedPref.getBoolean(IS_SDK_ACTIVATED_ONCE_KEY, false);
	}

	private void updateIsSDKActivatedOncePreference(boolean preferenceValue) {
		SharedPreferences sharedPref = this.getApplicationContext().getSharedPreferences(
			IS_SDK_ACTIVATED_PREFERENCE_KEY,
			Context.MODE_PRIVATE);

		if (sharedPref == null) {
			return;
		}

		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putBoolean(IS_SDK_ACTIVATED_ONCE_KEY, preferenceValue);
		// commit writes synchronously, so the flag is stored before the method returns.
		editor.commit();
	}

	/**
	 * Disconnects the enterprise gateway and, if selective wipe is auto-enforced, wipes the app data.
	 */
	public void wipeSDKData(SelectiveWipeReasons reason) {
		Maas360Logger.i(loggerName, new String[]{"Wiping SDK"});
		// The gateway is disconnected before any data wipe. A not-enabled exception is ignored.
		if (mEnterpriseGatewayService != null && mEnterpriseGatewayService.isEnabled()) {
			Maas360Logger.d(loggerName, new String[]{"Disconnecting Enterprise gateway"});
			try {
				mEnterpriseGatewayService.disconnect();
			} catch (MaaS360SDKEnterpriseGatewayNotEnabledException e) {
				/**
				 * Nothing to do here
				 */
			}
		}
		// mAutoEnforceInfo is used here without a null check, so initSDK must receive a non-null
		// policy object.
		if (mAutoEnforceInfo.shouldAutoEnforceSelectiveWipe()) {
			Maas360Logger.i(loggerName,new String[]{"Wiping App data"});
			// The activated-once flag is cleared together with the app data, so after a wipe a
			// missing MaaS app is no longer retried.
			updateIsSDKActivatedOncePreference(false);
			MaaS360DLPSDKUtils.wipeAppData(mApplicationContext);
			mListener.onSelectiveWipeApplied(reason);
		} else {
			Maas360Logger.i(loggerName, new String[]{"Selective wipe not auto-enforced, skip wipe data."});
		}
	}

	public PackageInfo getInstalledMaaSAppPackageFromPackageManager() {
		PackageManager pm = mApplicationContext.getPackageManager();

		// Packages are tried in enum order, and the first one installed is returned. Null means
		// none of them is installed.
		for (MaaS360AppUtils.MaaS360AppPackageNames maasPackageName : MaaS360AppUtils.MaaS360AppPackageNames.values()) {
			try {
				return pm.getPackageInfo(maasPackageName.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				//If app is not installed we will get NameNotFoundException.
			}
		}

		return null;
	}

	public String getInstalledMaaSAppPackageName() {
		// Null when no MaaS app was found at init.
		return mInstalledMaasApp != null ? mInstalledMaasApp.packageName : null;
	}

	/**
	 * Returns the application context passed during init.
	 * @return The application context
	 */
	public Context getApplicationContext() {
		return mApplicationContext;
	}

	/**
	 * Returns the developer API Key passed during init.
	 * @return Developer API Key
	 */
	public String getDeveloperKey() {
		return mDeveloperKey;
	}

	/**
	 * Returns the License Key passed during init.
	 * @return License Key
	 */
	public String getLicenseKey() {
		return mLicenseKey;
	}

	/**
	 * Returns the MaaS360SDK Listener passed during init.
	 * @return {@link #mListener}
	 */
	public IMaaS360SDKListener getListener() {
		return mListener;
	}

	/**
	 * @return IEnterpriseGatewayService Enterprise Gateway Service
	 */
	public synchronized IEnterpriseGatewayService getEnterpriseGatewayService() {
		// The gateway proxy is created lazily, on first request; the method is synchronized so
		// only one proxy is created.
		if (mEnterpriseGatewayService == null) {
			mEnterpriseGatewayService = new EnterpriseGatewayServiceProxy();
		}
		return mEnterpriseGatewayService;
	}

	public MaaS360Context getContext() {
		return mContext;
	}
	
	public void setFirstPartyAppContext(MaaS360FirstPartyAppContext context) {
		// The first-party accessors do nothing, or return null, when no first-party SDK was given
		// at init.
		if (null != mFirstPartySDK) {
			mFirstPartySDK.setFirstPartyAppContext(context);
		}
	}
	
	public MaaS360FirstPartyAppContext getFirstPartyAppContext() {
		if (null != mFirstPartySDK) {
			return mFirstPartySDK.getFirstPartyAppContext();
		}
		return null;
	}
	
	public MaaS360PIMAppConfig getPIMAppConfig() {
		if (null != mFirstPartySDK) {
			return mFirstPartySDK.getPIMAppConfig();
		}
		return null;
	}
	
	public void setPIMAppConfig(MaaS360PIMAppConfig config) {
		if (mFirstPartySDK != null) {
			mFirstPartySDK.setPIMAppConfig(config);
		}
	}
	
	public MaaS360DocsAppConfig getDocsAppConfig() {
		if (null != mFirstPartySDK) {
			return mFirstPartySDK.getDocsAppConfig();
		}
		return null;
	}

	public void setBrowserAppConfig(MaaS360BrowserAppConfig config) {
		if (mFirstPartySDK != null) {
			mFirstPartySDK.setBrowserAppConfig(config);
		}
	}

	public MaaS360BrowserAppConfig getBrowserAppConfig() {
		if (mFirstPartySDK != null) {
			return mFirstPartySDK.getBrowserAppConfig();
		}
		return null;
	}

	public void setDocsAppConfig(MaaS360DocsAppConfig config) {
		if (mFirstPartySDK != null) {
			mFirstPartySDK.setDocsAppConfig(config);
		}
	}

	public void setKioskAppConfig(MaaS360KioskAppConfig config) {
		if(mFirstPartySDK != null ){
			mFirstPartySDK.setKioskAppConfig(config);
		}

	}

	public MaaS360KioskAppConfig getKioskAppConfig(){
		if(mFirstPartySDK != null){
			return mFirstPartySDK.getKioskAppConfig();
		}
		return null;
	}

	public MaaS360DeviceNetworkState getDeviceNetworkState() {
		return mDeviceNetworkState;
	}

	public void setDeviceNetworkState(MaaS360DeviceNetworkState deviceNetworkState) {
		this.mDeviceNetworkState = deviceNetworkState;
	}
	
	public void setContext(MaaS360Context context) {
		this.mContext = context;
	}

	public MaaS360DeviceSecurityInfo getDeviceSecurityInfo() {
		return mDeviceSecurityInfo;
	}

	public void setDeviceSecurityInfo(MaaS360DeviceSecurityInfo deviceSecInfo) {
		this.mDeviceSecurityInfo = deviceSecInfo;
	}
	
	public MaaS360Policy getPolicy() {
		return mPolicy;
	}

	public void setPolicy(MaaS360Policy mPolicy) {
		this.mPolicy = mPolicy;
	}
	
	public MaaS360SelectiveWipeStatus getSelectiveWipeStatus() {
		return mSelectiveWipeStatus;
	}

	public void setSelectiveWipeStatus(MaaS360SelectiveWipeStatus selectiveWipeStatus) {
		this.mSelectiveWipeStatus = selectiveWipeStatus;
		// Passing null here throws. When a selective wipe is enforced, an active enterprise
		// gateway is disconnected.
		if (selectiveWipeStatus.isSelectiveWipeEnforced() && (mEnterpriseGatewayService != null && mEnterpriseGatewayService.isEnabled())) {
			try {
				mEnterpriseGatewayService.disconnect();
			} catch (MaaS360SDKEnterpriseGatewayNotEnabledException e) {
				/**
				 * Nothing to do here
				 */
			}
		}
	}

	public MaaS360UserInfo getUserInfo() {
		return mUserInfo;
	}

	public void setUserInfo(MaaS360UserInfo userInfo) {
		this.mUserInfo = userInfo;
	}

	public MaaS360DeviceIdentityAttributes getDeviceIdentityAttributes() {
		return mDeviceIdentityAttributes;
	}

	public void setDeviceIdentityAttributes(MaaS360DeviceIdentityAttributes deviceIdentityAttributes) {
		this.mDeviceIdentityAttributes = deviceIdentityAttributes;
	}

	public MaaS360AppConfig getAppConfig() {
		return mAppConfig;
	}

	public void setAppConfig(MaaS360AppConfig mAppConfig) {
		this.mAppConfig = mAppConfig;
	}

	public boolean isContainerLocked() {
		return mIsContainerLocked;
	}

	public MaaS360IPCEncryptionInfo getMaaS360IPCEncryptionInfo() {
		return mMaaS360IPCEncryptionInfo;
	}

	public void setMaaS360IPCEncryptionInfo(
			MaaS360IPCEncryptionInfo maas360IPCEncryptionInfo) {
		this.mMaaS360IPCEncryptionInfo = maas360IPCEncryptionInfo;
	}
	
	public MaaS360CertPinningInfo getThirdPartyCertPinningInfo() {
		return mThirdPartyCertPinningInfo;
	}
	
	public void setThirdPartyCertPinningInfo(MaaS360CertPinningInfo thirdPartyCertPinningInfo) {
		this.mThirdPartyCertPinningInfo = thirdPartyCertPinningInfo;
	}
	
	public void initializeKeyManager(MaaS360IPCEncryptionInfo maas360IPCEncryptionInfo) {
		try{
			if(maas360IPCEncryptionInfo != null) {
				// With no encryption info the key manager is initialized with null key and IV.
				SDKKeyManager.initialize(maas360IPCEncryptionInfo.getEncodedEncKey(), maas360IPCEncryptionInfo.getEncodedIv());
			} else {
				SDKKeyManager.initialize(null, null);
			}
		} catch (NoClassDefFoundError e) {
			Maas360Logger.w(loggerName,  new String[]{"SDKKeyManager not found in dex. Some Encryption APIs will not work!!!!!!"});
		}

	}

	public void setContainerLockStatus(boolean isContainerLocked, boolean isDisableSSO) {
		this.mIsContainerLocked = isContainerLocked;
		// A new lock status ends any SSO check in progress.
		isSSOCheckInProgress = false;
		// The DLP SDK treats the app as locked only when SSO is also auto-enforced.
		MaaS360DLPSDK.getInstance().onContainerLockUpdate(this.mIsContainerLocked && mAutoEnforceInfo.shouldAutoEnforceSSO());
		if (!isDisableSSO) {
			// An SSO check starts only when it is not disabled, the container is locked, SSO is
			// auto-enforced, and the app is in the foreground.
			if (this.mIsContainerLocked && mAutoEnforceInfo.shouldAutoEnforceSSO() && MaaS360AppUtils.isAppInForeground(mApplicationContext)) {
				checkForSSO();
			}
		}
		if(!this.mIsContainerLocked) {
			Maas360Logger.i(loggerName, new String[]{"Sending container unlocked."});
			finishMaskingActivity();
		}
	}

	public static boolean isSDKActivated() {
		return sharedInstance != null && sharedInstance.mIsActivated;
	}

	public void onAppAuthFailed(String packageName, AuthenticationStatus status, String failureReason) {
		Maas360Logger.i(loggerName,
				new String[] { "App authentication failed. Auth Status : ", status.toString(), "Failure reason: ", failureReason });
		// App data is wiped for every status except those listed here, which are treated as
		// temporary or pending states.
		if(status != AuthenticationStatus.MAAS_NOT_INITIALIZED
				&& status !=AuthenticationStatus.UNABLE_TO_CONNECT_MAAS
				&& status !=AuthenticationStatus.UNKNOWN_ERROR
				&& status !=AuthenticationStatus.INVALID_SDK_VERSION 
				&& status !=AuthenticationStatus.FORCE_AUTHENTICATION
				&& status !=AuthenticationStatus.MAAS_NOT_OPERATIONAL
				&& status !=AuthenticationStatus.DEVICE_TIME_NOT_COMPLIANT
				&& status !=AuthenticationStatus.DEVICE_LOCATION_NOT_COMPLIANT
				&& status !=AuthenticationStatus.APP_SIGNATURE_VALIDATION_PENDING
				&& status !=AuthenticationStatus.NEED_PERMISSION
				&& status !=AuthenticationStatus.SDK_ACTIVATION_BLOCKED) {
			wipeSDKData(SelectiveWipeReasons.AUTH_FAILED);
		}
		// Activation is dropped for every status except MAAS_NOT_INITIALIZED and
		// UNABLE_TO_CONNECT_MAAS, which keep the current activation state.
		if(status != AuthenticationStatus.MAAS_NOT_INITIALIZED && status !=AuthenticationStatus.UNABLE_TO_CONNECT_MAAS) {
			mIsActivated = false;
		}
		handleSDKActivationFailure(status,failureReason);
	}

	/* 
	 * Invalid Database state 
	 */
	public void onDatabaseNotReady(String packageName, int loginType) {
		boolean isAppInForeground = MaaS360AppUtils.isAppInForeground(mApplicationContext);
		// In the foreground the SDK stays activated and asks for the PIN. In the background it is
		// deactivated and only a notification is shown. Both paths then report
		// MAAS_NOT_OPERATIONAL.
		if (isAppInForeground) {
			Maas360Logger.i(loggerName,
					new String[] { "Maas Not Operational as Database not ready. We will prompt for PIN" });
			
			this.promptForPIN(true);
		} else {
			Maas360Logger.i(loggerName,
					new String[] { "Maas Not Operational as Database not ready. We will show a notification" });
			mIsActivated = false;
			this.showPINExpiryNotification();
		}
		Maas360Logger.w(loggerName, new String[]{"Sending Maas Not Operational callback to Listener"});
		handleSDKActivationFailure(AuthenticationStatus.MAAS_NOT_OPERATIONAL,"MAAS_NOT_OPERATIONAL");
	}

	public void onSDKActivated() throws MaaS360SDKNotActivatedException {
		mIsActivated = true;
		// The stored flag decides whether a later MAAS_NOT_INSTALLED is retried. It is written
		// only on the first activation and cleared again when app data is wiped.
		if(!isSDKActivatedOnce()) {
			updateIsSDKActivatedOncePreference(true);
		}
		MaaS360IPCUtils.handleUpdate(null, Event.SDK_ACTIVATED);
	}

	public void onSDKDeactivated(SelectiveWipeReasons reason) {
		Maas360Logger.i(loggerName, new String[]{"SDK deactivated"});
		wipeSDKData(reason);

		try {
			// The same missing-class case as in initializeKeyManager is tolerated here.
			SDKKeyManager.cleanUp();
		} catch (NoClassDefFoundError e) {
			Maas360Logger.w(loggerName,  new String[]{"SDKKeyManager not found in dex. Some Encryption APIs will not work!!!!!!"});
		}

		mIsActivated = false;
	}

	public boolean isMaaSAppInstalled() {
		return mInstalledMaasApp != null;
	}

	public void checkForSSO(boolean isFromAutoPolicyEnforcement, boolean isNotMaaS360Trigger) {
		if (!mIsActivated) {
			Maas360Logger.w(loggerName, new String[]{"SDK not activated."});
			return;
		}
		if (mInstalledMaasApp == null) {
			Maas360Logger.w(loggerName, new String[]{"MaaS app not installed"});
			return;
		}
		// A missing shared secret for the MaaS package stops the SSO request before any connection
		// is made.
		String sharedSecret = SharedInterAppSecret.getSharedSecret(getApplicationContext(), mInstalledMaasApp.packageName);
		if (TextUtils.isEmpty(sharedSecret)) {
			Maas360Logger.w(loggerName, new String[]{"Shared secret not found for app: " + mInstalledMaasApp});
			return;
		}
		long currentTime = System.currentTimeMillis();
		/**
		 * Skip the SSO check if one is already in progress, or if the last one was
		 * within the time buffer and the check is not forced.
		 * */
		if (!isSSOCheckInProgress && (isFromAutoPolicyEnforcement || exceedsSSOTimeBuffer(currentTime))) {
			executeRemoteMethod(new CheckForSSOMethod(isFromAutoPolicyEnforcement, isNotMaaS360Trigger));
		} else {
			Maas360Logger.d(loggerName, new String[]{"SSO in progress or check within buffer. Skipping."});
			// When the skip is only due to the time buffer, the masking activity is released. This
			// broadcast goes out only if the container is unlocked.
			if (!isSSOCheckInProgress) {
				finishMaskingActivity();
			}
		}
	}

	public boolean exceedsSSOTimeBuffer(long currentTime) {
		// The buffer is 5000 ms. For example, with a last check at 10,000 a call at 14,000 gives
		// 4,000 and is skipped, while a call at 15,001 runs. A stored value of 0, set on pause,
		// makes any real clock time pass.
		return (currentTime - mLastSSOCheckTime.get())
				> 5000L;
	}

	public void promptForPIN(boolean isNotMaaS360Trigger) {
		if (mInstalledMaasApp == null) {
			Maas360Logger.w(loggerName, new String[]{"MaaS app not installed"});
			return;
		}
		String sharedSecret = SharedInterAppSecret.getSharedSecret(getApplicationContext(), mInstalledMaasApp.packageName);
		if (TextUtils.isEmpty(sharedSecret)) {
			Maas360Logger.w(loggerName, new String[]{"Shared secret not found for app: " + mInstalledMaasApp});
			return;
		}
		executeRemoteMethod(new PromptForPINMethod(isNotMaaS360Trigger));
	}
	
	private void showPINExpiryNotification() {
		if (mInstalledMaasApp == null) {
			Maas360Logger.w(loggerName, new String[]{"MaaS app not installed"});
			return;
		}
		String sharedSecret = SharedInterAppSecret.getSharedSecret(getApplicationContext(), mInstalledMaasApp.packageName);
		if (TextUtils.isEmpty(sharedSecret)) {
			Maas360Logger.w(loggerName, new String[]{"Shared secret not found for app: " + mInstalledMaasApp});
			return;
		}
		executeRemoteMethod(new ShowPINExpiryNotificationMethod());
		
	}

	/**
	 * Check for SSO
	 */
	public void checkForSSO() {
		checkForSSO(false, false);
	}

	/**
	 * Check for SSO
	 *
	 * @param isFromAutoPolicyEnforcement When set, the check is done regardless of the time since the last check.
	 */
	public void checkForSSO(boolean isFromAutoPolicyEnforcement) {
		checkForSSO(isFromAutoPolicyEnforcement, false);
	}

	/**
	 * Requesting Selective wipe
	 * @throws MaaS360SDKNotActivatedException 
	 */
	public void requestSelectiveWipe() throws MaaS360SDKNotActivatedException {
		if (!mIsActivated) {
			throw new MaaS360SDKNotActivatedException();
		}
		// Only internal MaaS360 apps may request a selective wipe, and the SDK must be activated
		// first.
		if (!MaaS360AppUtils.isInternalMaaS360App(getApplicationContext().getPackageName(), getInstalledMaaSApp())) {
			throw new RuntimeException();
		}
		Maas360Logger.i(loggerName, new String[]{"Requesting selective wipe"});
		executeRemoteMethod(new RequestSelectiveWipeMethod());
	}
	
	public String getInstalledMaaSApp() {
		if (mInstalledMaasApp == null) {
			return null;
		}
		return mInstalledMaasApp.packageName;
	}

	public void setBlockingNotification(IMaaS360SDKNotificationConfig blockingNotification) {
		MaaS360DLPSDK.getInstance().setBlockingNotification(blockingNotification);
	}

	/**
	* Get top activity seen by maas360 sdk.
	* */
	public Activity getRunningActivity() {
		try {
			// Peeking an empty stack throws EmptyStackException, so with no started activity this
			// returns null.
			return mActivityStack.peek();
		} catch(Exception e) {
			Maas360Logger.e(loggerName, new String[]{"error getting activity : ", e.getMessage()});
			return null;
		}
	}

	public int getMaaSSDKVersion() {
		return maasAppSDKVersion;
	}
	
	public void setMaaSSDKVersion(int maasIPCVerison) {
		maasAppSDKVersion = maasIPCVerison;
	}
	
	public void setSSOInProgressFlag(boolean flag) {
		isSSOCheckInProgress = flag;
	}

	public void finishMaskingActivity() {
		// No broadcast is sent while the container is locked.
		if(!mIsContainerLocked) {
			Intent intent = new Intent("SSO_CHECK_COMPLETE");
			// Limiting the broadcast to this app's own package keeps other apps from receiving it.
			intent.setPackage(mApplicationContext.getPackageName());
			mApplicationContext.sendBroadcast(intent);
		}
	}

	public MaaS360SupportInfo getMaaS360SupportInfo() {
		return mMaaS360SupportInfo;
	}

	public void setMaaS360SupportInfo(MaaS360SupportInfo maaS360SupportInfo) {
		this.mMaaS360SupportInfo = maaS360SupportInfo;
	}
	
	public static void setAPIUsageConfig(boolean isEnabled) throws MaaS360SDKNotActivatedException {
		if (sharedInstance == null || !sharedInstance.mIsActivated) {
			throw new MaaS360SDKNotActivatedException();
		}
	}
	
	public boolean isAuthFailedMaaSNotOperational() {
		return isAuthFailedMaaSNotOperational;
	}

	public void setIsAuthFailedMaaSNotOperational(
			boolean isAuthFailedMaaSNotOperational) {
		this.isAuthFailedMaaSNotOperational = isAuthFailedMaaSNotOperational;
	}
	
	public int getMinAllowedAgentVersion() {
		return sMinimumAllowedAgentVersion;
	}

	/**
	 * This method try to retry the sdk activation state request.
	 * @param delay time to delay to retry the sdk authentication.
	 */
	private void retrySDKActivation(long delay) {
		// The runnable is built once and kept in a static field; it retries on the current shared
		// instance, not on the one that first created it. Later calls remove any pending copy
		// before posting again, so at most one retry is queued at a time.
		if (retrySDKActivation == null) {
			retrySDKActivation = new Runnable() {
				@Override
				public void run() {
					Maas360Logger.i(loggerName, new String[]{"Trying SDK activation to MaaS"});
					if (!MaaS360SDK.isSDKActivated()) {
						sharedInstance.executeRemoteMethod(new InitializeSDKMethod());
					}
				}
			};
		}
		else {
			removeSDKActivationRunnables();
		}

		Maas360Logger.i(loggerName, new String[]{"Scheduling SDK retry after " + delay + "ms"});
		// The handler uses the main looper, so scheduled retries run on the main thread.
		mHandler.postDelayed(retrySDKActivation, delay);
	}

	private static void removeSDKActivationRunnables() {
		if (retrySDKActivation != null) {
			mHandler.removeCallbacks(retrySDKActivation);
		}
	}

	private boolean isAppAnalyticsSDKJarAvailable() {
			try {
				// Tries to load the analytics entry class by name. A ClassNotFoundException means
				// the analytics jar is absent.
				Class.forName(APP_ANALYTICS_SDK_EXTERNAL_EXPOSED_CLASS);
				Maas360Logger.i(loggerName, new String[]{"App Analytics SDK Jar is Available"});
				return true;
			} catch (ClassNotFoundException cnfe) {
				Maas360Logger.w(loggerName, new String[]{"App Analytics SDK Jar is not Available, class name: ", APP_ANALYTICS_SDK_EXTERNAL_EXPOSED_CLASS});
				return false;
			}
		}

	public boolean shouldEnableAppAnalyticsSDK() {
		return mShouldEnableAppAnalyticsSDK;
	}

}
