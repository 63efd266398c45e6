package com.zalrenex.maas360sdk.external;

import android.app.Application;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zalrenex.maas360.android.dlpsdk.IMaaS360SDKNotificationConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360AppConfig;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360CertPinningInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Context;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceIdentityAttributes;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360DeviceSecurityInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360IPCEncryptionInfo;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360Policy;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360SelectiveWipeStatus;
import com.zalrenex.maas360.android.ipc.model.v1.MaaS360UserInfo;
import com.zalrenex.maas360.android.utilities.Constant;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.android.utilities.MimeTypeUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKInitializationException;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.service.IEnterpriseGatewayService;
import com.zalrenex.maas360sdk.util.MaaS360ResourceInfo;

import java.util.ArrayList;

import maas360.org.apache.commons.io.FilenameUtils;

/**
 * The class encapsulates MaaS360 SDK APIs. <br>
 * In case SDK has not been activated Apis shall throw MaaS360SDKNotActivatedException
 */
public class MaaS360SDK {

    private static final String LOG_TAG = MaaS360SDK.class.getSimpleName();
    private static final String PLAIN_TEXT_MIMETYPE = "text/plain";
    private static final String ACTION_SENDTO = "com.zalrenex.maas360.email.intent.action.SENDTO";
    private static final String ACTION_SENDMULTIPLETO = "com.zalrenex.maas360.email.intent.action.SENDMULTIPLETO";
    // Extra marking a mail compose request as coming from the SDK
    public static final String EXTRA_FROM_SDK ="from_SDK";

    /**
     * Initiates the SDK.
     * @param application
     * @param developerKey Developer key
     * @param partnerKey License key
     * @param callback The callback implementation of method(s)
     * @param autoEnforcePolicyInfo A list of policies which shall be handled by the SDK
     * @throws MaaS360SDKInitializationException In case the SDK could not be initialized
     */
    public static synchronized void initSDK(Application application, String developerKey,
            String partnerKey, IMaaS360SDKListener callback,
            IMaaS360SDKPolicyAutoEnforceInfo autoEnforcePolicyInfo)
            throws MaaS360SDKInitializationException {
        // This passes null as the blocking notification configuration. All initSDK overloads are
        // static synchronized, so concurrent calls run one after another.
        MaaS360SDKContextWrapper.initSDK(application, developerKey, partnerKey,
                callback, autoEnforcePolicyInfo,null);
    }
    /**
     * Initiates the SDK.
     * @param application
     * @param developerKey Developer key
     * @param partnerKey License key
     * @param callback The callback implementation of method(s)
     * @param autoEnforcePolicyInfo A list of policies which shall be handled by the SDK
     * @param blockingNotification Blocking Notification Configuration
     * @throws MaaS360SDKInitializationException In case the SDK could not be initialized
     */
    public static synchronized void initSDK(Application application, String developerKey,
            String partnerKey, IMaaS360SDKListener callback,
            IMaaS360SDKPolicyAutoEnforceInfo autoEnforcePolicyInfo,
            IMaaS360SDKNotificationConfig blockingNotification)
            throws MaaS360SDKInitializationException {
        MaaS360SDKContextWrapper.initSDK(application, developerKey, partnerKey,
                callback, autoEnforcePolicyInfo,blockingNotification);
    }
    /**
     * Initiates the SDK.
     * @param application
     * @param developerKey Developer key
     * @param partnerKey License key
     * @param callback The callback implementation of method(s)
     * @param autoEnforcePolicyInfo A list of policies which shall be handled by the SDK
     * @param blockingNotification Blocking Notification Configuration
     * @param shouldEnableAppAnalyticsSDK Boolean which if true will enable AppAnalytics SDK
     * @throws MaaS360SDKInitializationException In case the SDK could not be initialized
     */
    public static synchronized void initSDK(Application application, String developerKey,
            String partnerKey, IMaaS360SDKListener callback,
            IMaaS360SDKPolicyAutoEnforceInfo autoEnforcePolicyInfo,
            IMaaS360SDKNotificationConfig blockingNotification, boolean shouldEnableAppAnalyticsSDK)
            throws MaaS360SDKInitializationException {
        MaaS360SDKContextWrapper.initSDK(application, developerKey, partnerKey,
                callback, autoEnforcePolicyInfo,blockingNotification,shouldEnableAppAnalyticsSDK);
    }

