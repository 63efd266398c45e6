// Stand-in for the maker's ipc library (cannot be had): marks the models that travel between the SDK and
// the agent app (Utils.writeToParcel / MaaS360ParcelableFactory).
package com.zalrenex.maas360.android.ipc.model;

public interface IMaaS360Parcelable {
}
