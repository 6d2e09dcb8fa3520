/*
 * Lets a download finish into a cache other than the one in use. It takes the map registered for
 * the named file, else reads it from disk, else starts an empty one. It registers that map so
 * later calls share it, updates the one entry and writes the whole map back. It reuses the
 * loader's read and the saver's write and foreground notification.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one: SET_DOWNLOADED marks
 * KEY downloaded at PATH in the cache of AUDIO_CACHE_FILENAME, saves that file, and broadcasts
 * SAVED, CANCELLED or ERROR with the extras it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheUpdater extends IntentService {

	private static final String BROADCAST = "com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super(AudioCacheUpdater.class.getSimpleName());
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		AudioCacheSaver.showForeground(this);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		// Any other action, or a null intent, is dropped without a broadcast.
		if (intent == null || !"com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		final String fileName = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.KEY");
		String result = "SAVED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				try {
					map = AudioCacheLoader.read(this, fileName);
				} catch (FileNotFoundException exc) {
					map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
				}
				AudioCacheService.putCacheMap(fileName, map);
			}
			// Checked only after loading, so a cancelled run still leaves the loaded map
			// registered but neither changes nor saves it.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				map.setPath(key, intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.PATH"));
				map.setDownloaded(key, true);
				// setStatus also tells the map's status listener, if it has one, outside the map's
				// lock.
				map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
				AudioCacheSaver.write(this, fileName, map);
			}
		} catch (IOException | JSONException exc) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, BROADCAST + result));
	}
}