    /**
     * Initiates the SDK.
     * @param application
     * @param developerKey Developer key
     * @param partnerKey License key
     * @param callback The callback implementation of method(s)
     * @param autoEnforcePolicyInfo A list of policies which shall be handled by the SDK
     * @param blockingNotification Blocking Notification Configuration
     * @param minAllowedAgentVersion Minimum allowed agent version
     * @throws MaaS360SDKInitializationException In case the SDK could not be initialized
     */
    public static synchronized void initSDK(Application application, String developerKey,
            String partnerKey, IMaaS360SDKListener callback,
            IMaaS360SDKPolicyAutoEnforceInfo autoEnforcePolicyInfo,
            IMaaS360SDKNotificationConfig blockingNotification, int minAllowedAgentVersion)
            throws MaaS360SDKInitializationException {
        MaaS360SDKContextWrapper.initSDK(application, developerKey, partnerKey,
                callback, autoEnforcePolicyInfo,blockingNotification,minAllowedAgentVersion);
    }

    /**
     * Initiates the SDK.
     * @param application
     * @param developerKey Developer key
     * @param partnerKey License key
     * @param callback The callback implementation of method(s)
     * @param autoEnforcePolicyInfo A list of policies which shall be handled by the SDK
     * @param blockingNotification Blocking Notification Configuration
     * @param minAllowedAgentVersion Minimum allowed agent version
     * @param shouldEnableAppAnalyticsSDK Boolean which if true will enable AppAnalytics SDK
     * @throws MaaS360SDKInitializationException In case the SDK could not be initialized
     */
    public static synchronized void initSDK(Application application, String developerKey,
            String partnerKey, IMaaS360SDKListener callback,
            IMaaS360SDKPolicyAutoEnforceInfo autoEnforcePolicyInfo,
            IMaaS360SDKNotificationConfig blockingNotification, int minAllowedAgentVersion, boolean shouldEnableAppAnalyticsSDK)
            throws MaaS360SDKInitializationException {
        MaaS360SDKContextWrapper.initSDK(application, developerKey, partnerKey,
                callback, autoEnforcePolicyInfo,blockingNotification,minAllowedAgentVersion, shouldEnableAppAnalyticsSDK);
    }
    /**
     * Gets the version of the SDK being used
     * @return int version of the SDK
     */
    public static int getSDKVersion() {
        // Keep in step with the callingAppSdkVersion extra sent in viewDocument, which repeats
        // this value.
        return 669;
    }

    /**
     * Checks whether the SDK has been activated or not
     * @return boolean value to represent if the SDK has been activated or not
     */
    public static boolean isSDKActivated() {
        return MaaS360SDKContextWrapper.isSDKActivated();
    }

    /**
     * Gets the current log level of the SDK
     * @return the current log level
     */
    public static int getLogLevel() throws MaaS360SDKNotActivatedException {
        // The returned instance is not used. The call is here so that
        // MaaS360SDKNotActivatedException is thrown before the log level is read.
        MaaS360SDKContextWrapper.getSharedInstance(false);
        return Maas360Logger.getLogLevel();
    }

    /**
     * Set the log level for the SDK<br>
     * Ignored while the current log level is 1000
     * @param logLevel The log level
     */
    public static void setLogLevel(int logLevel)
            throws MaaS360SDKNotActivatedException {
    	// The lock check runs before the activation check, so while the level is 1000 this returns
    	// quietly even when the SDK is not activated.
    	if(Maas360Logger.getLogLevel() == 1000) {
    		//Ignore the invocation
    		return;
    	}
        // This is the same activation check as in getLogLevel. The logger level is only changed
        // once it passes.
        MaaS360SDKContextWrapper.getSharedInstance(false);
        Maas360Logger.setLogLevel(logLevel);
    }

