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
			byte[] input = (string != null) ? string.getBytes("UTF-8") : new byte[0];
			final int KEY_ROUNDS = 20;
			final PBEKeySpec keySpec = new PBEKeySpec(PASSWORD.toCharArray());
			final SecretKey secretKey = SecretKeyFactory.getInstance(ALGO)
					.generateSecret(keySpec);
			final Cipher cpToEnc = Cipher.getInstance(ALGO);
			final PBEParameterSpec parmSpec = new PBEParameterSpec(salt,
					KEY_ROUNDS);
			cpToEnc.init(Cipher.ENCRYPT_MODE, secretKey, parmSpec);
			byte[] encPW = cpToEnc.doFinal(input);
			String encString = new String(android.util.Base64.encode(encPW,
					2), "UTF-8");
			return encString;
		} catch (Exception ex) {
			AdpLogger.e(TAG,
					"Warning, could not encrypt the value.  It may be stored in plaintext.  "
							+ ex.getMessage(), ex);
			return string;
		}
	}

	public static String decrypt(Context context, String encString) {
		if (encString != null) {
			try {
				// Use Password Based Encryption. The key is based on the
				// identity of the device.
				final String ALGO = decodeHex("504245576974684d4435416e64444553");
				final String PASSWORD = decodeHex("424548524144");
				// Generate the salt value using the Secure ID
				byte[] salt = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID).getBytes("UTF-8");
				byte[] secPW = (encString != null) ? android.util.Base64.decode(encString, 0): new byte[0];
				final int KEY_ROUNDS = 20;
				final PBEKeySpec keySpec = new PBEKeySpec(PASSWORD.toCharArray());
				final SecretKey key = SecretKeyFactory.getInstance(ALGO).generateSecret(keySpec);
				final Cipher cpToDec = Cipher.getInstance(ALGO);
				final PBEParameterSpec parmSpec = new PBEParameterSpec(salt,KEY_ROUNDS);
				cpToDec.init(Cipher.DECRYPT_MODE, key, parmSpec);
				byte[] decPW = cpToDec.doFinal(secPW);
				String outString = new String(decPW, "UTF-8");

				return outString;
			} catch (Exception ex) {
				AdpLogger.e(TAG,"Warning, could not decrypt the value.  It may be stored in plaintext.  "+ ex.getMessage(), ex);
				return encString;
			}
		} else {
			return encString;
		}
	}

	static String decodeHex(String encodedInput) {
		int keyLength = encodedInput.length();
		StringBuilder plainQueue = new StringBuilder();
		for (int i = 0; i < keyLength; i += 2) {
			String nextByte = encodedInput.substring(i, i + 2);
			plainQueue.append((char) Integer.parseInt(nextByte, 16));
		}

		return plainQueue.toString();
	}
}
