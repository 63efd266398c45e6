/*
 * Fetches typed state from a remote service over IPC and applies update events from that service
 * to the shared SDK context. Each fetcher follows one path: call a service method that returns a
 * String array, return null (or an empty object) when the array is null or empty, and otherwise
 * pass elements 0 and 1, the caller's storage key and the SDK version from the shared
 * MaaS360SDKContextWrapper to MaaS360ParcelableFactory to get the typed object. Requests that
 * carry data, such as the SSO time or a gateway guid, are encrypted with Utils.writeToParcel under
 * the same storage key. handleUpdate switches on the Event and hands the payload to private
 * handlers. These store it in the shared context wrapper, and several first compare it with the
 * stored value to drop duplicates. They then push settings into the DLP SDK or the gateway proxy
 * and notify the SDK listener and, when one is set, the first-party listener.
 */
package com.zalrenex.maas360sdk.util;

import android.app.Activity;
import android.os.RemoteException;
import android.text.TextUtils;

import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDK;
import com.zalrenex.maas360.android.dlpsdk.MaaS360DLPSDKUtils;
import com.zalrenex.maas360.android.ipc.aidl.MaaS360RemoteService;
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
import com.zalrenex.maas360.android.ipc.util.DeactivationReason;
import com.zalrenex.maas360.android.ipc.util.EnabledStatus;
import com.zalrenex.maas360.android.ipc.util.SelectiveWipeReasons;
import com.zalrenex.maas360.android.ipc.util.Utils;
import com.zalrenex.maas360.android.securehttpconnection.MaaS360CertPinningHelper;
import com.zalrenex.maas360.android.utilities.MaaS360AppUtils;
import com.zalrenex.maas360.clipboard.utils.MaaS360ClipboardUtils;
import com.zalrenex.maas360.util.Maas360Logger;
import com.zalrenex.maas360sdk.core.MaaS360SDKContextWrapper;
import com.zalrenex.maas360sdk.exception.MaaS360SDKNotActivatedException;
import com.zalrenex.maas360sdk.external.IMaaS360SDKListener;
import com.zalrenex.maas360sdk.external.MaaS360SDK;
import com.zalrenex.maas360sdk.service.EnterpriseGatewayServiceProxy;

import java.util.HashSet;
import java.util.Set;

import javax.crypto.BadPaddingException;

/**
 * Utility methods for fetching MaaS360 data over IPC and for handling the
 * update events received from the MaaS360 service.
 */
public class MaaS360IPCUtils {

    /**
     * Tag passed to every Maas360Logger call in this class, built from the simple class name so
     * all log lines from these helpers share one prefix.
     */
    private static final String LOG_TAG = MaaS360IPCUtils.class.getSimpleName();