    /**
     * Gets the context information particular to the android device
     * @return an instance of the MaaS360Context which contains context information
     * particular to the android device
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360Context getContext() throws MaaS360SDKNotActivatedException {
        return MaaS360SDKContextWrapper.getSharedInstance(false).getContext();
    }

    /**
     * Gets the security information particular to the android device device
     * @return an instance of the MaaS360DeviceSecurityInfo which contains security
     * information particular to the android device
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360DeviceSecurityInfo getDeviceSecurityInfo()
            throws MaaS360SDKNotActivatedException {
        return MaaS360SDKContextWrapper.getSharedInstance(false).getDeviceSecurityInfo();
    }

    /**
     * Gets the policy assigned to the device
     * 
     * @return an instance of the MaaS360Policy which contains all the policies assigned to
     *         the device
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360Policy getPolicy() throws MaaS360SDKNotActivatedException {
        return MaaS360SDKContextWrapper.getSharedInstance(false).getPolicy();
    }

    /**
     * Gets the selective wipe status, which tells whether the enterprise and business data
     * is to be removed from the device
     * @return an instance of {@link MaaS360SelectiveWipeStatus}
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360SelectiveWipeStatus getSelectiveWipeStatus()
            throws MaaS360SDKNotActivatedException {
        return MaaS360SDKContextWrapper.getSharedInstance(true).getSelectiveWipeStatus();
    }

    /**
     * Gets the user information particular to the android device
     * @return an instance of the MaaS360UserInfo which contains user information
     *         particular to the android device
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360UserInfo getUserInfo() throws MaaS360SDKNotActivatedException {
        return MaaS360SDKContextWrapper.getSharedInstance(false).getUserInfo();
    }

    /**
     * Gets the identity attributes particular to the android device
     * @return an instance of the MaaS360DeviceIdentityAttributes which contains
     *         identity attributes particular to the android device
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360DeviceIdentityAttributes getDeviceIdentityAttributes()
            throws MaaS360SDKNotActivatedException {
        return MaaS360SDKContextWrapper.getSharedInstance(false).getDeviceIdentityAttributes();
    }

    /**
     * Gets the Enterprise Gateway stub service instance associated with the caller application
     * @return Enterprise Gateway stub service instance
     * @throws MaaS360SDKNotActivatedException
     */
    public static IEnterpriseGatewayService getEnterpriseGatewayService()
            throws MaaS360SDKNotActivatedException {
        return MaaS360SDKContextWrapper.getSharedInstance(false)
                .getEnterpriseGatewayService();
    }

