/*
 * Keeps an in-memory map of audio items, keyed by their source URI, and coordinates it with
 * separate services. FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and
 * write named cache files, and AudioCacheUpdater records finished downloads into a cache file that
 * is not the current one. Requests arrive through onStartCommand or through the AudioCacheApi
 * methods of a bound client. Results return as local broadcasts to four inner receivers registered
 * in onCreate, which update the map and re-send AudioCache.broadcast actions. The static cacheMaps
 * registry hands maps between these parts by file name. foregroundCount tracks started downloads
 * so the service leaves the foreground, saving if changed, once the last one is released.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Clients get this instance through the ServiceBinder from onBind and call the AudioCacheApi
 * methods on it. Every item operation acts on whichever map cacheMap points to at the time of the
 * call.
 */
public class AudioCacheService extends Service implements AudioCacheApi {

	/**
	 * Static so that it outlives one service instance and is reachable from the static getCacheMap
	 * and putCacheMap. It stays null until the first putCacheMap call, and until then getCacheMap
	 * returns null for every name.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Size argument used for each new AudioCacheMap this service creates.
	 */
	static int defaultCacheSize() { return 1024; }

	/**
	 * URIs whose download is in flight and counted in foregroundCount. The set is created lazily
	 * and set back to null whenever it empties, so null means none, and isPendingDownload treats
	 * null as empty.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Name of the cache file the current cacheMap belongs to. It is sent to FileDownloader as
	 * AUDIO_CACHE_FILENAME, so a result can later be matched to the cache it was started for.
	 */
	String currentFileName = "";
	/**
	 * File whose save is running. startSaver refuses the same name again, and the saver receiver
	 * acts only on broadcasts naming it.
	 */
	private String savingFileName;
	/**
	 * File whose plain load is running. startLoader refuses the same name again, and the loader's
	 * CANCELLED, FILE_NOT_FOUND and ERROR broadcasts act only when they name it.
	 */
	private String loadingFileName;
	/**
	 * File to load once the running save ends. Each of the three saver outcomes starts it and then
	 * clears it.
	 */
	private String queuedFileName = "";
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	LocalBroadcastManager localBroadcastManager;
	private StatusListener externalStatusListener;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Number of started downloads not yet released. Each release decrements it. When it reaches
	 * zero it is clamped, the map is saved if changed, and the service leaves the foreground.
	 */
	private int foregroundCount;

	/**
	 * Attached to every map this service adopts, so deletions done by the map itself are reported
	 * as DELETED, or as ERROR with a localized message naming the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		public final void onDeleted(final String f, final String p, boolean success) {
			if (success) {
				broadcastDeleted(f, p);
			} else {
				broadcastErrorMessage(f, getString(R.string.unable_to_delete_file, p));
			}
		}
	};

	/**
	 * Runs before onCreate, so localBroadcastManager is still unset here. onCreate attaches
	 * cacheStatusListener to this map.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.defaultCacheSize(), deleteListener);

	/**
	 * Every status change stamps lastUpdateTime, which is what hasChangedSinceSave compares. It is
	 * then re-sent as a STATUS_CHANGE broadcast and forwarded to externalStatusListener when one
	 * is set.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		public final void onStatusChanged(final String f, final CacheItem.CacheStatus status) {
			lastUpdateTime = System.currentTimeMillis();
			broadcastStatusChange(f, status);
			if (externalStatusListener != null) {
				externalStatusListener.onStatusChanged(f, status);
			}
		}
	};

	/**
	 * Time of the latest status change, load or merge.
	 */
	private long lastUpdateTime;
	/**
	 * Start time of the last save that completed, not its end time.
	 */
	private long lastSaveTime;
	private long saveStartTime;

