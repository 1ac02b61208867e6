/*
 * Keeps a queue of event payloads as one JSON array, passed through Encryptor and stored in the
 * client's shared preferences, plus one influence object with its own expiry. markAllDirty hands
 * out the entries that are not currently dirty and marks every entry dirty for a minute.
 * removeDirtyData drops the entries still dirty, and resetDirtyFlags clears the marks. An entry
 * whose mark expires before it is removed is handed out again. Static fields add a has-data cache,
 * in-memory pending ids and a ready flag.
 */
package com.lorredex.push;

import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class EventStorage {

	private static boolean ready = false;
	private static boolean hasDataCache = false;
	private static Set<String> pendingIds = new HashSet<String>();

	static boolean hasData() {
		// Reads the stored flag with the last cached value as the default, then caches what it
		// read.
		return hasDataCache = AdpPushClient.get().getSharedPreferences().getBoolean("CHK_HAS_DATA", hasDataCache);
	}

	private static void setHasData(boolean hasData){
		hasDataCache = hasData;
		AdpPushClient.get().getSharedPreferences().edit().putBoolean("CHK_HAS_DATA", hasDataCache).apply();
	}

	static boolean store(JSONObject json){
		if(json==null)
			return false;
		AdpLogger.d(AdpLogger.TAG,"---- Store data to storage. json  " + json);
		try {
			// A stored string that fails to parse reads as null, so the array is rebuilt holding
			// only this entry.
			JSONArray jArray = readAll();
			if(jArray==null)
				jArray = new JSONArray();

			// Modifies the caller's object. A new entry starts clean, so the next markAllDirty
			// returns it.
			json.put("dirty", false);
			jArray.put(json);

			AdpPushClient.get().getSharedPreferences().edit()
					.putString("CHK_EVENT_PAYLOADS", Encryptor.encrypt(AdpPushClient.getContext(),jArray.toString())).apply();
			setHasData(true);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static JSONArray readAll(){
		String json = AdpPushClient.get().getSharedPreferences().getString("CHK_EVENT_PAYLOADS",null);
		if(json==null)
			return null;
		json = Encryptor.decrypt(AdpPushClient.getContext(),json);
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	static void resetDirtyFlags(){
		JSONArray jArray = readAll();
		if(jArray==null)
			return;
		// Clears each dirty flag but leaves dirtyExpire in place. An entry that fails is logged
		// and skipped.
		for(int i = 0; i < jArray.length() ; i++){
			try {
				JSONObject data = jArray.getJSONObject(i);
				data.put("dirty",false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		AdpPushClient.get().getSharedPreferences().edit()
				.putString("CHK_EVENT_PAYLOADS", Encryptor.encrypt(AdpPushClient.getContext(),jArray.toString())).apply();
	}

	/**
	 * Marks all stored data dirty and returns copies of the entries that were not dirty before.
	 * **/
	static JSONArray markAllDirty(){
		JSONArray jArray = readAll();
		JSONArray dirtyData = new JSONArray();
		if(jArray==null)
			return null;
		for(int i = 0; i < jArray.length() ; i++) {
			try {
				JSONObject data = jArray.getJSONObject(i);
				// Without a reset in between, a second call within the minute returns none of
				// these entries. The clone drops dirty but keeps any dirtyExpire left from an
				// earlier mark.
				if(!isDirty(data)){
					JSONObject clone = new JSONObject(data.toString());
					clone.remove("dirty");
					dirtyData.put(clone);
				}
				data.put("dirty",true);
				// A mark lasts a minute. An entry marked at time t counts as unsent again a minute
				// later, and is handed out again.
				data.put("dirtyExpire",System.currentTimeMillis() + DateUtils.MINUTE_IN_MILLIS);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		AdpPushClient.get().getSharedPreferences().edit()
				.putString("CHK_EVENT_PAYLOADS", Encryptor.encrypt(AdpPushClient.getContext(), jArray.toString())).apply();
		AdpLogger.d(AdpPushClient.TAG, "========= dirtyData = " +dirtyData + "\n allData = " + jArray);

		return dirtyData;
	}

	private static boolean isDirty(JSONObject data) throws JSONException {
		// Throws when dirty is missing, and callers then skip that entry. A true flag stops
		// counting once dirtyExpire has passed: with dirtyExpire 5000 the entry is dirty at time
		// 4999 and clean at 5001.
		boolean dirty = data.getBoolean("dirty");

		if(data.has("dirtyExpire")){
			long dirtyExpire = data.getLong("dirtyExpire");
			Date date = new Date(dirtyExpire);
			if(date.before(new Date())){
				dirty = false;
			}
		}
		return dirty;
	}

	static void removeDirtyData(){
		// Keeps the entries that are not dirty now, including those whose mark has expired. When
		// none are left, the key and the has-data flag are cleared.
		JSONArray jArray = notSentData();
		if(jArray==null || jArray.length()==0){
			setHasData(false);
			AdpPushClient.get().getSharedPreferences().edit()
					.remove("CHK_EVENT_PAYLOADS").apply();
		}
		else{
			AdpPushClient.get().getSharedPreferences().edit()
					.putString("CHK_EVENT_PAYLOADS", Encryptor.encrypt(AdpPushClient.getContext(), jArray.toString())).apply();
		}
		AdpLogger.d(AdpLogger.TAG, "---- Clear dirty event data from storage.");
	}

	/**
	 * return stored data that is not currently marked dirty
	 * **/
	private static JSONArray notSentData(){
		JSONArray jArray = readAll();
		JSONArray newArray = new JSONArray();
		if(jArray==null)
			return null;
		for(int i = 0; i < jArray.length() ; i++) {
			try {
				JSONObject data = jArray.getJSONObject(i);
				if(!isDirty(data)){
					newArray.put(data);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return newArray;
	}

	/**
	 * Pending ids live only in this process and are lost when it restarts. removePending reports
	 * whether the id was present.
	 */
	static void addPending(String id){
		pendingIds.add(id);
	}

	static boolean removePending(String id){
		if(pendingIds.contains(id)){
			pendingIds.remove(id);
			return true;
		}
		return false;
	}

	static void storeInfluence(JSONObject json){
		// 43200000 ms is twelve hours from now. The expire key is written into the caller's
		// object.
		long expireTime = System.currentTimeMillis() + 43200000L;
		try {
			json.put("expire",expireTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String enc = Encryptor.encrypt(AdpPushClient.getContext(),json.toString());
		AdpPushClient.get().getSharedPreferences().edit().putString("CHK_INFLUENCE",enc).apply();
	}

	static JSONObject getInfluence(){
		String enc = AdpPushClient.get().getSharedPreferences().getString("CHK_INFLUENCE",null);
		if(enc==null)
			return null;
		String json = Encryptor.decrypt(AdpPushClient.getContext(),enc);
		try {
			JSONObject lastNotifOpenedData = new JSONObject(json);
			// An expired influence is deleted and reported as null. A live one is returned without
			// its expire key, and one with no expire key never expires.
			if(lastNotifOpenedData.has("expire")){
				long expireTime = lastNotifOpenedData.getLong("expire");
				Date expireDate = new Date(expireTime);
				if(expireDate.before(new Date())){
					AdpPushClient.get().getSharedPreferences().edit().remove("CHK_INFLUENCE").apply();
					return null;
				}
				else {
					lastNotifOpenedData.remove("expire");
				}
			}
			return lastNotifOpenedData;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * True when the stored influence is the one a notification click stored in this process.
	 */
	static boolean isDirectInfluence(){
		JSONObject influence = getInfluence();
		// Zero means no click in this process, so the result is false. optLong returns 0 for a
		// missing clickTs, which then cannot match.
		return influence != null && ChabokFirebaseMessaging.influenceClickTs != 0
				&& influence.optLong("clickTs") == ChabokFirebaseMessaging.influenceClickTs;
	}

	static void markReady(){
		ready = true;
	}

	static boolean isReady(){
		return ready;
	}

}