    /**
     * Method is used to check whether Secure Browser installed or not on user device
     * as per MaaS360 policy
     * @return true if Secure Browser app is installed else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean isSecureBrowserEnabled() throws MaaS360SDKNotActivatedException {
        MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper.getSharedInstance(false);

        // Both the policy flag and the installed app are required. The policy is checked first, so
        // the install lookup is skipped when policy turns the feature off.
        if (!contextWrapper.getPolicy().isSecureBrowserEnabled()) {
            return false;
        }
        if (!MaaS360AppUtils.isSecureBrowserAppInstalled(contextWrapper.getApplicationContext(),
                contextWrapper.getInstalledMaaSApp())) {
            return false;
        }
        return true;
    }
    /**
     * Method is used to check whether Secure Viewer installed or not on user device
     * as per MaaS360 policy
     * @return true if Secure Viewer app is installed else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean isSecureViewerEnabled() throws MaaS360SDKNotActivatedException {
        MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper
                .getSharedInstance(false);

        // Same order as isSecureBrowserEnabled: the policy flag first, then the installed app.
        if (!contextWrapper.getPolicy().isSecureViewerEnabled()) {
            return false;
        }
        if (!MaaS360AppUtils.isSecureViewerAppInstalled(contextWrapper.getApplicationContext(),
                contextWrapper.getInstalledMaaSApp())) {
            return false;
        }
        return true;
    }
    /**
     * Method is used to check whether Secure Editor installed or not on user device
     * as per MaaS360 policy
     * @return true if Secure Editor app is installed else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean isSecureEditorEnabled() throws MaaS360SDKNotActivatedException {
        MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper.getSharedInstance(false);

        // Same order as isSecureBrowserEnabled: the policy flag first, then the installed app.
        if (!contextWrapper.getPolicy().isSecureEditorEnabled()) {
            return false;
        }
        if (!MaaS360AppUtils.isSecureEditorAppInstalled(contextWrapper.getApplicationContext(),
                contextWrapper.getInstalledMaaSApp())) {
            return false;
        }
        return true;
    }

    /**
     * Open URI in Secure Browser as per MaaS360 policy.
     * @param context The caller application context
     * @param uriString The uri string to open in Secure Browser
     * @return True if Secure Browser app is installed and uri is launch else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean openURLInSecureBrowser(Context context, String uriString)
            throws MaaS360SDKNotActivatedException {
        final MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper
                .getSharedInstance(false);

        // The selective wipe check comes first, so during a wipe the result is false even if
        // Secure Browser is enabled and installed.
        if (contextWrapper.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            Maas360Logger.i(LOG_TAG, "Cannot open URL in Secure Browser when app is in selective wipe state");
            return false;
        }
        // User enabled secure browser for this app
        if (!isSecureBrowserEnabled()) {
            Maas360Logger.e(LOG_TAG, "Secure Browser not enabled");
            return false;
        }
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
        // Pinning the package means no browser other than Secure Browser can handle the URL.
        intent.setPackage(MaaS360AppUtils.getSecureBrowserPackageName(contextWrapper
                .getInstalledMaaSApp()));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        // The app's own package name is sent as the browser application id, so links from this app
        // share one browser window.
        intent.putExtra(Browser.EXTRA_APPLICATION_ID, contextWrapper.getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // FLAG_ACTIVITY_NEW_TASK lets the launch work when the given context is not an Activity,
        // for example an application context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // This launch is not inside a try block, so an ActivityNotFoundException reaches the
        // caller. The viewer, editor, mail and DocStore launches catch it and return false
        // instead.
        context.startActivity(intent);
        Maas360Logger.d(LOG_TAG, "Launched ", uriString, " in Secure Browser");
        return true;
    }

    /**
     * Compose an email using Secure Email as per MaaS360 policy.
     * @param context The caller application context
     * @param to The email address to send to. Pass null if nothing to be populated.
     * @param cc The email address to cc to. Pass null if nothing to be populated.
     * @param bcc The email address to bcc to. Pass null if nothing to be populated.
     * @param subject The subject of the email. Pass null if nothing to be populated.
     * @param message The message body of the email. Pass null if nothing to be populated.
     * @param attachList list of uri to be attached to the email. Pass null if nothing to be populated.
     * @return True if Secure Email app is installed and compose screen opened else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean composeInSecureMail(Context context, final String[] to,
            final String[] cc, final String[] bcc, final String subject, final String message,
            final ArrayList<Uri> attachList) throws MaaS360SDKNotActivatedException {
        final MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper
                .getSharedInstance(false);

        if (contextWrapper.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            Maas360Logger.i(LOG_TAG, "Cannot compose email when app is in selective wipe state");
            return false;
        }

        // When the mail app is missing, an install prompt is started but the caller still gets
        // false. So false here does not mean nothing was shown to the user.
        if (!isMaaS360MailInstalled()) {
            Maas360Logger.i(LOG_TAG, "Maas360Mail is not installed. Will Prompt");
            final Intent installFirstPartyAppIntent = new Intent(
                    "com.zalrenex.maas360.INSTALL_FIRST_PARTY_APP");
            installFirstPartyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installFirstPartyAppIntent.putExtra("INSTALL_ACTIVITY_APP_IDENTIFIER",
                    4);
            context.startActivity(installFirstPartyAppIntent);
            return false;
        }

        final Intent intent;
        try {
            intent = new Intent();
            intent.putExtra(MaaS360SDK.EXTRA_FROM_SDK, true);
            // setFlags replaces all flags at once. Each compose screen starts in its own task and
            // is kept out of recents.
            intent.setFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                    | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setType(PLAIN_TEXT_MIMETYPE);
            // Null arguments are left out entirely rather than sent as empty extras.
            if (to != null) {
                intent.putExtra(Intent.EXTRA_EMAIL, to);
            }
            if (cc != null) {
                intent.putExtra(Intent.EXTRA_CC, cc);
            }
            if (bcc != null) {
                intent.putExtra(Intent.EXTRA_BCC, bcc);
            }
            if (subject != null) {
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            }
            if (message != null) {
                intent.putExtra(Intent.EXTRA_TEXT, message);
            }
            // Two or more attachments go out as SENDMULTIPLETO with the whole list. Exactly one
            // goes out as SENDTO with that single Uri. A null or empty list gives SENDTO with no
            // stream extra. For example, a list of three Uris is sent as one list extra, and a
            // list of one is sent as a plain Uri.
            if (attachList != null && attachList.size() > 1) {
                intent.setAction(ACTION_SENDMULTIPLETO);
                intent.putExtra(Intent.EXTRA_STREAM, attachList);
            } else {
                intent.setAction(ACTION_SENDTO);
                if (attachList != null && !attachList.isEmpty()) {
                    intent.putExtra(Intent.EXTRA_STREAM, attachList.get(0));
                }
            }
            // Every attachment is granted read access for the mail package before the launch, so
            // the compose screen can open it. A null list skips this, and an empty list grants
            // nothing.
            if (attachList != null) {
                for (final Uri uri : attachList) {
                    context.grantUriPermission(MaaS360AppUtils.getMaaS360PIMPackageName(contextWrapper
                            .getInstalledMaaSApp()), uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
            }
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The compose activity was not found. Read grants made above are not revoked here.
            return false;
        }
        return true;
    }

    /**
     * The methods opens given {@link Uri} in Secure Viewer as per MaaS360 policy<br>
     * Nothing is opened while the app is in selective wipe state, the uri is null,
     * the Secure Viewer is not enabled or no mime type can be found for the uri.
     * @param uri Uri of the file to be opened in Secure Viewer
     * @return True if Secure Viewer app is installed and uri is launched else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean viewDocument(Context context, Uri uri) throws MaaS360SDKNotActivatedException {
        final MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper.getSharedInstance(false);

        boolean showEmailButton = false;

        if (contextWrapper.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            Maas360Logger.i(LOG_TAG, "Cannot view document when app is in selective wipe state");
            return false;
        }

        if (uri == null) {
            Maas360Logger.i(LOG_TAG, "Uri is null.");
            return false;
        }

        // Checks run in this order: selective wipe, null uri, viewer enabled, then mime type. The
        // first one that fails decides the logged reason.
        if (!isSecureViewerEnabled()) {
            Maas360Logger.e(LOG_TAG, "Secure viewer is not enabled");
            return false;
        }
        String fileExt = FilenameUtils.getExtension(uri.getLastPathSegment());
        String mimeType = MimeTypeUtils.getMimeTypeForFileName(uri.getLastPathSegment());
        // A file name with no known mime type ends here with false, before any intent is built.
        if (TextUtils.isEmpty(mimeType)) {
            Maas360Logger.e(LOG_TAG, "Unable to get mime type from URI: ", uri.toString());
            return false;
        }

        // Show edit button only if the extension is supported and the editor is enabled
        boolean showEditButton = Constant.SECURE_EDITOR_SUPPORTED_EXT.contains(fileExt) && isSecureEditorEnabled();
        // The email button is shown when either save-as is allowed or Secure Email is enabled by
        // policy.
        showEmailButton = contextWrapper.getPolicy().isSaveAsAllowed() || contextWrapper.getPolicy().isSecureEmailEnabled();

        try {
            final Intent intent = new Intent("com.zalrenex.maas360.android.secureviewer.SECURE_VIEW");
            intent.setPackage(MaaS360AppUtils.getSecureViewerPackageName(contextWrapper
                    .getInstalledMaaSApp()));
            intent.setDataAndType(uri, mimeType);
            intent.putExtra("fileName", uri.getLastPathSegment());
            // save button is always enabled for all use cases
            intent.putExtra("showSaveButton", true);
            intent.putExtra("showEditButton", showEditButton);
            intent.putExtra("showEmailButton", showEmailButton);
            // The viewer takes a restriction flag, so the policy value is inverted. Print allowed
            // by policy is sent as false.
            intent.putExtra("printIsRestricted",
                    !contextWrapper.getPolicy().isPrintAllowed());
            intent.putExtra("showShareFileButton",
                    contextWrapper.getPolicy().isShareAllowed());
            // The viewer is granted read access to the uri only, while the editor also gets write
            // access.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("com.zalrenex.maas360.android.secureviewer.CALLING_PACKAGE_NAME",
                    context.getPackageName());
            // This is the same value that getSDKVersion() returns, so change both together.
            intent.putExtra("callingAppSdkVersion", 669);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException ane) {
        }
        // Reached only when the viewer activity cannot be found.
        return false;
    }

    /**
     * The methods opens given {@link Uri} in Secure Editor as per MaaS360 policy<br>
     * Nothing is opened while the app is in selective wipe state, the uri is null,
     * the Secure Editor is not enabled, the extension is not supported by the editor
     * or no mime type can be found for the extension.
     * @param uri Uri of the file to be opened in Secure Editor
     * @return True if Secure Editor app is installed and uri is launched else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean editDocument(Context context, Uri uri) throws MaaS360SDKNotActivatedException {
        final MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper.getSharedInstance(false);
        String mimeType;

        if (contextWrapper.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            Maas360Logger.i(LOG_TAG, "Cannot edit document when app is in selective wipe state");
            return false;
        }

        if (uri == null) {
            Maas360Logger.i(LOG_TAG, "Uri is null.");
            return false;
        }

        if (!isSecureEditorEnabled()) {
            Maas360Logger.e(LOG_TAG, "Secure editor is not enabled");
            return false;
        }

        // The extension must be in the supported set before any mime lookup is made.
        String fileExt = FilenameUtils.getExtension(uri.getLastPathSegment());
        if (!Constant.SECURE_EDITOR_SUPPORTED_EXT.contains(fileExt)) {
            Maas360Logger.e(LOG_TAG, "Secure editor does not support extension: ", fileExt);
            return false;
        }
        // The lookup uses the lower-cased extension, so "Notes.TXT" is looked up as "txt". The
        // supported-set check above uses the extension as written.
        mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt.toLowerCase());
        if (TextUtils.isEmpty(mimeType)) {
            Maas360Logger.e(LOG_TAG, "Unable to get mime type from URI: ", uri.toString());
            return false;
        }

        try {
            Intent intent = new Intent();
            intent.setAction("com.zalrenex.maas360.android.secureeditor.SECURE_EDIT");
            intent.setPackage(MaaS360AppUtils.getSecureEditorPackageName(contextWrapper
                    .getInstalledMaaSApp()));
            // Policy values are sent inverted as restriction flags. Copy-paste or print allowed by
            // policy becomes false.
            intent.putExtra("copyPasteRestricted",
                    !contextWrapper.getPolicy().isCopyPasteAllowed());
            intent.putExtra("printIsRestricted",
                    !contextWrapper.getPolicy().isPrintAllowed());
            intent.putExtra("showShareFileButton",
                    contextWrapper.getPolicy().isShareAllowed());
            // The editor gets read and write access to the uri in the intent data.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("show_save_as_button",
                    true);
            intent.setDataAndType(uri, mimeType);
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
        }
        // Reached only when the editor activity cannot be found.
        return false;
    }

    /**
     * The methods opens given {@link Uri} to MaaS360 DocStore for Users to save file<br>
     * 
     * @param context
     * @param uri Uri of the file to be opened to be saved.
     * @return True if Docs app is installed and uri is launched else false
     * @throws MaaS360SDKNotActivatedException
     */
    public static boolean saveDocumentToDocStore(final Context context, final Uri uri)
            throws MaaS360SDKNotActivatedException {
        final MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper
                .getSharedInstance(false);

        if (contextWrapper.getSelectiveWipeStatus().isSelectiveWipeEnforced()) {
            Maas360Logger.i(LOG_TAG, "Cannot edit document when app is in selective wipe state");
            return false;
        }

        if (uri == null) {
            Maas360Logger.i(LOG_TAG, "Uri is null.");
            return false;
        }

        // As in composeInSecureMail, a missing Docs app starts an install prompt and still returns
        // false.
        if (!isMaaS360DocsInstalled()) {
            Maas360Logger.i(LOG_TAG, "Maas360Docs is not installed. Will Prompt");
            final Intent installFirstPartyAppIntent = new Intent(
                    "com.zalrenex.maas360.INSTALL_FIRST_PARTY_APP");
            installFirstPartyAppIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            installFirstPartyAppIntent.putExtra("INSTALL_ACTIVITY_APP_IDENTIFIER",
                    1);
            context.startActivity(installFirstPartyAppIntent);
            return false;
        }

        final Intent intent;
        try {
            intent = new Intent("com.zalrenex.maas360.docstore_SAVE_TO_DOCSTORE");
            // Lets DocStore read the uri that is passed as the intent data.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Each save opens in its own new task, and the next flag keeps it out of recents.
            intent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // getLastPathSegment gives null for a uri with no path segments. That case is handled
            // by the else branch below.
            final String fileName = uri.getLastPathSegment();
            if (fileName != null) {
                // A name with no extension is not saved. For example, "report" returns false,
                // while "report.pdf" goes on with the extension "pdf".
                if (TextUtils.isEmpty(FilenameUtils.getExtension(fileName))) {
                    Maas360Logger.i(LOG_TAG, "File does not have extension, ignore save.");
                    return false;
                }
                final String fileExt = FilenameUtils.getExtension(fileName);
                final MimeTypeMap map = MimeTypeMap.getSingleton();
                // Unlike viewDocument and editDocument, an extension with no known mime type does
                // not stop the save. MimeTypeMap then returns null, and the intent is sent with a
                // null type.
                final String mimeType = map.getMimeTypeFromExtension(fileExt);
                intent.setDataAndType(uri, mimeType);
                context.startActivity(intent);
            } else {
                Maas360Logger.w(LOG_TAG, "File name is null");
                return false;
            }
        } catch (ActivityNotFoundException e) {
            Maas360Logger.e(LOG_TAG, e, "Activity not found");
            return false;
        }

        return true;
    }