	/**
	 * Built once and reused, so each progress update changes the same builder. The channel id
	 * "audio_cache" matches the channel created in onCreate on Android O and later, and
	 * setOnlyAlertOnce keeps repeated progress updates from alerting again.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Saves the current map under currentFileName only when a change came after the last completed
	 * save started. startSaver ignores an empty currentFileName.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Each outcome is applied only when the broadcast names the file being saved, so a late
	 * broadcast about another file leaves the running save's state alone. After any outcome, a
	 * load that waited for the save is started.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
				if (f != null && f.equals(savingFileName)) {
					// Example: a save starts at 1000, a status change arrives at 1500, and SAVED
					// arrives at 2000. lastSaveTime becomes 1000, and since 1500 > 1000 the change
					// still counts as unsaved.
					lastSaveTime = saveStartTime;
					broadcastSaved(f);
					savingFileName = ""; 
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
				if (f != null && f.equals(savingFileName)) {
					broadcastCancelled(f);
					savingFileName = ""; 
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
				if (f != null && f.equals(savingFileName)) {
					// This ERROR broadcast carries an empty FILE extra rather than the cache file
					// name.
					broadcastError();
					savingFileName = ""; 
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * A null or empty name or a null map does nothing, and a second request for the file already
	 * being saved is dropped rather than queued. The map is put in the registry first because the
	 * saver intent carries only the file name. startForegroundService on Android O and later
	 * requires the started service to call startForeground promptly.
	 */
	private void startSaver(final String fileName, final AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(savingFileName)) {
			final Intent intent = new Intent(this, AudioCacheSaver.class);
			putCacheMap(fileName, cache);
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME", fileName);
			savingFileName = fileName;
			// Changes made while the save runs stay newer than it, so they are saved later.
			saveStartTime = System.currentTimeMillis();
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * The status travels as its enum name string, so receivers must map it back with
	 * CacheStatus.valueOf.
	 */
	private void broadcastStatusChange(final String f, final CacheItem.CacheStatus status) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.STATUS", status.name());
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILE", f);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Cache-file broadcasts such as SAVED, CANCELLED and LOADED carry FILENAME, while item
	 * broadcasts carry FILE or FROM_URI and TO_PATH, so listeners must read the key that matches
	 * the action.
	 */
	private void broadcastSaved(final String f) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME", f);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(final String f) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME", f);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * The FILE extra is empty, so listeners cannot tell which item or file failed. It is used for
	 * load and save failures and for download errors that come without a message.
	 */
	final void broadcastError() {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Same ERROR action as broadcastError, but with a message and the item key, so listeners can
	 * tell the two forms apart by ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(final String f, final String errorMessage) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.ERROR_MESSAGE", errorMessage);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILE", f);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent by download when a file is already on disk and no overwrite was asked, in place of
	 * starting a download.
	 */
	private void broadcastAlreadyInCache(final String f, final String p) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI", f);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH", p);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent for a download finished in the current map, and again when the updater reports it
	 * recorded a download for another cache file.
	 */
	final void broadcastDownloaded(final String f, final String p) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI", f);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH", p);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(final String f, final String p) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI", f);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH", p);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent after a plain load for the current file, or after a merge load that found a map.
	 */
	final void broadcastLoaded(final String f) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME", f);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Both fields are wall-clock millis. A status change after the start of the last completed
	 * save means unsaved changes, and a fresh service with both at zero reports none.
	 */
	private boolean hasChangedSinceSave() {
		return lastUpdateTime > lastSaveTime;
	}

	/**
	* Makes the loaded cache map of the given file the current one, merging the
	* entries of the previous current map into it. The given file is then deleted
	* and marked as not found.
	*
	* @param newFileName Name of the loaded cache file.
	* @return true if a cache map was found for the file, false otherwise.
	*/
	private boolean mergeCache(final String newFileName) {
		// Merging the current file into itself is refused and returns false.
		if (newFileName != null && newFileName.length() > 0 && !newFileName.equals(currentFileName)) {
			// Only a map already held in the registry under this name can be merged. Without one,
			// nothing changes, and neither deletion nor the not-found mark happens.
			final AudioCacheMap old = getCacheMap(newFileName);
			if (old != null) {
				if (old != null) {
					// Re-attaching both listeners makes the adopted map report to this service.
					old.deleteListener = deleteListener;
					old.statusListener = cacheStatusListener;
					// Entries flow from the current map into the loaded one. This is skipped when
					// both are the same object.
					if (old != cacheMap && cacheMap != null) {
						old.mergeFrom(cacheMap);
					}
					cacheMap = old;
					// The merged map is registered under the current file name, and its entry
					// under newFileName is removed below.
					putCacheMap(currentFileName, cacheMap);
				}
				// getFileStreamPath resolves the name inside the app's private files directory.
				final File file = getFileStreamPath(newFileName);
				final String path = file.getAbsolutePath();
				// Delete the merged file without notifying anyone
				if (file.exists()) {
					// The listener ignores the result, so a failed deletion produces no broadcast.
					new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
						public final void onResult(boolean result) {
						}
					}).execute(path);
				}
				// The preference flag is written right away, while the deletion task runs
				// asynchronously.
				markNotFound(this, newFileName);
				if (newFileName != null && newFileName.length() > 0 && cacheMaps != null) {
					cacheMaps.remove(newFileName);
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * A null cache removes the entry, and a null or empty name is ignored. The registry is created
	 * on first use.
	 */
	public static void putCacheMap(final String fileName, final AudioCacheMap cache) {
		if (fileName != null && fileName.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if (cacheMaps != null) {
				if (cache != null) {
					cacheMaps.put(fileName, cache);
				} else {
					cacheMaps.remove(fileName);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name and before anything was put.
	 */
	public static AudioCacheMap getCacheMap(final String fileName) {
		if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
			return cacheMaps.get(fileName);
		}
		return null;
	}

	/**
	 * Examples: "/a/b/c.mp3" gives "c.mp3", "a\\b.mp3" gives "b.mp3", "x.mp3" gives "x.mp3", and
	 * null gives "". A backslash is searched only when there is no '/', so "d/e\\f.mp3" gives
	 * "e\\f.mp3".
	 */
	static String fileNameOf(final String path) {
		if (path == null) {
			return "";
		}
		final int slash = path.lastIndexOf('/');
		final int backslash = slash < 0 ? path.lastIndexOf('\\') : slash;
		return (backslash >= 0 ? path.substring(backslash + 1) : path);
	}

	/**
	 * Stores "notfound_" plus the file name as true in the private "AudioCacheService"
	 * preferences. apply writes it to disk asynchronously.
	 */
	private static void markNotFound(final Context context, final String file) {
		if (file != null && file.length() > 0) {
			final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (prefs != null) {
				final SharedPreferences.Editor edit = prefs.edit();
				if (edit != null) {
					edit.putBoolean("notfound_" + file, true);
					edit.apply();
				}
			}
		}
	}

	/**
	 * Being a set, adding the same URI twice leaves a single entry.
	 */
	private void addPendingDownload(final String f) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<String>();
		}
		pendingDownloads.add(f);
	}

	/**
	 * sameCache is true when the download was started for the current cache file. Otherwise an
	 * event still counts when the current map holds the URI. An intent has one action, so of the
	 * separate checks below at most one branch runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			final String file = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUDIO_CACHE_FILENAME");
			final boolean sameCache = (file != null && file.equals(currentFileName));
			if ("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				// FileDownloader is downloading/checking a URI
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI");
				// Marks the item DOWNLOADING and records it as pending, which later makes its
				// final broadcast release foregroundCount.
				if (f != null && f.length() > 0 && (sameCache || cacheMap.hasItem(f))) {
					final String p = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH");
					cacheMap.setStatus(f, CacheItem.CacheStatus.DOWNLOADING);
					addPendingDownload(f);
					broadcastDownloading(f, p);
				}
			}
			if ("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				// FileDownloader has downloaded/checked a URI
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI");
				if (f != null && f.length() > 0) {
					if (sameCache || cacheMap.hasItem(f)) {
						final String p = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH");
						// The downloaded flag is set before the status, so a listener reacting to
						// the DOWNLOADED status already sees the item as downloaded.
						cacheMap.setDownloaded(f, true);
						cacheMap.setStatus(f, CacheItem.CacheStatus.DOWNLOADED);

						// The play request is fired as soon as the file exists. A cancelled
						// PendingIntent is ignored.
						if (intent.getBooleanExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUTOPLAY", false)) {
							final PendingIntent playPendingIntent = intent.getParcelableExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUTOPLAY_INTENT");
							if (playPendingIntent != null) {
								try {
									playPendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the removal below, which would otherwise make
						// isPendingDownload false.
						boolean blocking = sameCache || isPendingDownload(f);
						if (pendingDownloads != null) {
							pendingDownloads.remove(f);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(f, p);
						if (blocking) {
							// Stop foreground service if no more downloads
							--foregroundCount;
							// Clamping keeps the count from going negative when more releases
							// arrive than downloads were started.
							if (foregroundCount <= 0) {
								foregroundCount = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
					// Download belongs to another cache file: let the updater record it there
					if (!sameCache) {
						final String p = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH");
						if (file != null && file.length() > 0 && f != null && f.length() > 0 && p != null && p.length() > 0) {
							final Intent intentService = new Intent("com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.action.SET_DOWNLOADED",
									null, getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// Copying all extras carries AUTOPLAY and AUTOPLAY_INTENT along
								// with the request.
								intentService.putExtras(intent.getExtras());
							}
							intentService.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUDIO_CACHE_FILENAME", file);
							intentService.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.KEY", f);
							intentService.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.PATH", p);
							ContextCompat.startForegroundService(AudioCacheService.this, intentService);
						}
					}
				}
			}
			// Progress is shown only for downloads that belong to the current cache. The file name
			// is taken from the target path.
			if ("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// FileDownloader reports download progress of a URI
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI");
				if (f != null && f.length() > 0 && (sameCache || cacheMap.hasItem(f))) {
					final long progressBytes = intent.getLongExtra("com.calvotro.mp3ke3alquranlengkap.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.calvotro.mp3ke3alquranlengkap.extra.TOTAL_BYTES", 0);
					final String p = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH");
					final String fileName = (p != null ? fileNameOf(p) : "");
					// Byte counts are narrowed to int for setProgress.
					final Notification builtNotification = getNotificationBuilder()
						.setContentText(fileName)
						.setProgress((int) totalBytes, (int) progressBytes, false)
						.build();
					// Uses the same id as startForeground, so the foreground notification is
					// updated in place.
					notificationManager.notify(R.id.audio_download_notification, builtNotification);
				}
			}
			// No AudioCache CANCELLED broadcast is sent here, only the STATUS_CHANGE caused by
			// setStatus. The pending entry is removed only for a blocking download.
			if ("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.CANCELLED".equals(action)) {
				// FileDownloader has cancelled downloading a URI
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI");
				if (f != null && f.length() > 0 && (sameCache || cacheMap.hasItem(f))) {
					cacheMap.setStatus(f, CacheItem.CacheStatus.CANCELLED);
					boolean blocking = sameCache || isPendingDownload(f);
					if (blocking) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(f);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
			// With a message, the ERROR broadcast names the URI. Without one, it falls back to
			// broadcastError with an empty FILE.
			if ("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.ERROR".equals(action)) {
				// FileDownloader has received an error when downloading a URI
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI");
				if (f != null && f.length() > 0 && (sameCache || cacheMap.hasItem(f))) {
					cacheMap.setStatus(f, CacheItem.CacheStatus.ERROR);
					final String errorMessage = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0) {
						final Intent errorIntent = new Intent();
						errorIntent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.ERROR");
						errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
						errorIntent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.ERROR_MESSAGE", errorMessage);
						errorIntent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILE", f);
						localBroadcastManager.sendBroadcast(errorIntent);
					} else {
						broadcastError();
					}
					boolean blocking = sameCache || isPendingDownload(f);
					if (blocking) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(f);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * False for a null URI or when nothing is pending.
	 */
	final boolean isPendingDownload(final String f) {
		return (pendingDownloads != null && f != null && pendingDownloads.contains(f));
	}


	/**
	 * Loads come in two kinds. A plain load replaces the current file's map, and a
	 * MERGE_AND_DELETE load folds another cache file into the current map. Only plain loads are
	 * tied to loadingFileName.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
				if (f != null && f.length() > 0) {
					// A merge result is applied through mergeCache. LOADED is sent, and the change
					// is stamped as unsaved, only when a map was found.
					if (intent.getBooleanExtra("com.calvotro.mp3ke3alquranlengkap.extra.MERGE_AND_DELETE", false)) {
						if (mergeCache(f)) {
							lastUpdateTime = System.currentTimeMillis();
							broadcastLoaded(f);
						}
					} else if (f.equals(currentFileName)) {
						setCurrentFile(f, true);
						if (f.equals(queuedFileName)) {
							queuedFileName = "";
						}
						// The load counts as a change, so the merged result is saved by the next
						// saveIfChanged.
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(f);
						loadingFileName = ""; 
					}
				}
			} else if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
				if (f != null && f.equals(loadingFileName)) {
					broadcastCancelled(f);
					loadingFileName = ""; 
				}
			} else if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
				// A missing merge file is only marked as not found, with no broadcast. A missing
				// file for a plain load is reported only when it is the one being loaded.
				if (intent.getBooleanExtra("com.calvotro.mp3ke3alquranlengkap.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, f);
				} else if (f != null && f.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = ""; 
				}
			} else if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
				boolean merging = intent.getBooleanExtra("com.calvotro.mp3ke3alquranlengkap.extra.MERGE_AND_DELETE", false);
				// Errors during a merge load are dropped without a broadcast.
				if (!merging && f != null && f.equals(loadingFileName)) {
					broadcastError();
					loadingFileName = ""; 
				}
			}
		}
	}

	/**
	 * A second request for the file already being loaded is dropped. The loader is started with
	 * startService, not as a foreground service. A queued request for the same file is cleared,
	 * since this load covers it.
	 */
	final void startLoader(final String fileName) {
		if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {
			final Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME", fileName);
			loadingFileName = fileName;
			startService(intent);
			if (fileName.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * Reports from AudioCacheUpdater about downloads recorded in another cache file. DOWNLOADED is
	 * broadcast for every SAVED. Only downloads still pending release foregroundCount, and
	 * CANCELLED or ERROR produce no broadcast here.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.KEY");
				if (f != null && f.length() > 0) {
					final String p = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.PATH");
					if (intent.getBooleanExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUTOPLAY", false)) {
						final PendingIntent playPendingIntent = intent.getParcelableExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUTOPLAY_INTENT");
						if (playPendingIntent != null) {
							try {
								playPendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					if (isPendingDownload(f)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(f);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}
						broadcastDownloaded(f, p);
						--foregroundCount;
						if (foregroundCount <= 0) {
							foregroundCount = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(f, p);
					}
				}
			} else if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.KEY");
				if (f != null && f.length() > 0 && isPendingDownload(f)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(f);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			} else if ("com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				final String f = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.KEY");
				if (f != null && f.length() > 0 && isPendingDownload(f)) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(f);
						if (pendingDownloads.isEmpty()) {
							pendingDownloads = null;
						}
					}
					--foregroundCount;
					if (foregroundCount <= 0) {
						foregroundCount = 0;
						saveIfChanged();
						stopForeground(true);
					}
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder wrapping this same instance.
		return new ServiceBinder<AudioCacheService>(this);
	}

	@Override
	public final void setItemVerse(final String fileName, final int verse) {
		// The AudioCacheApi setters act on the current map and do nothing once onDestroy has
		// cleared it.
		if (cacheMap != null) {
			cacheMap.setVerse(fileName, verse);
		}
	}

	@Override
	public final void setItemVerseStatus(final String fileName, final int verse, final CacheItem.CacheStatus cacheStatus) {
		if (cacheMap != null) {
			cacheMap.setVerseStatus(fileName, verse, cacheStatus);
		}
	}

	@Override
	public final void setItemStatus(final String fileName, CacheItem.CacheStatus cacheStatus) {
		if (cacheMap != null) {
			cacheMap.setStatus(fileName, cacheStatus);
		}
	}

	public final void setItemDownloaded(final String fileName, final boolean downloaded) {
		if (cacheMap != null) {
			cacheMap.setDownloaded(fileName, downloaded);
		}
	}

	/**
	 * With a null or empty name, startSaver does nothing.
	 */
	final void saveCache(final String fileName) {
		startSaver(fileName, cacheMap);
	}

	/**
	 * When the registry has no map for the file, a fresh empty map replaces the current one
	 * without merging, and a load is started. Its LOADED broadcast comes back through the loader
	 * receiver, which calls this method again with merge on.
	 */
	final void setCurrentFile(final String fileName, final boolean mergeDownloads) {
		final AudioCacheMap cache = getCacheMap(fileName);
		if (cache == null) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
			cacheMap.statusListener = cacheStatusListener;
			putCacheMap(fileName, cacheMap);
			startLoader(fileName);
		} else {
			cache.deleteListener = deleteListener;
			cache.statusListener = cacheStatusListener;
			if (mergeDownloads) {
				if (cacheMap != null && cache != cacheMap) {
					cache.mergeFrom(cacheMap);
				}
			}
			// A registered map is adopted directly. The old map's entries are merged into it only
			// when mergeDownloads is true.
			cacheMap = cache;
		}
		// Set at the end. The loader receiver accepts a plain LOADED only for a name equal to this
		// field.
		currentFileName = fileName;
	}

	@Override
	public final boolean download(final String fileName, final boolean overwrite, final boolean playWhenReady, final PendingIntent playPendingIntent) {
		// A URI already in flight returns true without a second request, so foregroundCount is not
		// raised twice.
		if (isPendingDownload(fileName)) {
			return true;
		}

		// Built before the outcome is known, but shown only if a download actually starts.
		final Notification builtNotification = getNotificationBuilder()
			.setContentText("")
			.build();

		boolean queued = false;
		if (cacheMap != null && fileName != null && fileName.length() > 0) {
			// Only when no overwrite is asked and the map records the item as downloaded. If the
			// recorded file is missing from disk, the item falls through to a fresh download.
			if (!overwrite && cacheMap.isDownloaded(fileName)) {
				final String path = cacheMap.getPath(fileName);
				if ((new File(path)).exists()) {
					cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
					broadcastAlreadyInCache(fileName, path);
					queued = true;
				}
			}
		}
		if (queued) {
			return true;
		}
		// Without a network connection, false is returned and the status is left unchanged.
		if (cacheMap != null && fileName != null && fileName.length() > 0 && NetworkChecker.isAvailable()) {
			cacheMap.setStatus(fileName, CacheItem.CacheStatus.QUEUED);
			final File dir = new File(cacheMap.getDirectory());
			dir.mkdirs();
			// A new path is created and stored even on overwrite, and the intent reads it back
			// from the map.
			final String path = cacheMap.createPath(fileName);
			cacheMap.setPath(fileName, path);
			// Run download intent
			final Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI", fileName);
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH", cacheMap.getPath(fileName));
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUTOPLAY", playWhenReady);
			// The current file name travels with the request. If the current file changes before
			// the result arrives, the receiver sees sameCache false and routes the result to
			// AudioCacheUpdater.
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUDIO_CACHE_FILENAME", currentFileName);
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.TIMESTAMP", System.currentTimeMillis());
			if (playPendingIntent != null) {
				intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUTOPLAY_INTENT", playPendingIntent);
			}
			intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.OVERWRITE", overwrite);
			final ArrayList<String> mimeTypes = new ArrayList<String>();
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.calvotro.mp3ke3alquranlengkap.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
			// Only a download that is started raises foregroundCount; its DOWNLOADED or ERROR
			// broadcast releases it.
			showForegroundNotification(builtNotification);
			this.startService(intent);
			queued = true;
			// Marked pending after the downloader is started. Its broadcasts reach the receivers
			// later on the main thread, so the entry is present by then.
			addPendingDownload(fileName);
		}

		return queued;
	}

	/**
	 * Returns "" when there is no map, as after onDestroy.
	 */
	public final String getCacheDirectory() {
		if (cacheMap != null) {
			return cacheMap.getDirectory();
		}
		return "";
	}

	/**
	 * Plain queued download with no overwrite and no autoplay.
	 */
	@Override
	public final boolean queueDownload(final String fileName) {
		return download(fileName, false, false, null);
	}

	/**
	 * Returns true whenever the item is recorded as downloaded, even when its path is empty and
	 * nothing is done. A deletion that runs reports later as DELETED or ERROR. If the file is
	 * already gone, the item is reset at once with no DELETED broadcast.
	 */
	@Override
	public final boolean delete(final String fileName) {
		if (cacheMap != null && fileName != null && fileName.length() > 0) {
			if (cacheMap.isDownloaded(fileName)) {
				final String path = cacheMap.getPath(fileName);
				if (path != null && path.length() > 0) {
					final File file = new File(path);
					if (file.exists()) {
						new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
							public final void onResult(boolean result) {
								if (result) {
									cacheMap.setDownloaded(fileName, false);
									cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
									broadcastDeleted(fileName, path);
								} else {
									broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
								}
							}
						}).execute(path);
					} else {
						cacheMap.setDownloaded(fileName, false);
						cacheMap.setStatus(fileName, CacheItem.CacheStatus.READY);
					}
				}
				return true;
			}
		}
		return false;
	}

	@Override
	public final CacheItem getCacheItem(final String fileName) {
		if (cacheMap != null) {
			return cacheMap.getItem(fileName);
		}
		return CacheItem.empty();
	}

	@Override
	public final boolean hasCacheItem(final String fileName) {
		if (cacheMap != null) {
			return cacheMap.hasItem(fileName);
		}
		return false;
	}

	@Override
	public final boolean isItemDownloaded(final String fileName) {
		if (cacheMap != null) {
			return cacheMap.isDownloaded(fileName);
		}
		return false;
	}

	@Override
	public final String getItemPath(final String fileName) {
		if (cacheMap != null) {
			return cacheMap.getPath(fileName);
		}
		return "";
	}

	@Override
	public final String getItemFileName(final String fileName) {
		if (cacheMap != null) {
			return cacheMap.getFileName(fileName);
		}
		return "";
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Set first, because registering the receivers and every broadcast use it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		NetworkChecker.init(this);

		// The channel must exist on Android O and later before the first foreground notification,
		// which uses its id.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Configure the notification channel.
			NotificationChannel notificationChannel =
				new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			notificationChannel.setShowBadge(false);
			notificationChannel.enableLights(false);
			notificationChannel.enableVibration(false);
			notificationManager.createNotificationChannel(notificationChannel);
		}

		// A null map or the shared AudioCacheMap.EMPTY is replaced with a fresh map of the default
		// size.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
		}
		// Add our own listener
		cacheMap.statusListener = (cacheStatusListener);

		// Each receiver is created and registered only if not already present.
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.calvotro.mp3ke3alquranlengkap.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starting with no save running, so the first startSaver is not refused.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Starting with no load running, so the first startLoader is not refused.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter("com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.calvotro.mp3ke3alquranlengkap.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * The receivers are unregistered first, so no result changes state during teardown, and later
	 * saver and loader results are not seen here. The save comes next, while cacheMap and
	 * currentFileName are still set. Finally the map is detached, which sends later AudioCacheApi
	 * calls into their null branches.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * START_NOT_STICKY means the system does not restart the service after killing it. SAVE_CACHE
	 * and LOAD_CACHE fall back to currentFileName when no name is given.
	 */
	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		final String action = intent.getAction();
		if (action.equals("com.calvotro.mp3ke3alquranlengkap.AudioCache.action.START")) {
			// Nothing to do besides starting the service
		} else if (action.equals("com.calvotro.mp3ke3alquranlengkap.AudioCache.action.SAVE_CACHE")) {
			String fileName = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			boolean onlyIfChanged = intent.getBooleanExtra("com.calvotro.mp3ke3alquranlengkap.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED, nothing is saved unless a change came after the last completed
			// save started.
			if (!onlyIfChanged || hasChangedSinceSave()) {
				saveCache(fileName);
			}
		} else if (action.equals("com.calvotro.mp3ke3alquranlengkap.AudioCache.action.LOAD_CACHE")) {
			String fileName = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FILENAME");
			if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
				fileName = currentFileName;
			}
			startLoader(fileName);
		} else if (action.equals("com.calvotro.mp3ke3alquranlengkap.AudioCache.action.SET_ITEM")) {
			// Not implemented
		} else if (action.equals("com.calvotro.mp3ke3alquranlengkap.AudioCache.action.DOWNLOAD")) {
			String fileName = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.calvotro.mp3ke3alquranlengkap.extra.OVERWRITE", false);
			boolean playWhenReady = intent.getBooleanExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUTOPLAY", false);
			PendingIntent playPendingIntent = intent.getParcelableExtra("com.calvotro.mp3ke3alquranlengkap.extra.AUTOPLAY_INTENT");
			download(fileName, overwrite, playWhenReady, playPendingIntent);
		} else if (action.equals("com.calvotro.mp3ke3alquranlengkap.AudioCache.action.DELETE")) {
			String fileName = intent.getStringExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI");
			delete(fileName);
		}
		return Service.START_NOT_STICKY;
	}

	/**
	 * Returning true makes the platform call onRebind for clients that bind again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}

	/**
	 * Sent when FileDownloader reports it started on a URI that belongs to the current cache.
	 */
	private void broadcastDownloading(final String f, final String p) {
		final Intent intent = new Intent();
		intent.setAction("com.calvotro.mp3ke3alquranlengkap.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.FROM_URI", f);
		intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.TO_PATH", p);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	/**
	 * Each started download adds one to foregroundCount. startForeground is called again with the
	 * same id, which updates the one notification rather than adding another.
	 */
	private void showForegroundNotification(Notification builtNotification) {
		++foregroundCount;
		startForeground(R.id.audio_download_notification, builtNotification);
	}

}
