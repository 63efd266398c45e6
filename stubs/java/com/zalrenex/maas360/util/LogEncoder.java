// Stand-in for the maker's logging library (cannot be had): the cipher of encrypted log lines.
// AES-GCM with a key made at run time, once per process; the text form is Base64 of IV + cipher text.
package com.zalrenex.maas360.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts and decrypts the message part of log lines.
 */
public class LogEncoder {

	/** True when the agent app reads encrypted logs; the logger then encrypts what it writes. */
	public static volatile boolean sIsAppSupportingEncryption;

	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;
	private static final SecureRandom RANDOM = new SecureRandom();
	private static SecretKey sKey;

	private static synchronized SecretKey key() throws GeneralSecurityException {
		if (sKey == null) {
			KeyGenerator generator = KeyGenerator.getInstance("AES");
			generator.init(256, RANDOM);
			sKey = generator.generateKey();
		}
		return sKey;
	}

	/**
	 * @return Base64 (no line breaks) of a fresh IV followed by the AES-GCM cipher text of text.
	 */
	public static String encrypt(String text) throws GeneralSecurityException {
		byte[] iv = new byte[IV_LENGTH];
		RANDOM.nextBytes(iv);
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		byte[] out = new byte[IV_LENGTH + sealed.length];
		System.arraycopy(iv, 0, out, 0, IV_LENGTH);
		System.arraycopy(sealed, 0, out, IV_LENGTH, sealed.length);
		return Base64.encodeToString(out, Base64.NO_WRAP);
	}

	/**
	 * Reverses {@link #encrypt(String)}; throws when the text was not made by it in this process.
	 */
	public static String decrypt(String encoded) throws GeneralSecurityException {
		byte[] in = Base64.decode(encoded, Base64.NO_WRAP);
		if (in.length < IV_LENGTH + TAG_BITS / 8) {
			throw new GeneralSecurityException("Not an encrypted log message");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, in, 0, IV_LENGTH));
		byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
		return new String(plain, StandardCharsets.UTF_8);
	}
}