    /**
     * Asks the SDK to check the MaaS360 single sign-on state. <br>
     * Logs a warning if the SDK is not activated.
     */
    public static void checkForSSO() {
        try {
            // A not-activated state is caught and logged as a warning, so callers need no try
            // block.
            MaaS360SDKContextWrapper.getSharedInstance(false).checkForSSO();
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.w(LOG_TAG, "Check SSO : ", e.getMessage());
        }
    }

    /**
     * Checks the single sign-on state if the SDK is activated; otherwise prompts for PIN
     * when authentication failed because MaaS360 was not operational.
     */
    public static void checkForSSOAndPinState() {
        try {
            // An activated SDK goes straight to the SSO check. The PIN prompt is only considered
            // when the SDK is not activated.
            if (isSDKActivated()) {
                checkForSSO();
            } else if (MaaS360SDKContextWrapper.getSharedInstance(true)
                    .isAuthFailedMaaSNotOperational()) {
                Maas360Logger.i(LOG_TAG,
                        "Prompting for PIN as auth failed due to Maas not operational");
                // Reached only when the SDK is not activated and authentication failed because
                // MaaS360 was not operational.
                MaaS360SDKContextWrapper.getSharedInstance(true).promptForPIN(false);
            } else {
                // Not activated and no such authentication failure, so nothing else is done.
                Maas360Logger.i(LOG_TAG, "Ignoring checkForSSOAndPinState as SDK is not activated");
            }
        } catch (MaaS360SDKNotActivatedException e) {
            Maas360Logger.w(LOG_TAG, "Check SSO and Pin status : ", e.getMessage());
        }
    }

