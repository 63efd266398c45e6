// Stand-in for the agent app's remote-service interface (the maker's ipc library cannot be had):
// the calls the SDK makes. Data travel as String[] {type id, payload encrypted with the shared secret}.
package com.zalrenex.maas360.android.ipc.aidl;

interface MaaS360RemoteService {
    String[] authenticate510(String encDeveloperKey, String encLicenseKey, int sdkVersion);
    int authenticate(String developerKey, String licenseKey, int sdkVersion);
    byte[] keyExchange(in byte[] localPart);

    String[] getMaaS360Context();
    String[] getFirstPartyAppContext();
    String[] getThirdPartyCertPinningInfo();
    String[] getPIMAppConfig();
    String[] getDocsAppConfig();
    String[] getBrowserAppConfig();
    String[] getKioskAppConfig();
    String[] getPolicies();
    String[] getUserGroupInfo();
    String[] getDeviceIdentityAttributes();
    String[] getSelectiveWipeStatus();
    String[] getDeviceSecurityInfo();
    String[] getRemoveMDMControlStatus();
    String[] getAppConfiguration();
    String[] getMaaS360DeviceNetworkState();
    String[] getMaaS360SupportInfoForApp();
    String[] getMaaS360IPCEncrypyionInfo();
    String[] getMaaS360GatewayConnectionInfo(in String[] gatewayGuid);

    boolean hasSSOTimerExpired(in String[] ssoTime);
    void checkForSSO(in String[] ssoTime);
    void promptForPIN();
    void showPINExpiryNotification();
    void requestSelectiveWipe(in String[] ssoTime);

    void connectMaaS360Gateway(in String[] gatewayGuid);
    void disconnectMaaS360Gateway(in String[] gatewayGuid);
    void reconnectMaaS360Gateway(in String[] gatewayGuid);
    void clearSslTrustedList();
    void promptUserForHostName(String host, int errorCode);
    void promptUserForWebsiteCred(in String[] param);
    void showGatewayCredsActivity(boolean isForeground, in String[] gatewayGuid);
}
