// Stand-in for the maker's ipc library (cannot be had): the key and IV (Base64) the app uses to encrypt its resources.
package com.zalrenex.maas360.android.ipc.model.v1;

import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

public class MaaS360IPCEncryptionInfo implements IMaaS360Parcelable {
	private String encodedEncKey;
	private String encodedIv;

	public MaaS360IPCEncryptionInfo() {
	}

	public MaaS360IPCEncryptionInfo(String encodedEncKey, String encodedIv) {
		this.encodedEncKey = encodedEncKey;
		this.encodedIv = encodedIv;
	}

	public String getEncodedEncKey() {
		return encodedEncKey;
	}

	public String getEncodedIv() {
		return encodedIv;
	}
}
