package com.calvotro.mp3ke3alquranlengkap;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The audio cache: URI -> CacheItem, holding at most size entries. Adding one more drops the
 * least recently used entry and deletes its downloaded file, which the DeleteListener hears of.
 * Its methods are called from the services' worker threads too, so they lock the map.
 */
public class AudioCacheMap {

	public interface DeleteListener {
		void onDeleted(String fileName, String path, boolean success);
	}

	/** Stands for no map; only compared against. */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	DeleteListener deleteListener;
	StatusListener statusListener;

	private final int maxSize;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(final int size, final DeleteListener deleteListener) {
		this.maxSize = size;
		this.deleteListener = deleteListener;
		// Access order, so the eldest entry is the least recently used one.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(final Map.Entry<String, CacheItem> eldest) {
				if (size() <= maxSize) {
					return false;
				}
				deleteFile(eldest.getKey(), eldest.getValue());
				return true;
			}
		};
	}

	private void deleteFile(final String fileName, final CacheItem item) {
		final String path = item.path;
		if (item.downloaded && path != null && path.length() > 0 && new File(path).exists()) {
			new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
				public final void onResult(boolean result) {
					final DeleteListener listener = deleteListener;
					if (listener != null) {
						listener.onDeleted(fileName, path, result);
					}
				}
			}).execute(path);
		}
	}

	/**
	 * Takes the entries of the other map that this one lacks, and those the other has downloaded
	 * and this one has not.
	 */
	final void mergeFrom(final AudioCacheMap other) {
		final List<Map.Entry<String, CacheItem>> entries;
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries) {
				final CacheItem mine = items.get(entry.getKey());
				if (mine == null || (entry.getValue().downloaded && !mine.downloaded)) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
		}
	}

	final synchronized boolean hasItem(final String fileName) {
		return items.containsKey(fileName);
	}

	/** An unknown URI gives an empty item. */
	final synchronized CacheItem getItem(final String fileName) {
		final CacheItem item = items.get(fileName);
		return (item != null ? item : CacheItem.empty());
	}

	/** The item of the URI, added when there is none. */
	private CacheItem item(final String fileName) {
		CacheItem item = items.get(fileName);
		if (item == null) {
			item = new CacheItem();
			items.put(fileName, item);
		}
		return item;
	}

	final void setStatus(final String fileName, final CacheItem.CacheStatus status) {
		synchronized (this) {
			item(fileName).status = status;
		}
		final StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(fileName, status);
		}
	}

	final synchronized void setDownloaded(final String fileName, final boolean downloaded) {
		item(fileName).downloaded = downloaded;
	}

	final synchronized boolean isDownloaded(final String fileName) {
		final CacheItem item = items.get(fileName);
		return (item != null && item.downloaded);
	}

	final synchronized String getPath(final String fileName) {
		final CacheItem item = items.get(fileName);
		return (item != null ? item.path : "");
	}

	final synchronized void setPath(final String fileName, final String path) {
		item(fileName).path = path;
	}

	final String getFileName(final String fileName) {
		return AudioCacheService.fileNameOf(getPath(fileName));
	}

	final synchronized void setVerse(final String fileName, final int verse) {
		item(fileName).verse = verse;
	}

	final synchronized void setVerseStatus(final String fileName, final int verse, final CacheItem.CacheStatus status) {
		item(fileName).verseStatus.put(verse, status);
	}

	/** The app's folder in external storage, which needs no Context to find. */
	final String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "mp3ke3alquranlengkap").getAbsolutePath();
	}

	/**
	 * A path in the directory named after the URI's last segment, prefixed with the URI's hash so
	 * that equal names from different addresses don't meet.
	 */
	final String createPath(final String fileName) {
		final String segment = Uri.parse(fileName).getLastPathSegment();
		final String name = Integer.toHexString(fileName.hashCode()) + "_" + (segment != null ? segment : "audio");
		return new File(getDirectory(), name).getAbsolutePath();
	}

	/** The entries, least recently used first, each with its "uri". */
	final synchronized JSONArray toJson() throws JSONException {
		final JSONArray json = new JSONArray();
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			json.put(entry.getValue().toJson().put("uri", entry.getKey()));
		}
		return json;
	}

	static AudioCacheMap fromJson(final JSONArray json, final int size) throws JSONException {
		final AudioCacheMap map = new AudioCacheMap(size, null);
		for (int i = 0; i < json.length(); i++) {
			map.items.put(json.getJSONObject(i).getString("uri"), CacheItem.fromJson(json.getJSONObject(i)));
		}
		return map;
	}
}