    /**
     * Gets the MaaS360 Context by calling the remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360Context} object representing the current context
     * of the app, returns null if no service data present or service returns null
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360Context getMaaS360Context(final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // The response is an array in which elements 0 and 1 feed the parcel factory, and an
        // optional element 2 carries an encrypted clipboard key that only this fetcher reads.
        final String[] encryptedArray = maaS360RemoteService.getMaaS360Context();

        // A null or zero-length response is logged and ends the call before any element is
        // indexed, so the factory is not reached and the clipboard key is left unchanged.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "Some error in MaaS, MaaS360Context response is null.");
            return null;
        }

        // Decoding needs the same storage key the caller holds and the SDK version held by the
        // shared context wrapper, and the cast assumes the service answered with a context parcel;
        // any other parcel type raises ClassCastException here.
        final MaaS360Context maasContext = (MaaS360Context) MaaS360ParcelableFactory
                .getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        // A failed decode returns before element 2 is looked at, so the clipboard key is only
        // refreshed when the context itself decoded.
        if (maasContext == null) {
            return null;
        }

        // The third element is optional; this length check guards the index, and a two-element
        // answer leaves the clipboard key exactly as it was before the call.
        if (encryptedArray.length >= 3) {
            // Starts as an empty string, so an empty third element still reaches the setter below;
            // for example {ctx, meta, ""} logs a warning and sets the clipboard key to "".
            String encodedEncryptionKey = "";
            if (!TextUtils.isEmpty(encryptedArray[2])) {
                // The key is decrypted with the bytes of the same storage key used for the parcel,
                // and new String(byte[]) turns the result into text using the platform default
                // charset.
                byte[] encodedClipboardEncryptionKey = Utils.decryptParcelData(storageKey.getBytes(),
                        encryptedArray[2]);
                encodedEncryptionKey = new String(encodedClipboardEncryptionKey);
            } else {
                Maas360Logger.w(LOG_TAG, "Empty clipboard key");
            }

            // This side effect means each successful context fetch with three or more elements
            // also replaces the key held by MaaS360ClipboardUtils, passing the decrypted text
            // unchanged.
            MaaS360ClipboardUtils.setBase64EncodedEncryptionKey(encodedEncryptionKey);
        }
        // Returned only after the clipboard key step, so callers see the context after the
        // clipboard key has been refreshed.
        return maasContext;
    }

    /**
     * Gets the First Party App Context by calling the remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360FirstPartyAppContext} object representing the current context
     * of the app, returns null if no service data present or service returns null
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360FirstPartyAppContext getFirstPartyAppContext(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Same request and decode path as the context fetcher, but with no optional third element
        // to handle.
        final String[] encryptedArray = maaS360RemoteService.getFirstPartyAppContext();

        // Empty responses give null, which the FIRST_PARTY_APP_CONTEXT_CHANGE handler would also
        // store as is if such a value were passed to it.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "Some error in MaaS, MaaS360FPAppContext response is null.");
            return null;
        }

        final MaaS360FirstPartyAppContext fpaContext = (MaaS360FirstPartyAppContext) MaaS360ParcelableFactory
                .getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        // The factory result is returned without a null check, so a failed decode also surfaces as
        // null.
        return fpaContext;
    }

    /**
     * Gets the third party cert pinning info by calling the remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360CertPinningInfo} object, an empty one if no service data
     * is present or the service returns null
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360CertPinningInfo getThirdPartyCertPinningInfo(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Pinning data for third-party hosts; the same object type is consumed by the
        // THIRD_PARTY_CERT_PINNING_INFO_CHANGE case in handleUpdate.
        final String[] encryptedArray = maaS360RemoteService.getThirdPartyCertPinningInfo();

        // Unlike the other fetchers, an empty response yields a freshly constructed object instead
        // of null, so callers get a non-null value on this path.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "Some error in MaaS, MaaS360CertPinningInfo response is null.");
            return new MaaS360CertPinningInfo();
        }

        // Only the empty-response path is guaranteed non-null; the decoded value is returned
        // without a null check.
        final MaaS360CertPinningInfo certPinningInfo = (MaaS360CertPinningInfo) MaaS360ParcelableFactory
                .getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return certPinningInfo;
    }

    /**
     * Gets the MaaS360PIMAppConfig by first party app by calling remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360PIMAppConfig} object representing the PIM first party app configuration
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360PIMAppConfig getPIMAppConfig(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // PIM configuration for first-party apps; handlePIMAppConfigChange stores the same type
        // when a PIM_APP_CONFIG_UPDATE event arrives.
        final String[] encryptedArray = maaS360RemoteService.getPIMAppConfig();
        // Final without an initializer, so the compiler requires the single assignment below on
        // the path past the empty check.
        final MaaS360PIMAppConfig pimAppConfig;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "Some error in MaaS, MaaS360PIMAppContext response is null.");
            return null;
        }

        // The version passed here comes from the shared context wrapper, so the wrapper must be
        // obtainable at the time of this fetch.
        pimAppConfig = (MaaS360PIMAppConfig) MaaS360ParcelableFactory.getMaaS360Parcelable(
                encryptedArray[0],
                encryptedArray[1],
                storageKey,
                MaaS360SDKContextWrapper.getSharedInstance(true)
                        .getMaaSSDKVersion());

        return pimAppConfig;
    }

    /**
     * Gets the MaaS360DocsAppConfig by first party app by calling remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360DocsAppConfig} object representing the Docs first party app configuration
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360DocsAppConfig getDocsAppConfig(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Docs configuration; the DOCS_APP_CONFIG_UPDATE case stores the same type but notifies no
        // listener.
        final String[] encryptedArray = maaS360RemoteService.getDocsAppConfig();
        final MaaS360DocsAppConfig docsAppConfig;

        // An empty answer gives null to the caller, matching the other configuration fetchers.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "Some error in MaaS, MaaS360DocsAppContext response is null.");
            return null;
        }

        // Decoded with the same storage key and SDK version as every other parcel in this class.
        docsAppConfig = (MaaS360DocsAppConfig) MaaS360ParcelableFactory.getMaaS360Parcelable(
                encryptedArray[0],
                encryptedArray[1],
                storageKey,
                MaaS360SDKContextWrapper.getSharedInstance(true)
                        .getMaaSSDKVersion());

        return docsAppConfig;
    }

    /**
     * Gets the MaaS360BrowserAppConfig by first party app by calling remote service
     *
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360BrowserAppConfig} object representing the Browser first party app configuration
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360BrowserAppConfig getBrowserAppConfig(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Browser configuration; handleBrowserAppConfigChange compares the same type against the
        // stored value before applying it.
        final String[] encryptedArray = maaS360RemoteService.getBrowserAppConfig();
        final MaaS360BrowserAppConfig browserAppConfig;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "Some error in MaaS, MaaS360BrowserAppConfig response is null.");
            return null;
        }

        // The cast assumes the parcel decodes to the browser configuration type and raises
        // ClassCastException otherwise.
        browserAppConfig = (MaaS360BrowserAppConfig) MaaS360ParcelableFactory.getMaaS360Parcelable(
                encryptedArray[0],
                encryptedArray[1],
                storageKey,
                MaaS360SDKContextWrapper.getSharedInstance(true)
                        .getMaaSSDKVersion());

        return browserAppConfig;
    }

    /**
     * Gets the MaaS360KioskAppConfig by kiosk app by calling remote service
     *
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360KioskAppConfig} object representing the Kiosk app configuration
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360KioskAppConfig getKioskAppConfig(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Kiosk configuration, stored by handleKioskAppConfigChange when a KIOSK_APP_CONFIG_UPDATE
        // event arrives.
        final String[] encryptedArray = maaS360RemoteService.getKioskAppConfig();
        final MaaS360KioskAppConfig kioskAppConfig;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "Some error in MaaS, MaaS360KioskAppConfig response is null.");
            return null;
        }

        // The result of the factory is passed straight back to the caller.
        kioskAppConfig = (MaaS360KioskAppConfig) MaaS360ParcelableFactory.getMaaS360Parcelable(
                encryptedArray[0],
                encryptedArray[1],
                storageKey,
                MaaS360SDKContextWrapper.getSharedInstance(true)
                        .getMaaSSDKVersion());

        return kioskAppConfig;
    }

    /**
     * Gets the MaaS360Policy by calling the remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360Policy} object representing the current policy
     * of the app, returns null if no service data present or service returns null
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360Policy getMaaS360Policy(final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // The service method is getPolicies, but one policy object is decoded from the first two
        // elements of its answer.
        final String[] encryptedArray = maaS360RemoteService.getPolicies();
        final MaaS360Policy maasPolicy;

        // A missing policy yields null; handlePolicyUpdate ignores null policies, so passing this
        // result on does not change stored state.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "Some error in MaaS, MaaS360Policy response is null.");
            return null;
        }

        // The decoded policy carries the allow and restrict flags that handlePolicyUpdate pushes
        // into the DLP SDK.
        maasPolicy = (MaaS360Policy) MaaS360ParcelableFactory
                .getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return maasPolicy;

    }

    /**
     * Gets the MaaS360UserInfo by calling the remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360UserInfo} object representing the user info,
     * returns null if no service data present or service returns null
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360UserInfo getUserGroupInfo(final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // The service method is getUserGroupInfo, and its answer decodes to a user info object.
        final String[] encryptedArray = maaS360RemoteService.getUserGroupInfo();
        final MaaS360UserInfo userGroupInfo;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "MaaS360UserInfo response is null.");
            return null;
        }

        // The USER_INFO_CHANGE case in handleUpdate stores this type with no duplicate or null
        // check.
        userGroupInfo = (MaaS360UserInfo) MaaS360ParcelableFactory.getMaaS360Parcelable(
                encryptedArray[0],
                encryptedArray[1],
                storageKey,
                MaaS360SDKContextWrapper.getSharedInstance(true)
                        .getMaaSSDKVersion());

        return userGroupInfo;
    }

    /**
     * Gets the MaaS360DeviceIdentityAttributes by calling the remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360DeviceIdentityAttributes} object representing the device identity
     * attributes, returns null if no service data present or service returns null
     * @throws MaaS360SDKNotActivatedException
     */
    public static MaaS360DeviceIdentityAttributes getDeviceIdentityAttributes(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Device identity attributes, stored unchanged by the DEVICE_IDENTITY_ATTRIBUTE_CHANGE
        // case.
        final String[] encryptedArray = maaS360RemoteService.getDeviceIdentityAttributes();
        final MaaS360DeviceIdentityAttributes attributes;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG,
                            "Some error in MaaS, MaaS360DeviceIdentityAttributes response is null.");
            return null;
        }

        // Decoded the same way as the other fetchers and returned without a null check.
        attributes = (MaaS360DeviceIdentityAttributes) MaaS360ParcelableFactory
                .getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return attributes;
    }

    /**
     * Gets the MaaS360SelectiveWipeStatus by calling the remote service
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360SelectiveWipeStatus} object representing the selective wipe status,
     * returns null if no service data present or service returns null
     */
    public static MaaS360SelectiveWipeStatus getSelectiveWipeStatus(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Selective wipe status; handleSelectiveWipeStatusUpdate may wipe SDK data or deactivate
        // the SDK based on this type.
        final String[] encryptedArray = maaS360RemoteService.getSelectiveWipeStatus();
        final MaaS360SelectiveWipeStatus selectiveWipeStatus;

        // Null or empty responses are logged and return null; a null status is also ignored by the
        // update handler.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG,
                            "Some error in MaaS, MaaS360SelectiveWipeStatus response is null.");
            return null;
        }

        // The cast assumes the parcel decodes to the wipe status type and raises
        // ClassCastException otherwise.
        selectiveWipeStatus = (MaaS360SelectiveWipeStatus) MaaS360ParcelableFactory
                .getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return selectiveWipeStatus;
    }

    /**
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return {@link MaaS360DeviceSecurityInfo} object representing the current device compliance
     * status, returns null if no service data present or service returns null
     */
    public static MaaS360DeviceSecurityInfo getDeviceSecurityInfo(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        // Device security information, which handleDeviceSecurityInfoUpdate uses for log level
        // updates and the rooted-device check.
        final String[] encryptedArray = maaS360RemoteService.getDeviceSecurityInfo();
        final MaaS360DeviceSecurityInfo complianceStatus;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "MaaS360DeviceSecurityInfo response is null.");
            return null;
        }

        // Decoded from elements 0 and 1 like the other fetchers.
        complianceStatus = (MaaS360DeviceSecurityInfo) MaaS360ParcelableFactory
                .getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return complianceStatus;
    }

    /**
     * Returns the SSO Timer Expiry status.
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @return true, if the timer has expired and the container is locked, false otherwise
     * @throws RemoteException
     * @throws BadPaddingException
     */
    public static boolean getContainerLockStatus(final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException {
        // The request carries the current wall-clock time in milliseconds, encrypted with the
        // storage key by Utils.writeToParcel, so the service decides expiry against the caller's
        // clock.
        final MaaS360SSOTime ssoTime = new MaaS360SSOTime(System.currentTimeMillis());
        final String[] encryptedArray = Utils
                .writeToParcel(storageKey, ssoTime);

        // The boolean comes straight from the service; no response parcel is decoded, which is why
        // this method declares no activation exception.
        return maaS360RemoteService
                .hasSSOTimerExpired(encryptedArray);
    }

    /**
     * Checks for SSO through the remote service when the check is forced, comes from the UI
     * or the app is in the foreground, and updates the container lock status.
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @param forceCheck true, to force check for SSO, false is not a mandatory SSO check
     * @param isFromUI true, if user is prompted by a UI action, false otherwise
     * @throws RemoteException RemoteException is logged
     */
    public static void checkForSSO(final MaaS360RemoteService maaS360RemoteService,
            final String storageKey,
            final boolean forceCheck, final boolean isFromUI) throws RemoteException {
        // Declared outside the try so the finally block can reach it; if getSharedInstance throws,
        // it stays null and the finally block skips clearing the flag.
        MaaS360SDKContextWrapper securityContext = null;
        try {
            securityContext = MaaS360SDKContextWrapper.getSharedInstance(false);
            // Any one of the three conditions is enough; for example forceCheck=false,
            // isFromUI=false with the app in the background only logs "Not in foreground" and
            // makes no remote call.
            boolean shouldCheckForSSO = forceCheck
                    || isFromUI
                    || MaaS360AppUtils.isAppInForeground(securityContext.getApplicationContext());

            if (shouldCheckForSSO) {
                // Raised before the remote calls and cleared in the finally block, so the flag is
                // reset after a success, a thrown exception or an early failure anywhere past this
                // line.
                securityContext.setSSOInProgressFlag(true);
                // One timestamp serves both the encrypted request and updateLastSSOCheckTime, so
                // the recorded check time equals the time sent to the service.
                final long currentTime = System.currentTimeMillis();
                final MaaS360SSOTime ssoTime = new MaaS360SSOTime(currentTime);
                final String[] encryptedApplicationData = Utils.writeToParcel(storageKey, ssoTime);
                // The SSO call itself returns nothing; its outcome is read by the separate
                // lock-status query that follows.
                maaS360RemoteService.checkForSSO(encryptedApplicationData);
                Maas360Logger.i(LOG_TAG, "SSO remote call complete.");

                // A second remote round trip, made after checkForSSO, with a fresh timestamp built
                // inside getContainerLockStatus; the lock status stored below therefore reflects
                // the service state after the check.
                boolean isContainerLocked = MaaS360IPCUtils.getContainerLockStatus(maaS360RemoteService, storageKey);
                securityContext.setContainerLockStatus(isContainerLocked, true);

                // Updated only on the checked path, so a skipped check in the background leaves
                // the last check time unchanged.
                securityContext.updateLastSSOCheckTime(currentTime);
            } else {
                Maas360Logger.i(LOG_TAG, "Not in foreground.");
            }

        } catch (MaaS360SDKNotActivatedException e) {
            // An inactive SDK is logged as a warning and ends the method without rethrowing.
            Maas360Logger.w(LOG_TAG, "Check for SSO : SDK not active");
        } catch (Exception e) {
            // Every other exception from the try, including RemoteException and
            // BadPaddingException from the remote calls, is logged by message and swallowed, so
            // callers see no exception from inside this block.
            Maas360Logger.e(LOG_TAG, e.getMessage());
        } finally {
            if (securityContext != null) {
                // Cleared on every exit once the context was obtained, so a failed check cannot
                // leave the in-progress flag set.
                securityContext.setSSOInProgressFlag(false);
            }
        }
    }
    
    /**
     * This would return the status of the Remove MDM Control feature.
     * 
     * @param maaS360RemoteService
     * @param storageKey storage key
     * @return MaaS360RemoveMDMControlStatus Model object, null if the service returns no data
     * @throws RemoteException Connection issue
     * @throws BadPaddingException decryption issue
     * @throws MaaS360SDKNotActivatedException SDK activation issue
     */
    public static MaaS360RemoveMDMControlStatus getRemoveMDMControlStatus(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Same request and decode path as the other fetchers.
        final String[] encryptedArray = maaS360RemoteService.getRemoveMDMControlStatus();
        final MaaS360RemoveMDMControlStatus removeMDMControlStatus;

        // Unlike most fetchers, an empty response returns null without logging.
        if (null == encryptedArray || encryptedArray.length == 0) {
            return null;
        }

        // The REMOVE_MDM_CONTROL case in handleUpdate reads isMDMControlRemoved from this type and
        // treats a null status the same as a removed one.
        removeMDMControlStatus = (MaaS360RemoveMDMControlStatus) MaaS360ParcelableFactory
                .getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return removeMDMControlStatus;

    }

    /**
     * Returns MaaS360AppConfig available to the calling app
     * 
     * @param maaS360RemoteService
     * @param storageKey storage key
     * @return MaaS360AppConfig App Config
     * @throws RemoteException Connection issue
     * @throws BadPaddingException decryption issue
     * @throws MaaS360SDKNotActivatedException SDK activation issue
     */
    public static MaaS360AppConfig getAppConfiguration(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // App configuration for the calling app; handleAppConfigUpdate stores the same type.
        final String[] encryptedArray = maaS360RemoteService.getAppConfiguration();
        final MaaS360AppConfig appConfig;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "MaaS360AppConfig response is null.");
            return null;
        }

        // Decoded with elements 0 and 1, the storage key and the SDK version, then returned
        // without a null check.
        appConfig = (MaaS360AppConfig) MaaS360ParcelableFactory.getMaaS360Parcelable(encryptedArray[0],
                encryptedArray[1], storageKey, MaaS360SDKContextWrapper
                        .getSharedInstance(true).getMaaSSDKVersion());

        return appConfig;
    }

    /**
     * Updates the state stored in the context for the given event and notifies
     * the listeners about the change.
     * 
     * @param parcelableObject
     * @param event the event that was received.
     * @throws MaaS360SDKNotActivatedException
     */
    public static void handleUpdate(IMaaS360Parcelable parcelableObject, Event event)
            throws MaaS360SDKNotActivatedException {
        // Delegates with duplicate detection on, so policy, device security and app config updates
        // equal to the stored values are dropped.
        handleUpdate(parcelableObject, event, false);
    }

    /**
     * Dispatches one event to its handler; passing true for overrideDuplicateDetection makes the
     * policy, device security and app config handlers apply an object even when it equals the
     * stored one, and for policies it also keeps the first-party listener from being called, while
     * other cases ignore the flag.
     */
    public static void handleUpdate(IMaaS360Parcelable parcelableObject, Event event, boolean overrideDuplicateDetection)
            throws MaaS360SDKNotActivatedException {

        // The context and the listener are fetched once, before the switch, and the listener is
        // called directly in several cases below.
        final MaaS360SDKContextWrapper maaSSecurityContext = MaaS360SDKContextWrapper
                .getSharedInstance(true);
        final IMaaS360SDKListener listener = maaSSecurityContext.getListener();

        // event.toString() runs before the switch, so a null event fails here with
        // NullPointerException.
        Maas360Logger.d(LOG_TAG, "Notifying listeners for event  : ", event.toString());

        switch (event) {
            case REMOVE_MDM_CONTROL:
                final MaaS360RemoveMDMControlStatus removeMDMControlStatus =
                        (MaaS360RemoveMDMControlStatus) parcelableObject;
                // A null status is treated like a removed one; in both cases the context is
                // deactivated first and only then is the listener told the reason.
                if (null == removeMDMControlStatus
                        || removeMDMControlStatus.isMDMControlRemoved()) {
                    maaSSecurityContext.onSDKDeactivated(SelectiveWipeReasons.DEACTIVATED_MAAS);
                    listener.onMaaSDeactivated(DeactivationReason.REMOVED_MDM_CONTROL);
                }
                break;

            case DEVICE_SECURITY_INFO_CHANGE:
                // Each case casts the payload to the type that event carries; a payload of another
                // type raises ClassCastException at the cast.
                handleDeviceSecurityInfoUpdate(maaSSecurityContext,
                        (MaaS360DeviceSecurityInfo) parcelableObject, overrideDuplicateDetection);
                break;

            case APP_CONFIG_UPDATE:
                handleAppConfigUpdate(maaSSecurityContext,
                        (MaaS360AppConfig) parcelableObject, overrideDuplicateDetection);
                break;
            case SELECTIVE_WIPE_STATUS_CHANGE:
                // Wipe status updates take no override flag, so equal statuses are applied again
                // each time.
                handleSelectiveWipeStatusUpdate(maaSSecurityContext,
                        (MaaS360SelectiveWipeStatus) parcelableObject);
                break;

            case POLICY_CHANGE:
                // The override flag passes through, so a forced update re-applies all DLP settings
                // even for an unchanged policy.
                handlePolicyUpdate(maaSSecurityContext, (MaaS360Policy) parcelableObject, overrideDuplicateDetection);
                break;

            case CONTEXT_CHANGE:
                // A null context is not filtered here; handleContextStatusChange stores and
                // reports it before its own null check.
                handleContextStatusChange(maaSSecurityContext, (MaaS360Context) parcelableObject);
                break;

            case FIRST_PARTY_APP_CONTEXT_CHANGE:
                handleFirstPartyAppContextChange(maaSSecurityContext,
                        (MaaS360FirstPartyAppContext) parcelableObject);
                break;

            case USER_INFO_CHANGE:
                // Stored and reported with no null or duplicate check, so every event reaches the
                // listener.
                maaSSecurityContext.setUserInfo((MaaS360UserInfo) parcelableObject);
                listener.onUserInfoChange((MaaS360UserInfo) parcelableObject);
                break;

            case DEVICE_IDENTITY_ATTRIBUTE_CHANGE:
                // Same store-then-notify order as user info, with no null or duplicate check.
                maaSSecurityContext
                        .setDeviceIdentityAttributes((MaaS360DeviceIdentityAttributes) parcelableObject);
                listener.onDeviceIdentityAttributesChange((MaaS360DeviceIdentityAttributes) parcelableObject);
                break;

            case PIM_APP_CONFIG_UPDATE:
                handlePIMAppConfigChange(maaSSecurityContext,
                        (MaaS360PIMAppConfig) parcelableObject);
                break;

            case DOCS_APP_CONFIG_UPDATE:
                // Docs configuration is only stored; unlike the PIM, browser and kiosk cases, no
                // listener is called.
                maaSSecurityContext.setDocsAppConfig(((MaaS360DocsAppConfig) parcelableObject));
                break;

            case BROWSER_APP_CONFIG_UPDATE:
                handleBrowserAppConfigChange(maaSSecurityContext,
                        (MaaS360BrowserAppConfig) parcelableObject);
                break;

            case CONTAINER_SSO_LOCK_UPDATE:
                // This event carries no payload of its own; the handler reads the lock state
                // already held by the context wrapper.
                handleContainerSSOLockUpdate(maaSSecurityContext);
                break;

            case SDK_ACTIVATED:
                // Activation only notifies the listener; no state is stored here.
                listener.onActivationSuccess();
                break;
            case SHARED_DEVICE_LOGIN_STATUS_CHANGE:
                // Handled exactly like CONTEXT_CHANGE, so the payload must be a context and may
                // trigger the shared-device sign-out deactivation.
                handleContextStatusChange(maaSSecurityContext, (MaaS360Context) parcelableObject);
                break;
            case DEVICE_NETWORK_STATE_UPDATE:
                handleDeviceNetworkStateChange(maaSSecurityContext,
                        (MaaS360DeviceNetworkState) parcelableObject);
                break;
            case MAAS360_GATEWAY_STATUS_CHANGE:
                // Gateway status is not stored in the context wrapper; it is forwarded to the
                // gateway proxy, and the cast assumes the wrapper holds that concrete proxy type.
                final EnterpriseGatewayServiceProxy enterpriseGatewayServiceProxy =
                        (EnterpriseGatewayServiceProxy) maaSSecurityContext
                                .getEnterpriseGatewayService();
                final MaaS360GatewayConnectionInfo maaS360GatewayConnectionInfo =
                        (MaaS360GatewayConnectionInfo) parcelableObject;
                enterpriseGatewayServiceProxy
                        .updateMaaS360GatewayConnectionInfo(maaS360GatewayConnectionInfo);
                break;
            case MAAS_SUPPORT_INFO_UPDATE:
                handleMaaS360SupportInfoChange(maaSSecurityContext,
                        (MaaS360SupportInfo) parcelableObject);
                break;
            case THIRD_PARTY_CERT_PINNING_INFO_CHANGE:
                handleThirdPartyCertPinningInfoChange(maaSSecurityContext,
                        (MaaS360CertPinningInfo) parcelableObject);
                break;
            case GATEWAY_WEBSITE_AUTH_CANCEL:
                handleGatewayWebsiteAuthCancel(maaSSecurityContext);
                break;
            case KIOSK_APP_CONFIG_UPDATE:
                handleKioskAppConfigChange(maaSSecurityContext,
                        (MaaS360KioskAppConfig) parcelableObject);
                break;
            default:
                // Events not listed above are ignored without logging.
                break;
        }

    }

    private static void handleDeviceNetworkStateChange(
            MaaS360SDKContextWrapper maaSSecurityContext,
            MaaS360DeviceNetworkState newMaaS360DeviceNetworkState) {
        // The old state is read before it is overwritten so the proxy receives both values;
        // reversing these two lines would pass the new state twice.
        final MaaS360DeviceNetworkState oldMaaS360DeviceNetworkState = maaSSecurityContext
                .getDeviceNetworkState();
        maaSSecurityContext.setDeviceNetworkState(newMaaS360DeviceNetworkState);
        final EnterpriseGatewayServiceProxy enterpriseGatewayServiceProxy =
                (EnterpriseGatewayServiceProxy) maaSSecurityContext
                        .getEnterpriseGatewayService();
        // The proxy is notified after the context already holds the new state, so any read of the
        // context during this callback sees the new value.
        enterpriseGatewayServiceProxy.onDeviceNetworkStateUpdated(
                newMaaS360DeviceNetworkState, oldMaaS360DeviceNetworkState);
    }

    /**
     * Handle Browser App Config update
     *
     * @param maaSSecurityContext
     * @param newBrowserAppConfig
     */
    private static void handleBrowserAppConfigChange(final MaaS360SDKContextWrapper maaSSecurityContext,
                                                     MaaS360BrowserAppConfig newBrowserAppConfig) {

        final MaaS360BrowserAppConfig oldBrowserAppConfig = maaSSecurityContext.getBrowserAppConfig();

        // Equal configurations return early with no store and no callbacks; this handler has no
        // override flag, so a repeated config is never re-applied.
        if (newBrowserAppConfig.equals(oldBrowserAppConfig)) {
            return;
        }
        // Stored before the proxy call, while the old value read above is kept for the proxy.
        maaSSecurityContext.setBrowserAppConfig(newBrowserAppConfig);

        final EnterpriseGatewayServiceProxy enterpriseGatewayServiceProxy = (EnterpriseGatewayServiceProxy)
                maaSSecurityContext.getEnterpriseGatewayService();
        // The gateway proxy is told first, then the optional first-party listener.
        enterpriseGatewayServiceProxy.onBrowserAppConfigUpdated(newBrowserAppConfig, oldBrowserAppConfig);

        // The first-party listener is optional; without one the update stops after the proxy.
        if (maaSSecurityContext.getFirstPartySDKListener() != null) {
            maaSSecurityContext.getFirstPartySDKListener().onBrowserAppConfigUpdate(newBrowserAppConfig);
        }
    }

    /**
     * Handle the PIM app config change
     * 
     * @param maaSSecurityContext Context of MaaS360.
     * @param newPimAppConfig Latest version of PIM config.
     */
    private static void handlePIMAppConfigChange(final MaaS360SDKContextWrapper maaSSecurityContext,
            MaaS360PIMAppConfig newPimAppConfig) {
        // No duplicate check: every PIM update is stored and forwarded, even if equal to the
        // current one.
        maaSSecurityContext.setPIMAppConfig(newPimAppConfig);
        if (maaSSecurityContext.getFirstPartySDKListener() != null) {
            maaSSecurityContext.getFirstPartySDKListener().onPIMAppConfigUpdate(newPimAppConfig);
        }
    }

    /**
     * Stores the kiosk configuration and forwards it to the optional first-party listener, with no
     * duplicate check.
     */
    private static void handleKioskAppConfigChange(final MaaS360SDKContextWrapper maaSSecurityContext,
            MaaS360KioskAppConfig newKioskAppConfig) {
        // Stored before the listener call, so the listener can read the new value back from the
        // context.
        maaSSecurityContext.setKioskAppConfig(newKioskAppConfig);
        if (maaSSecurityContext.getFirstPartySDKListener() != null) {
            maaSSecurityContext.getFirstPartySDKListener().onKioskAppConfigUpdate(newKioskAppConfig);
        }
    }

    /**
     * Handle first party app context change
     * 
     * @param maaSSecurityContext Context of MaaS360.
     * @param firstPartyAppContext New instance of {@link MaaS360FirstPartyAppContext}
     */
    private static void handleFirstPartyAppContextChange(
            final MaaS360SDKContextWrapper maaSSecurityContext,
            MaaS360FirstPartyAppContext firstPartyAppContext) {
        // Stored unconditionally, including null, then forwarded to the first-party listener when
        // one is set.
        maaSSecurityContext.setFirstPartyAppContext(firstPartyAppContext);
        if (maaSSecurityContext.getFirstPartySDKListener() != null) {
            maaSSecurityContext.getFirstPartySDKListener().onFirstPartyAppContextUpdate(
                    firstPartyAppContext);
        }
    }

    /**
     * Adds the workplace pinning callback to the pinning helper while pinning is enabled, removes it
     * otherwise.
     */
    public static void updateCertPinningCallback(MaaS360CertPinningInfo certPinningInfo) {
        // The same singleton callback object is added or removed, so repeated updates toggle one
        // registration with the pinning helper.
        if (certPinningInfo.isCertPinningEnabled()) {
            MaaS360CertPinningHelper.getInstance()
                    .addCertPinningHelperCallback(WorkplaceCertPinningCallback.getInstance());
        } else {
            // When pinning is off the callback is removed from the pinning helper.
            MaaS360CertPinningHelper.getInstance()
                    .removeCertPinningHelperCallback(WorkplaceCertPinningCallback.getInstance());
        }
    }

    /**
     * Handle third party cert pinning info change.
     * 
     * @param maaSSecurityContext Context of MaaS360
     * @param certPinningInfo New instance of {@link MaaS360CertPinningInfo}
     */
    private static void handleThirdPartyCertPinningInfoChange(
            final MaaS360SDKContextWrapper maaSSecurityContext,
            MaaS360CertPinningInfo certPinningInfo) {

        // A null update is ignored entirely, leaving the stored info, the callback registration
        // and the host map as they were.
        if (null != certPinningInfo) {
            // The info is stored before the callback is updated and the host map is refreshed.
            maaSSecurityContext.setThirdPartyCertPinningInfo(certPinningInfo);
            // pinning switched on or off adds or removes the callback, as activation does
            updateCertPinningCallback(certPinningInfo);
            // as the cert pinning info is updated, refresh the cert map in memory
            MaaS360CertPinningHelper.getInstance().refreshHostToCertsMap();
        }
    }

    /**
     * Stores the new device security info, applies the rooted device restriction
     * if needed and notifies the listener.
     * 
     * @param maaSSecurityContext
     */
    private static void handleDeviceSecurityInfoUpdate(
            final MaaS360SDKContextWrapper maaSSecurityContext, MaaS360DeviceSecurityInfo newInfo,
            boolean overrideDuplicateDetection) {
        // Null updates are dropped before duplicate detection, so they never replace the stored
        // info or reach the listener.
        if (newInfo == null) {
            Maas360Logger.w(LOG_TAG, "Ignoring null device security info update");
            return;
        }

        final MaaS360DeviceSecurityInfo oldInfo = maaSSecurityContext.getDeviceSecurityInfo();
        // Skipped only when override is off, an old value exists and it is equal; the first
        // update, with nothing stored, always applies.
        if (!overrideDuplicateDetection && oldInfo != null && oldInfo.equals(newInfo)) {
            Maas360Logger.w(LOG_TAG,
                    "Ignoring extraneous device security info update.");
        } else {
            // Stored before the policy lookup so that the stored value is updated even when the
            // SDK turns out not to be active.
            maaSSecurityContext.setDeviceSecurityInfo(newInfo);
            try {
                // getPolicy comes first in the try, so if it throws, both the log-level update and
                // the rooted-device check are skipped, but the listener below is still called.
                MaaS360Policy policyInfo = MaaS360SDK.getPolicy();
                MaaS360LogControllerUtils.handleLogLevelUpdate(newInfo);
                // Wiping needs all four conditions: a policy exists, it restricts rooted devices,
                // the new info reports a rooted device, and auto-enforcement of that restriction
                // is on.
                if (policyInfo != null
                        && policyInfo.shouldRestrictRootedDevice()
                        && newInfo.isDeviceRooted()
                        && maaSSecurityContext.getAutoEnforceInfo()
                                .shouldAutoEnforceRootedDeviceRestriction()) {
                    Maas360Logger.i(LOG_TAG, "Device rooted and restriction is on. Applying rooted device restriction.");
                    // This is the same wipe the policy handler triggers, so whichever of a policy
                    // update or a security update arrives last with all conditions true causes the
                    // wipe.
                    MaaS360DLPSDKUtils.wipeAppData(maaSSecurityContext.getApplicationContext());
                }
            } catch (MaaS360SDKNotActivatedException e) {
                // An inactive SDK is logged and the method continues to the listener call.
                Maas360Logger.w(LOG_TAG, "Handle device security update. SDK not activated");
            }
            // Outside the try, so the listener hears every applied update whether or not the
            // policy lookup succeeded.
            maaSSecurityContext.getListener().onDeviceSecurityInfoChange(newInfo);
        }
    }

    /**
     * Stores the app config in the context and notifies the listener, unless it equals
     * the stored one and duplicate detection is not overridden.
     * @param maaSSecurityContext
     * @param appConfig
     * @param overrideDuplicateDetection
     */
    private static void handleAppConfigUpdate(
            final MaaS360SDKContextWrapper maaSSecurityContext,
            final MaaS360AppConfig appConfig,
            final boolean overrideDuplicateDetection) {
        // Only non-null stored configs are compared; with nothing stored, any update, including
        // null, is stored and reported.
        final MaaS360AppConfig oldAppConfig = maaSSecurityContext.getAppConfig();
        // Equality is tested on the stored object, so a null new config is not compared against
        // itself and, per the equals contract, is treated as a change.
        if (!overrideDuplicateDetection && oldAppConfig != null && oldAppConfig.equals(appConfig)) {
            Maas360Logger.w(LOG_TAG, "Ignoring extraneous app config update");
        } else {
            // Stored before notifying, so the listener sees the new config already in the context.
            maaSSecurityContext.setAppConfig(appConfig);
            maaSSecurityContext.getListener().onAppConfigUpdate(appConfig);
        }

    }

    /**
     * Stores the new policy, applies its restrictions to the DLP SDK and notifies the listeners.
     * 
     * @param maaSSecurityContext
     */
    private static void handlePolicyUpdate(
            final MaaS360SDKContextWrapper maaSSecurityContext, MaaS360Policy newPolicy,
            boolean overrideDuplicateDetection) {

        // Null policies are dropped before the duplicate check, so DLP settings and listeners are
        // not touched.
        if (newPolicy == null) {
            Maas360Logger.w(LOG_TAG, "Ignoring null policy update");
            return;
        }

        // Kept so the gateway proxy can compare the new policy against the previous one; it is
        // null for the first policy received.
        final MaaS360Policy oldPolicy = maaSSecurityContext.getPolicy();
        // Duplicates are decided by isDuplicatePolicy rather than equals, so the policy type
        // defines which differences count as a new policy.
        if (!overrideDuplicateDetection && oldPolicy != null
                && oldPolicy.isDuplicatePolicy(newPolicy)) {
            Maas360Logger.w(LOG_TAG,
                    "Ignoring extraneous policy update :  " + newPolicy.getName()
                    + "  Version - " + newPolicy.getVersion());
            // For a duplicate, the first-party listener is still notified, while the stored
            // policy, the DLP settings, the proxy and the main listener are not.
            if (maaSSecurityContext.getFirstPartySDKListener() != null && !overrideDuplicateDetection) {
                maaSSecurityContext.getFirstPartySDKListener().onPolicyUpdate(newPolicy);
            }
            return;
        }
        // Stored first, so code reading the context while the DLP settings below are applied
        // already sees the new policy.
        maaSSecurityContext.setPolicy(newPolicy);
        // Each restrict setter takes the negation of the policy's allow flag; for example
        // copy-paste allowed=true gives setRestrictCopyPaste(false).
        MaaS360DLPSDK.getInstance().setRestrictCopyPaste(!newPolicy.isCopyPasteAllowed());
        MaaS360DLPSDK.getInstance().setRestrictExport(!newPolicy.isSaveAsAllowed());
        MaaS360DLPSDK.getInstance().setRestrictShare(!newPolicy.isShareAllowed());
        // Only EnabledStatus.DISABLED counts as not allowed; any other value allows screenshots,
        // so DISABLED gives setRestrictScreenshot(true) and every other value gives false.
        boolean isScreenShotAllowed = (newPolicy.isScreenshotAllowed() == EnabledStatus.DISABLED) ? false : true;
        MaaS360DLPSDK.getInstance().setRestrictScreenshot(!isScreenShotAllowed);
        MaaS360DLPSDK.getInstance().setRestrictRootedDevice(newPolicy.shouldRestrictRootedDevice());
        MaaS360DLPSDK.getInstance().setShouldSuppressNotificationsOnContainerLock(
                newPolicy.isRestrictNotificationsOnLock());
        MaaS360DLPSDK.getInstance().setRestrictPrint(!newPolicy.isPrintAllowed());
        // The secure viewer, editor, email and browser flags go to the DLP SDK as is, without
        // negation.
        MaaS360DLPSDK.getInstance().onSecureViewerPolicyUpdate(newPolicy.isSecureViewerEnabled());
        MaaS360DLPSDK.getInstance().onSecureEditorPolicyUpdate(newPolicy.isSecureEditorEnabled());
        MaaS360DLPSDK.getInstance().onSecureEmailPolicyUpdate(newPolicy.isSecureEmailEnabled());
        MaaS360DLPSDK.getInstance().onSecureBrowserPolicyUpdate(newPolicy.isSecureBrowserEnabled());
        try {
            // Mirrors the check in the security handler, but reads the device info through the
            // public SDK API while the policy is the new one.
            final MaaS360DeviceSecurityInfo securityInfo = MaaS360SDK.getDeviceSecurityInfo();
            if (securityInfo != null
                    && securityInfo.isDeviceRooted()
                    && maaSSecurityContext.getAutoEnforceInfo()
                            .shouldAutoEnforceRootedDeviceRestriction()
                    && newPolicy.shouldRestrictRootedDevice()) {
                Maas360Logger.i(LOG_TAG,
                        "Device rooted and restriction is on. Applying rooted device restriction.");
                // The wipe runs before the whitelist and import settings are applied, and the
                // method continues after it.
                MaaS360DLPSDKUtils.wipeAppData(maaSSecurityContext.getApplicationContext());
            }
        } catch (MaaS360SDKNotActivatedException e) {
            // An inactive SDK skips only the rooted check; the rest of the policy is still
            // applied.
            Maas360Logger.w(LOG_TAG, "Handle Policy update. SDK not activated");
        }
        // A fresh set is built on each policy update, so apps dropped from the policy lose their
        // place; the set removes duplicate package names.
        final Set<String> whitelistedApps = new HashSet<String>();
        // Only this package name is null-checked before being added; the three companion app names
        // below are added as returned by MaaS360AppUtils.
        final String maasApp = maaSSecurityContext.getInstalledMaaSAppPackageName();
        final String secureBrowserApp = MaaS360AppUtils.getSecureBrowserPackageName(
                maaSSecurityContext.getInstalledMaaSApp());
        final String pimApp = MaaS360AppUtils.getMaaS360PIMPackageName(
                maaSSecurityContext.getInstalledMaaSApp());
        final String docsApp = MaaS360AppUtils.getMaaS360DocsPackageName(
                maaSSecurityContext.getInstalledMaaSApp());

        if (maasApp != null) {
            whitelistedApps.add(maasApp);
        }
        whitelistedApps.add(secureBrowserApp);
        whitelistedApps.add(pimApp);
        whitelistedApps.add(docsApp);
        // The policy's own list is optional; when null, the set holds only the companion apps and
        // the host app.
        if (newPolicy.getWhiteListedApps() != null) {
            whitelistedApps.addAll(newPolicy.getWhiteListedApps());
        }
        // The host app's own package is always in the set passed to the DLP SDK, whatever the
        // policy lists.
        whitelistedApps.add(maaSSecurityContext.getApplicationContext()
                .getApplicationInfo().packageName);
        MaaS360DLPSDK.getInstance().setWhitelistedApps(whitelistedApps);
        // Import restrictions for camera, gallery and SD card are passed as is, without negation.
        MaaS360DLPSDK.getInstance().setRestrictImportFromCamera(newPolicy.isRestrictImportFromCamera());
        MaaS360DLPSDK.getInstance().setRestrictImportFromGallery(newPolicy.isRestrictImportFromGallery());
        MaaS360DLPSDK.getInstance().setRestrictImportFromSDCard(newPolicy.isRestrictImportFromSDCard());
        MaaS360DLPSDK.getInstance().setAllowImportFromApps(newPolicy.isAllowImportFromApps());
        // The list of apps allowed as file import sources is passed through unchanged from the
        // policy.
        MaaS360DLPSDK.getInstance().setFileImportAllowedApps(newPolicy.getFileImportAllowedApps());
        MaaS360DLPSDK.getInstance().setRestrictImport(newPolicy.isRestrictImport());
        MaaS360DLPSDK.getInstance().setWorkplaceApps(newPolicy.getWorkplaceApps());
        final EnterpriseGatewayServiceProxy enterpriseGatewayServiceProxy =
                (EnterpriseGatewayServiceProxy) maaSSecurityContext
                        .getEnterpriseGatewayService();
        // The proxy gets both policies; the old one is null for the first policy received.
        enterpriseGatewayServiceProxy.onPolicyUpdate(newPolicy, oldPolicy);
        // The main listener is told after every DLP and gateway setting has been applied.
        maaSSecurityContext.getListener().onPolicyChange(newPolicy);

        // The first-party listener is skipped on forced updates, so a forced re-apply reaches only
        // the main listener.
        if (maaSSecurityContext.getFirstPartySDKListener() != null && !overrideDuplicateDetection) {
            maaSSecurityContext.getFirstPartySDKListener().onPolicyUpdate(newPolicy);
        }
    }

    private static void handleContextStatusChange(final MaaS360SDKContextWrapper maaSSecurityContext,
            MaaS360Context maasContext) {
        // The context is stored and reported before the null check, so a null context replaces the
        // stored one and the listener receives null.
        maaSSecurityContext.setContext(maasContext);
        maaSSecurityContext.getListener().onContextChange(maasContext);

        if (null == maasContext) {
            Maas360Logger.w(LOG_TAG, "Received null update for shared device status update.");
            return;
        }

        // A shared device with no signed-in user deactivates the SDK with the sign-out reason, and
        // the listener is then told the same reason.
        if (maasContext.isSharedDevice() && !maasContext.isUserSignedIn()) {
            Maas360Logger.i(LOG_TAG, "Shared device. User not signed in. Selective wipe data.");
            maaSSecurityContext.onSDKDeactivated(SelectiveWipeReasons.SHARED_DEVICE_SIGNED_OUT);
            maaSSecurityContext.getListener().onMaaSDeactivated(
                    DeactivationReason.SHARED_DEVICE_SIGNED_OUT);
        }
    }

    /**
     * Stores the selective wipe status, notifies the listener and wipes or
     * deactivates the SDK as the status requires.
     * 
     * @param maaSSecurityContext
     */
    private static void handleSelectiveWipeStatusUpdate(
            final MaaS360SDKContextWrapper maaSSecurityContext,
            MaaS360SelectiveWipeStatus selectiveWipeStatus) {
        // A null status is ignored, leaving the stored status unchanged and no listener call.
        if (selectiveWipeStatus == null) {
            Maas360Logger.w(LOG_TAG, "Received null for selective wipe status update");
            return;
        }
        // Stored and reported before any wipe or deactivation, so the listener hears the status
        // first.
        maaSSecurityContext.setSelectiveWipeStatus(selectiveWipeStatus);
        maaSSecurityContext.getListener().onSelectiveWipeStatusChange(selectiveWipeStatus);

        // The wipe and block checks are independent: a status with both set wipes the data, then
        // deactivates the SDK, with the same reason passed to both calls.
        if (selectiveWipeStatus.isSelectiveWipeEnforced()) {
            maaSSecurityContext.wipeSDKData(selectiveWipeStatus.getSelectiveWipeReason());
        }

        if (selectiveWipeStatus.isBlockContainerOnWipe()) {
            maaSSecurityContext.onSDKDeactivated(selectiveWipeStatus.getSelectiveWipeReason());
            // The listener always gets CONTAINER_BLOCKED here, whatever wipe reason the status
            // carries.
            maaSSecurityContext.getListener().onMaaSDeactivated(
                    DeactivationReason.CONTAINER_BLOCKED);
        }
    }

    /**
     * The event has no payload; the cancel is forwarded to the gateway proxy.
     */
    private static void handleGatewayWebsiteAuthCancel(final MaaS360SDKContextWrapper maaSSecurityContext) {

        final EnterpriseGatewayServiceProxy enterpriseGatewayServiceProxy =
                (EnterpriseGatewayServiceProxy) maaSSecurityContext
                        .getEnterpriseGatewayService();

        // The cast above assumes the context holds the concrete gateway proxy type.
        enterpriseGatewayServiceProxy.notifyGatewayWebSiteAuthCancel();
    }

    private static void handleContainerSSOLockUpdate(
            final MaaS360SDKContextWrapper maaSSecurityContext) {
        // The lock state comes from the context wrapper, not from the event, so it must have been
        // set earlier, for example by checkForSSO.
        final boolean isContainerLocked = maaSSecurityContext.isContainerLocked();
        final boolean isAppInForeground = MaaS360AppUtils.isAppInForeground(
                maaSSecurityContext.getApplicationContext());
        // Multi-window mode and visibility matter only when the app is not in the foreground,
        // which is the case of the second branch below.
        final boolean isInMultiWindowMode = MaaS360SSOActivityUtils.isInMultiWindowMode();
        final boolean isAppVisible = MaaS360AppUtils.isAppVisible();
        Maas360Logger.d(LOG_TAG, "isContainerLocked - " + isContainerLocked,
                " isAppInForeground - " + isAppInForeground, " isInMultiWindowMode - "
                        + isInMultiWindowMode, " isAppVisible - " + isAppVisible);
        // Both branches require container locked and auto-enforce SSO on; without
        // auto-enforcement, only the listener is told.
        boolean shouldAutoEnforceSSO = maaSSecurityContext.getAutoEnforceInfo()
                .shouldAutoEnforceSSO();
        // Foreground takes priority: with the container locked, auto-enforcement on and the app in
        // the foreground, a full SSO check is started instead of masking.
        if (isContainerLocked && shouldAutoEnforceSSO && isAppInForeground) {
            MaaS360SDK.checkForSSO();
        } else if (isContainerLocked && shouldAutoEnforceSSO && isInMultiWindowMode && isAppVisible) {
            Activity currentRunningActivity = maaSSecurityContext.getRunningActivity();
            // Masking needs a current activity; without one, only a warning is logged.
            if (null != currentRunningActivity) {
                MaaS360SSOActivityUtils.startMaskingActivity(currentRunningActivity);
            } else {
                Maas360Logger.w(LOG_TAG, "Unable to retrieve current running activity");
            }
        }

        // Called on every path, with the lock state read at the start of the method.
        maaSSecurityContext.getListener().onContainerLockUpdate(isContainerLocked);
    }

    /**
     * Returns MaaS360DeviceNetworkState
     * 
     * @param maaS360RemoteService
     * @param storageKey storage key
     * @return MaaS360DeviceNetworkState
     * @throws RemoteException Connection issue
     * @throws BadPaddingException decryption issue
     * @throws MaaS360SDKNotActivatedException SDK activation issue
     */
    public static MaaS360DeviceNetworkState getMaaS360DeviceNetworkState(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // The network state fetched here is the same type handleDeviceNetworkStateChange stores
        // and passes on to the gateway proxy.
        final String[] encryptedArray = maaS360RemoteService.getMaaS360DeviceNetworkState();
        final MaaS360DeviceNetworkState deviceNetworkState;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "MaaS360GatewayConfig response is null.");
            return null;
        }

        // Decoded from elements 0 and 1 with the shared storage key and SDK version.
        deviceNetworkState = (MaaS360DeviceNetworkState) MaaS360ParcelableFactory
                .getMaaS360Parcelable(encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return deviceNetworkState;
    }

    /**
     * Returns MaaS360GatewayConnectionInfo
     * 
     * @param maaS360RemoteService
     * @param storageKey storage key
     * @param maaS360SDKContext instance of {@link MaaS360SDKContextWrapper}
     * @param gatewayGuid guid of the gateway connection
     * @return MaaS360GatewayConnectionInfo
     * @throws RemoteException Connection issue
     * @throws BadPaddingException decryption issue
     * @throws MaaS360SDKNotActivatedException SDK activation issue
     */
    public static MaaS360GatewayConnectionInfo getMaaS360GatewayConnectionInfo(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey, MaaS360SDKContextWrapper maaS360SDKContext,
            String gatewayGuid) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        // The requested gateway's guid is wrapped and encrypted with the storage key, so the
        // service must decrypt it with the same key.
        MaaS360GatewayGuid maaS360GatewayGuid = new MaaS360GatewayGuid(gatewayGuid);
        final String[] encryptedData = Utils.writeToParcel(storageKey, maaS360GatewayGuid);

        // The encrypted guid goes out as the call argument, and the answer comes back in the usual
        // two-element form.
        final String[] encryptedArray = maaS360RemoteService
                .getMaaS360GatewayConnectionInfo(encryptedData);
        final MaaS360GatewayConnectionInfo returnedGatewayConnectionInfo;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "MaaS360GatewayConnectionInfo response is null.");
            return null;
        }

        // Decoding reads the SDK version from the shared context wrapper.
        returnedGatewayConnectionInfo =
                (MaaS360GatewayConnectionInfo) MaaS360ParcelableFactory.getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return returnedGatewayConnectionInfo;
    }

    /**
     * Returns MaaS360SupportInfo for an app
     * 
     * @param maaS360RemoteService
     * @param storageKey storage key
     * @return MaaS360SupportInfo
     * @throws RemoteException Connection issue
     * @throws BadPaddingException decryption issue
     */
    public static MaaS360SupportInfo getMaaS360SupportInfoForApp(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {
        // Support information for the calling app, stored by handleMaaS360SupportInfoChange when
        // an update event arrives.
        final String[] encryptedArray = maaS360RemoteService.getMaaS360SupportInfoForApp();
        final MaaS360SupportInfo returnedMaaS360SupportInfo;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "MaaS360SupportInfo response is null.");
            return null;
        }

        // The cast assumes the parcel decodes to the support info type and raises
        // ClassCastException otherwise.
        returnedMaaS360SupportInfo =
                (MaaS360SupportInfo) MaaS360ParcelableFactory.getMaaS360Parcelable(
                        encryptedArray[0],
                        encryptedArray[1],
                        storageKey,
                        MaaS360SDKContextWrapper.getSharedInstance(true)
                                .getMaaSSDKVersion());

        return returnedMaaS360SupportInfo;
    }

    /**
     * Prompt for PIN from MaaS360
     *
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @param isFromUI , true if it has been called from an explicit UI action.
     * @throws RemoteException Exception in calling remote service
     */
    public static void promptForPIN(final MaaS360RemoteService maaS360RemoteService,
            final String storageKey, boolean isFromUI) throws RemoteException {
        // The request is sent without arguments, so nothing is encrypted for it.
        Maas360Logger.i(LOG_TAG, "Prompting for PIN from SDK.");
        // Any RemoteException from this call reaches the caller.
        maaS360RemoteService.promptForPIN();
    }

    /**
     * Show notification for PIN expiry from MaaS360
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * @throws RemoteException Exception in calling remote service
     */
    public static void showPINExpiryNotification(final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException {
        Maas360Logger.i(LOG_TAG, "Showing notification for PIN expiry from SDK.");
        // Sent without arguments; any RemoteException from this call reaches the caller.
        maaS360RemoteService.showPINExpiryNotification();
    }

    private static void handleMaaS360SupportInfoChange(
            final MaaS360SDKContextWrapper maaSSecurityContext,
            MaaS360SupportInfo newMaasSupportInfo) {
        // The stored value is read first so equal updates can be skipped.
        final MaaS360SupportInfo oldMaaS360SupportInfo = maaSSecurityContext.getMaaS360SupportInfo();

        // Stored only when non-null and different from the current value; no listener is notified
        // in either case.
        if ((newMaasSupportInfo != null)
                && (!newMaasSupportInfo.equals(oldMaaS360SupportInfo))) {
            maaSSecurityContext.setMaaS360SupportInfo(newMaasSupportInfo);
        }
    }

    /**
     * Returns the IPC encryption info from service.
     * 
     * @param maaS360RemoteService
     * @param storageKey Storage key
     * 
     * @return {@link MaaS360IPCEncryptionInfo}
     */
    public static MaaS360IPCEncryptionInfo getMaaS360IPCEncryptionInfo(
            final MaaS360RemoteService maaS360RemoteService,
            final String storageKey) throws RemoteException, BadPaddingException,
            MaaS360SDKNotActivatedException {

        // Same request and decode path as the other fetchers, returning the encryption info object
        // for IPC.
        final String[] encryptedArray = maaS360RemoteService.getMaaS360IPCEncrypyionInfo();
        final MaaS360IPCEncryptionInfo ipcEncryptionInfo;

        // Null or empty responses are logged and return null.
        if (null == encryptedArray || encryptedArray.length == 0) {
            Maas360Logger.i(LOG_TAG, "MaaS360IPCEncryptionInfo response is null.");
            return null;
        }

        // Like the other responses, this parcel is decoded with the storage key and SDK version.
        ipcEncryptionInfo = (MaaS360IPCEncryptionInfo) MaaS360ParcelableFactory.getMaaS360Parcelable(
                encryptedArray[0],
                encryptedArray[1],
                storageKey,
                MaaS360SDKContextWrapper.getSharedInstance(true)
                        .getMaaSSDKVersion());

        return ipcEncryptionInfo;
    }
}
