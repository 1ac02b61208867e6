package com.lorredex.push;

import android.content.Context;
import android.provider.Settings;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * Password based encryption of stored values, salted with the device's
 * Android ID.
 */
public class Encryptor {
	// Used for logging
	private static final String TAG = Encryptor.class.getName();

	private Encryptor() {
	}

	/**
	 * Encrypts a string, returns the encoded output which should be
	 * safely storable.
	 *
	 * @param context
	 *            The Android context
	 * @param string
	 *            String to encrypt
	 * @return String
	 *            The encrypted string, or the input if encryption failed
	 */
	public static String encrypt(Context context, String string) {
		try {
			// Use Password Based Encryption. The key is based on the
			// identity of the device.
			final String ALGO = decodeHex("504245576974684d4435416e64444553");
			final String PASSWORD = decodeHex("424548524144");
			// Generate the salt value using the Secure ID
			byte[] salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8");
			// null and "" produce the same ciphertext, and both decrypt to "".
			byte[] input = (string != null) ? string.getBytes("UTF-8") : new byte[0];
			// Algorithm, password, salt and rounds must match decrypt exactly, or values already
			// stored stop decrypting.
			final int KEY_ROUNDS = 20;
			final PBEKeySpec keySpec = new PBEKeySpec(PASSWORD.toCharArray());
			final SecretKey secretKey = SecretKeyFactory.getInstance(ALGO)
					.generateSecret(keySpec);
			final Cipher cipher = Cipher.getInstance(ALGO);
			final PBEParameterSpec paramSpec = new PBEParameterSpec(salt,
					KEY_ROUNDS);
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, paramSpec);
			byte[] encrypted = cipher.doFinal(input);
			// NO_WRAP keeps the output on one line; decrypt's DEFAULT flag also accepts unwrapped
			// input.
			return new String(android.util.Base64.encode(encrypted,
					android.util.Base64.NO_WRAP), "UTF-8");
		} catch (Exception ex) {
			AdpLogger.e(TAG,
					"Warning, could not encrypt the value.  It may be stored in plaintext.  "
							+ ex.getMessage(), ex);
			// Returning the input means callers cannot tell from the result whether encryption
			// happened.
			return string;
		}
	}

	/**
	 * null gives null. On any failure the input comes back unchanged, so a value stored as
	 * plaintext reads back as itself.
	 */
	public static String decrypt(Context context, String encString) {
		if (encString != null) {
			try {
				// Use Password Based Encryption. The key is based on the
				// identity of the device.
				final String ALGO = decodeHex("504245576974684d4435416e64444553");
				final String PASSWORD = decodeHex("424548524144");
				// Generate the salt value using the Secure ID
				byte[] salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8");
				byte[] encrypted = (encString != null) ? android.util.Base64.decode(encString, android.util.Base64.DEFAULT): new byte[0];
				final int KEY_ROUNDS = 20;
				final PBEKeySpec keySpec = new PBEKeySpec(PASSWORD.toCharArray());
				final SecretKey key = SecretKeyFactory.getInstance(ALGO).generateSecret(keySpec);
				final Cipher cipher = Cipher.getInstance(ALGO);
				final PBEParameterSpec paramSpec = new PBEParameterSpec(salt,KEY_ROUNDS);
				cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
				byte[] decrypted = cipher.doFinal(encrypted);
				return new String(decrypted, "UTF-8");
			} catch (Exception ex) {
				AdpLogger.e(TAG,"Warning, could not decrypt the value.  It may be stored in plaintext.  "+ ex.getMessage(), ex);
				return encString;
			}
		} else {
			return encString;
		}
	}

	/**
	 * Two hex digits become one char, e.g. "4142" gives "AB". An odd length throws
	 * StringIndexOutOfBoundsException and a non-hex pair throws NumberFormatException.
	 */
	static String decodeHex(String encodedInput) {
		int length = encodedInput.length();
		StringBuilder decoded = new StringBuilder();
		for (int i = 0; i < length; i += 2) {
			String nextByte = encodedInput.substring(i, i + 2);
			decoded.append((char) Integer.parseInt(nextByte, 16));
		}

		return decoded.toString();
	}
}
