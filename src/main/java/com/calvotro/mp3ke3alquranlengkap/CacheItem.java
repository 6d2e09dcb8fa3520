/*
 * Holds one cache entry's mutable state and converts it to and from the JSON object that
 * AudioCacheMap stores per URI, to which the map adds the key "uri" itself. The fields are public
 * and carry no lock of their own; AudioCacheMap's setters change them while holding the map's
 * lock.
 */
package com.calvotro.mp3ke3alquranlengkap;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * One entry of the audio cache: where its file is stored, whether it is downloaded, its status,
 * and the verse being played with the status of each verse.
 */
public class CacheItem {

	public enum CacheStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public CacheStatus status = CacheStatus.READY;
	public boolean downloaded = false;
	public String path = "";
	public int verse = 0;
	/**
	 * A TreeMap, so toJson writes the verses in ascending order.
	 */
	public final Map<Integer, CacheStatus> verseStatus = new TreeMap<>();

	public static CacheItem empty() {
		return new CacheItem();
	}

	final JSONObject toJson() throws JSONException {
		final JSONObject verses = new JSONObject();
		for (Map.Entry<Integer, CacheStatus> entry : verseStatus.entrySet()) {
			verses.put(String.valueOf(entry.getKey()), entry.getValue().name());
		}
		return new JSONObject()
			.put("status", status.name())
			.put("downloaded", downloaded)
			.put("path", path)
			.put("verse", verse)
			.put("verses", verses);
	}

	/**
	 * Enums are stored by name and verse numbers as string keys, and both are turned back with
	 * valueOf. Every key is required, so a missing one throws JSONException.
	 */
	static CacheItem fromJson(final JSONObject json) throws JSONException {
		final CacheItem item = new CacheItem();
		item.status = CacheStatus.valueOf(json.getString("status"));
		item.downloaded = json.getBoolean("downloaded");
		item.path = json.getString("path");
		item.verse = json.getInt("verse");
		final JSONObject verses = json.getJSONObject("verses");
		for (Iterator<String> keys = verses.keys(); keys.hasNext(); ) {
			final String key = keys.next();
			item.verseStatus.put(Integer.valueOf(key), CacheStatus.valueOf(verses.getString(key)));
		}
		return item;
	}
}
