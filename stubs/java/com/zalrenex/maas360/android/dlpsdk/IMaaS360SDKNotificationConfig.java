// Stand-in for the maker's DLP SDK library (cannot be had): the app's configuration of the
// notification shown when a DLP restriction blocks an action. The SDK only hands it to MaaS360DLPSDK.
package com.zalrenex.maas360.android.dlpsdk;

/**
 * Configuration of the notification shown when a restriction blocks an action. The SDK passes it
 * on to {@link MaaS360DLPSDK} unchanged.
 */
public interface IMaaS360SDKNotificationConfig {
}
