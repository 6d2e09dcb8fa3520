/*
 * Runs on the IntentService worker thread and never changes the map; it only serializes the one
 * AudioCacheService holds for the file name. Every start first puts the service in the foreground
 * with the shared cache notification. AudioCacheUpdater reuses both that notification and write.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Writes the cache map registered under FILENAME to the app's private file of that name, as a
 * JSON array, and broadcasts SAVED, CANCELLED or ERROR with the extras it was given.
 */
@SuppressWarnings("deprecation")
public class AudioCacheSaver extends IntentService {

	static final int NOTIFICATION_ID = 2;
	private static final String BROADCAST = "com.calvotro.mp3ke3alquranlengkap.AudioCacheSaver.broadcast.";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super(AudioCacheSaver.class.getSimpleName());
	}

	/** A service started with startForegroundService has to call startForeground. */
	static void showForeground(final Service service) {
		service.startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(service, "audio_cache")
			.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build());
	}

	/**
	 * Without MODE_APPEND, opening replaces any earlier content, so a finished write leaves just
	 * the latest JSON array, which AudioCacheLoader.read parses back.
	 */
	static void write(final Context context, final String fileName, final AudioCacheMap map) throws IOException, JSONException {
		try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			out.write(map.toJson().toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Called for every start before the intent is queued, so startForeground happens at once
		// even while earlier intents are still being handled.
		showForeground(this);
		return super.onStartCommand(intent, flags, startId);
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
		// Looked up before the cancellation check. A name with no registered map is reported as
		// ERROR, and nothing is written.
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		String result = "SAVED";
		if (cancelled) {
			result = "CANCELLED";
		} else if (map == null) {
			result = "ERROR";
		} else {
			try {
				write(this, fileName, map);
			} catch (IOException | JSONException exc) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(FileDownloader.reply(intent, BROADCAST + result));
	}
}