    /**
     * 
     * The methods provides a byte[] which is configuration of the app as setup at MaaS360Admin.. <br>
     * 
     * return byte[] which has app config.<br>
     * MAY return null
     * @throws MaaS360SDKNotActivatedException
     */
    public static byte[] getAppConfiguration() throws MaaS360SDKNotActivatedException {
        MaaS360AppConfig appConfig = MaaS360SDKContextWrapper.getSharedInstance(false).getAppConfig();
        // No app config yields null. Callers must handle null both here and from getConfig.
        if (appConfig == null) {
            return null;
        } else {
            return appConfig.getConfig();
        }
    }

    /**
     * Sets the blocking notification configuration. <br>
     * 
     * @param notification IMaaS360SDKNotificationConfig
     * @throws MaaS360SDKNotActivatedException
     */
    public static void setBlockingNotification(IMaaS360SDKNotificationConfig notification)
            throws MaaS360SDKNotActivatedException {
        MaaS360SDKContextWrapper.getSharedInstance(true).setBlockingNotification(notification);
    }

    /**
     * The method checks whether maas360docs app is installed
     * 
     * @throws MaaS360SDKNotActivatedException SDK is not activated.
     */
    public static boolean isMaaS360DocsInstalled() throws MaaS360SDKNotActivatedException {
        MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper.getSharedInstance(false);
        if (!MaaS360AppUtils.isMaaS360DocsAppInstalled(contextWrapper.getApplicationContext(),
                contextWrapper.getInstalledMaaSApp())) {
            return false;
        }
        return true;
    }

