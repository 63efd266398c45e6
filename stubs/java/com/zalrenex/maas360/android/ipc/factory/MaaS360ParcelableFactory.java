// Stand-in for the maker's ipc library (cannot be had): reads a model written by Utils.writeToParcel.
package com.zalrenex.maas360.android.ipc.factory;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;
import com.zalrenex.maas360.android.ipc.util.Utils;

import java.nio.charset.StandardCharsets;

import javax.crypto.BadPaddingException;

public class MaaS360ParcelableFactory {
	private static final String MODEL_PACKAGE = "com.zalrenex.maas360.android.ipc.model.v1.";
	private static final Gson GSON = new Gson();

	/**
	 * @param typeId simple class name of a model in ipc.model.v1
	 * @param data the encrypted JSON
	 * @param key the key it was written with
	 * @param version the agent's IPC library version (one format serves all versions)
	 * @return the model, or null for an unknown type or unreadable JSON
	 * @throws BadPaddingException when the key is wrong or the data are damaged
	 */
	public static IMaaS360Parcelable getMaaS360Parcelable(String typeId, String data, String key, int version)
			throws BadPaddingException {
		Class<? extends IMaaS360Parcelable> type = modelClass(typeId);
		if (type == null || data == null) {
			return null;
		}
		String json = new String(Utils.decryptParcelData(key, data), StandardCharsets.UTF_8);
		try {
			return GSON.fromJson(json, type);
		} catch (JsonParseException e) {
			return null;
		}
	}

	private static Class<? extends IMaaS360Parcelable> modelClass(String typeId) {
		if (typeId == null || !typeId.matches("[A-Za-z0-9_]+")) {
			return null;
		}
		try {
			Class<?> type = Class.forName(MODEL_PACKAGE + typeId);
			return IMaaS360Parcelable.class.isAssignableFrom(type) ? type.asSubclass(IMaaS360Parcelable.class) : null;
		} catch (ClassNotFoundException e) {
			return null;
		}
	}
}
