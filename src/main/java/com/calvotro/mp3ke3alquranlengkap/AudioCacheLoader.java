/*
 * Runs on the IntentService worker thread. onHandleIntent reads the named cache file through read,
 * registers the resulting map with AudioCacheService unless the service was destroyed meanwhile,
 * and answers with one local broadcast whose action ends in the outcome. read is static, and
 * AudioCacheUpdater calls it too.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private cache file FILENAME back into a map registered under that name, and
 * broadcasts LOADED, FILE_NOT_FOUND, CANCELLED or ERROR with the extras it was given
 * (MERGE_AND_DELETE among them).
 */
@SuppressWarnings("deprecation")
public class AudioCacheLoader extends IntentService {

	private static final String BROADCAST = "com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super(AudioCacheLoader.class.getSimpleName());
	}

	/**
	 * Reads the whole file, then parses it. Entries go back in their saved order, least recently
	 * used first, so recency survives. A file with more entries than the default cache size loses
	 * its oldest ones on the way in, and their downloaded files are deleted as in any eviction.
	 */
	static AudioCacheMap read(final Context context, final String fileName) throws IOException, JSONException {
		try (InputStream in = context.openFileInput(fileName)) {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				bytes.write(buffer, 0, n);
			}
			return AudioCacheMap.fromJson(new JSONArray(bytes.toString("UTF-8")), AudioCacheService.defaultCacheSize());
		}
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null) {
			return;
		}
		final String fileName = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
		String result = "LOADED";
		try {
			final AudioCacheMap map = read(this, fileName);
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.putCacheMap(fileName, map);
			}
		} catch (FileNotFoundException exc) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException exc) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, BROADCAST + result));
	}
}
