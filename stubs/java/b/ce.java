// Stand-in for the maker's obfuscated key holder b.ce (cannot be had): the key the SDK and the agent app share
// for the authentication exchange and as the prefix of the shared secret. There is no key to copy, so one is
// made at run time, once per process, from a secure random source (Base64 text, so it is safe in a String).
package b;

import android.util.Base64;

import java.security.SecureRandom;

public final class ce {
	private static byte[] key;

	private ce() {
	}

	public static synchronized byte[] a() {
		if (key == null) {
			byte[] random = new byte[32];
			new SecureRandom().nextBytes(random);
			key = Base64.encode(random, Base64.NO_WRAP);
		}
		return key.clone();
	}
}
