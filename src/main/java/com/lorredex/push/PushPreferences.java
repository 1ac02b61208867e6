/*
 * Stores client settings in the private shared preferences file named by
 * Installation.SHARED_PREFERENCES_NAME, each under a fixed key. The username, password, user id,
 * re-registration source and app id are strings written by setValueToStorage and read by
 * getEncryptedValueFromStorage. The play-services flag, subscriptionDirty and topics are stored as
 * plain booleans and a string set. Every write uses apply(), so the change is visible in memory at
 * once and reaches disk asynchronously.
 */
package com.lorredex.push;

import model.Installation;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * Static accessors over the installation's private shared preferences file. String values go
 * through Encryptor.encrypt. Key arguments are hex strings passed through
 * Encryptor.decodeHex before use, so a value can be read back only with the same hex key.
 */
final class PushPreferences {

	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(Installation.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	public static void setValueToStorage(Context context, String value,String keyObfuscate) {
		String key = Encryptor.decodeHex(keyObfuscate);
		String enc = Encryptor.encrypt(context, value);
		getSharedPreferences(context).edit().putString(key, enc).apply();
	}

	/**
	 * Removes the same key that setValueToStorage writes for the same hex argument.
	 */
	private static void removeValueFromStorage(Context context, String keyObfuscate) {
		String key = Encryptor.decodeHex(keyObfuscate);
		getSharedPreferences(context).edit().remove(key).apply();
	}

	/**
	 * Returns null when the key is absent; otherwise returns whatever Encryptor.decrypt gives.
	 */
	public static String getEncryptedValueFromStorage(Context context, String keyObfuscate) {
		String key = Encryptor.decodeHex(keyObfuscate);
		String enc = getSharedPreferences(context).getString(key, null);
		if (enc != null)
			return Encryptor.decrypt(context, enc);

		return null;
	}


	/**
	 * Stored as a plain boolean without encryption. The key is still hex-decoded, so both
	 * accessors must pass the same string.
	 */
	public static void setPlayServicesUnavailable(Context context, boolean unavailable) {
		String key = Encryptor.decodeHex("6e6f47434d");
		getSharedPreferences(context).edit().putBoolean(key, unavailable).apply();
	}

	/**
	 * Returns false when the flag was never written.
	 */
	public static boolean isPlayServicesUnavailable(Context context) {
		String key = Encryptor.decodeHex("6e6f47434d");
		return getSharedPreferences(context).getBoolean(key, false);
	}


	public static void setUsername(Context context, String username) {
		// The getter and remover for each value must pass the identical hex key, or they address a
		// different entry.
		setValueToStorage(context, username,"757365726e616d65");
	}

	public static String getUsername(Context context) {
		return getEncryptedValueFromStorage(context,"757365726e616d65");
	}

	public static void setPassword(Context context, String password) {
		setValueToStorage(context, password,"70617373776f7264");
	}

	public static String getPassword(Context context) {
		return getEncryptedValueFromStorage(context,"70617373776f7264");
	}

	public static void setUserId(Context context, String userId) {
		setValueToStorage(context, userId,"757365724964");
	}

	public static String getUserId(Context context) {
		return getEncryptedValueFromStorage(context,"757365724964");
	}

	public static void removeUserId(Context context) {
		removeValueFromStorage(context,"757365724964");
	}

	public static void setReregisteredFrom(Context context, String userId) {
		setValueToStorage(context, userId,"72657265676973746572656446726f6d");
	}

	public static String getReregisteredFrom(Context context) {
		return getEncryptedValueFromStorage(context,"72657265676973746572656446726f6d");
	}

	public static void removeReregisteredFrom(Context context) {
		removeValueFromStorage(context,"72657265676973746572656446726f6d");
	}

	public static void setAppId(Context context, String appId) {
		setValueToStorage(context, appId,"6170706c69636174696f6e4964");
	}

	public static String getAppId(Context context) {
		return getEncryptedValueFromStorage(context,"6170706c69636174696f6e4964");
	}

	public static void removeAppId(Context context) {
		removeValueFromStorage(context,"6170706c69636174696f6e4964");
	}

	public static void setSubscriptionDirty(Context context, boolean dirty){
		getSharedPreferences(context).edit().putBoolean("subscriptionDirty",dirty).apply();
	}

	/**
	 * Defaults to true, so before any flag is written the subscription counts as dirty.
	 */
	public static boolean isSubscriptionDirty(Context context){
		return getSharedPreferences(context).getBoolean("subscriptionDirty",true);
	}

	/**
	 * Stored unencrypted under the plain key topics.
	 */
	public static void setTopics(Context context, Set<String> set) {
		getSharedPreferences(context).edit().putStringSet("topics", set).apply();
	}

	/**
	 * The returned set comes from SharedPreferences and should not be modified in place. Copy it,
	 * change the copy, then save it with setTopics.
	 */
	public static Set<String> getTopics(Context context) {
		return getSharedPreferences(context).getStringSet("topics", new HashSet<String>());
	}

	/**
	 * Same read, but the caller's set is returned when no topics are stored.
	 */
	public static Set<String> getTopics(Context context,HashSet<String> set) {
		return getSharedPreferences(context).getStringSet("topics", set);
	}

	public static void removeTopicsFromStorage(Context context) {
		getSharedPreferences(context).edit().remove("topics").apply();
	}

}
