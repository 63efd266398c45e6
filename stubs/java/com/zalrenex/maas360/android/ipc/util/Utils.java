// Stand-in for the maker's ipc library (cannot be had): the wire format between the SDK and the agent app,
// the agent-event broadcasts and the SDK's retry rules.
// Wire format: writeToParcel(key, model) = {simple class name, Base64(IV + AES-GCM(SHA-256(key), Gson JSON))};
// MaaS360ParcelableFactory reads it back. A wrong key fails the GCM tag check (a BadPaddingException).
package com.zalrenex.maas360.android.ipc.util;

import android.content.Intent;
import android.util.Base64;

import com.google.gson.Gson;
import com.zalrenex.maas360.android.ipc.model.Event;
import com.zalrenex.maas360.android.ipc.model.IMaaS360Parcelable;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Utils {
	/** Prefix of the broadcast action of an agent event; the event's name follows. */
	public static final String EVENT_ACTION_PREFIX = "com.zalrenex.maas360.android.ipc.event.";

	static final Gson GSON = new Gson();
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();

	/** Encodes a model for the remote-service interface: {type id, encrypted JSON}. */
	public static String[] writeToParcel(String key, IMaaS360Parcelable object) {
		String json = GSON.toJson(object);
		return new String[] { object.getClass().getSimpleName(),
				encryptParcelData(key.getBytes(), json.getBytes(StandardCharsets.UTF_8)) };
	}

	/** Encrypts data with AES-GCM under SHA-256(key); returns Base64(IV + ciphertext). */
	public static String encryptParcelData(byte[] key, byte[] data) {
		try {
			byte[] iv = new byte[IV_LENGTH];
			RANDOM.nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, iv));
			byte[] sealed = cipher.doFinal(data);
			byte[] out = Arrays.copyOf(iv, IV_LENGTH + sealed.length);
			System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
			return Base64.encodeToString(out, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("AES-GCM not available", e);
		}
	}

	/**
	 * Reverses encryptParcelData.
	 * @throws BadPaddingException when the key is wrong or the data are damaged
	 */
	public static byte[] decryptParcelData(byte[] key, String data) throws BadPaddingException {
		byte[] in;
		try {
			in = Base64.decode(data, Base64.NO_WRAP);
		} catch (IllegalArgumentException e) {
			throw new BadPaddingException("Data are not Base64");
		}
		if (in.length <= IV_LENGTH) {
			throw new BadPaddingException("Data too short");
		}
		try {
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			cipher.init(Cipher.DECRYPT_MODE, aesKey(key), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
			return cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		} catch (BadPaddingException e) {
			throw e;
		} catch (GeneralSecurityException e) {
			throw new BadPaddingException("Cannot decrypt: " + e.getMessage());
		}
	}

	public static byte[] decryptParcelData(String key, String data) throws BadPaddingException {
		return decryptParcelData(key.getBytes(), data);
	}

	private static SecretKeySpec aesKey(byte[] key) throws GeneralSecurityException {
		return new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(key), "AES");
	}

	/** @return 64 random bits as 16 hex digits (this side's part of the shared secret) */
	public static String getRandom64BitKey() {
		return String.format("%016x", RANDOM.nextLong());
	}

	/** @return the agent event an intent carries, or null when the intent is no agent event */
	public static Event getEvent(Intent intent) {
		String action = intent == null ? null : intent.getAction();
		if (action == null || !action.startsWith(EVENT_ACTION_PREFIX)) {
			return null;
		}
		try {
			return Event.valueOf(action.substring(EVENT_ACTION_PREFIX.length()));
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	/** The intent action with which the agent broadcasts an event. */
	public static String getEventAction(Event event) {
		return EVENT_ACTION_PREFIX + event.name();
	}

	/** Events that may wipe or deactivate the SDK; they are handled even when it is not activated. */
	public static boolean isAWipeEvent(Event event) {
		return event == Event.SELECTIVE_WIPE_STATUS_CHANGE || event == Event.REMOVE_MDM_CONTROL
				|| event == Event.SHARED_DEVICE_LOGIN_STATUS_CHANGE;
	}

	/** Events that make the SDK authenticate with the agent again even when it is activated. */
	public static boolean shouldForceAuthenticateSDK(Event event) {
		return event == Event.FORCE_AUTHENTICATION;
	}

	/** Refusals under a forced authentication that mean "not yet" (the agent is still starting or enrolling). */
	public static boolean shouldRetryForceAuthentication(AuthenticationStatus status) {
		return status == AuthenticationStatus.MAAS_NOT_INITIALIZED || status == AuthenticationStatus.MAAS_NOT_ENROLLED;
	}

	/** Activation failures worth another try: the agent is not ready yet or could not be reached. */
	public static boolean shouldRetrySDKActivation(AuthenticationStatus status) {
		return status == AuthenticationStatus.MAAS_NOT_INITIALIZED || status == AuthenticationStatus.UNABLE_TO_CONNECT_MAAS;
	}
}