    /**
     * The method checks whether maas360mail app is installed
     * 
     * @return true or false depending upon if the app is installed or not
     * @throws MaaS360SDKNotActivatedException SDK is not activated.
     */
    public static boolean isMaaS360MailInstalled() throws MaaS360SDKNotActivatedException {
        MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper.getSharedInstance(false);
        if (!MaaS360AppUtils.isMaaS360PIMAppInstalled(contextWrapper.getApplicationContext(),
                contextWrapper.getInstalledMaaSApp())) {
            return false;
        }
        return true;
    }

    /**
     * The method checks whether the container is locked.
     * 
     * @return true if the container is locked
     * @throws MaaS360SDKNotActivatedException SDK is not activated.
     */
    public static boolean hasSSOTimerExpired() throws MaaS360SDKNotActivatedException {
        MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper.getSharedInstance(false);
        // The result is the container lock state reported by the context wrapper.
        return contextWrapper.isContainerLocked();
    }

    /**
     * The method provides the current version of MaaS360 SDK
     * 
     * @return current version of MaaS360SDK
     * @throws MaaS360SDKNotActivatedException SDK is not activated.
     */
    public static int getMaaSSDKVersion() throws MaaS360SDKNotActivatedException {
        MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper.getSharedInstance(false);
        return contextWrapper.getMaaSSDKVersion();
    }

    /**
     * Returns MaaS360IPCEncryptionInfo containing encryption key(s) to be used for resource encrypt and decryption.
     * @param maaS360ResourceInfo MaaS360ResourceInfo for which file Encryption key is needed (currently unused)
     * @return MaaS360IPCEncryptionInfo containing encryption key to be used to encrypt resource
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360IPCEncryptionInfo generateKeyForResource(MaaS360ResourceInfo maaS360ResourceInfo)
            throws MaaS360SDKNotActivatedException {
        final MaaS360SDKContextWrapper contextWrapper = MaaS360SDKContextWrapper
                .getSharedInstance(true);
        return contextWrapper.getMaaS360IPCEncryptionInfo();
    }

    /**
     * Method returns the Certificate pinning related information for third party server.
     * @return the {@link MaaS360CertPinningInfo}
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360CertPinningInfo getCertPinningInfo() throws MaaS360SDKNotActivatedException {
        return MaaS360SDKContextWrapper.getSharedInstance(false).getThirdPartyCertPinningInfo();
    }
}
