/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server that sends the same
 * bytes for every path. The server returns 200 only for paths under /surah and an HTML type for
 * paths ending in .html. Each test resets static state and records the short name of each cache
 * broadcast. It sends actions through onStartCommand or public methods, then runs every service
 * those started synchronously. The last test checks AudioCacheMap on its own.
 */
package com.calvotro.mp3ke3alquranlengkap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PREFIX = "com.calvotro.mp3ke3alquranlengkap.";
	private static final byte[] AUDIO = "ID3 audio bytes".getBytes();

	private final List<String> broadcasts = new ArrayList<>();
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which base then reads back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			boolean html = exchange.getRequestURI().getPath().endsWith(".html");
			boolean found = exchange.getRequestURI().getPath().startsWith("/surah");
			exchange.getResponseHeaders().add("Content-Type", html ? "text/html; charset=utf-8" : "audio/mpeg");
			// Example: /missing.mp3 gets 404 with an audio type, and /surah/page.html gets 200
			// with an HTML type. Both are expected to end as ERROR.
			exchange.sendResponseHeaders(found ? 200 : 404, AUDIO.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(AUDIO);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		// AsyncTasks then run inline on the calling thread, so their work finishes before the next
		// statement.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		AudioCacheService.putCacheMap("cache.json", null);
		// LocalBroadcastManager keeps a static singleton. Clearing it drops receivers registered
		// by earlier tests and binds a fresh instance to this test's application.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED", "STATUS_CHANGE"}) {
			filter.addAction(PREFIX + "AudioCache.broadcast." + name);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// 21 is the length of AudioCache.broadcast., so PREFIX plus
				// AudioCache.broadcast.DOWNLOADED is recorded as DOWNLOADED.
				broadcasts.add(intent.getAction().substring(PREFIX.length() + 21));
			}
		}, filter);
		service = Robolectric.setupService(AudioCacheService.class);
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** Starts every service the app asked Android to start, as Android would, until none is left. */
	private void runStartedServices() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			Class<?> type = Class.forName(next.getComponent().getClassName());
			Object started = Robolectric.buildService(type.asSubclass(android.app.Service.class), next).create().get();
			// A started service whose own class doesn't declare onHandleIntent throws
			// NoSuchMethodException here and fails the test.
			Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
			handle.setAccessible(true);
			handle.invoke(started, next);
			// Idling after each one delivers its broadcasts before the next queued service runs.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void command(String action, String extra, Object value) throws Exception {
		Intent intent = new Intent(PREFIX + "AudioCache.action." + action);
		// Only String and Boolean values work; any other type throws ClassCastException on the
		// cast.
		if (value instanceof String) {
			intent.putExtra(PREFIX + "extra." + extra, (String) value);
		} else {
			intent.putExtra(PREFIX + "extra." + extra, (Boolean) value);
		}
		// Actions go straight to the service built in setUp, and whatever it starts is then run.
		service.onStartCommand(intent, 0, 1);
		runStartedServices();
	}

	@Test
	public void downloadStoresTheFileThenTheCacheAnswersAndDeletes() throws Exception {
		String uri = base + "surah/001.mp3";
		Intent played = new Intent("played");
		// AUTOPLAY_INTENT is a broadcast PendingIntent, so sending it shows up among the
		// application's system broadcasts as played.
		Intent download = new Intent(PREFIX + "AudioCache.action.DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", uri)
			.putExtra(PREFIX + "extra.AUTOPLAY", true)
			.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getBroadcast(app, 0, played, PendingIntent.FLAG_IMMUTABLE));
		service.onStartCommand(download, 0, 1);
		runStartedServices();

		assertTrue(broadcasts.containsAll(List.of("DOWNLOADING", "DOWNLOADED")));
		assertTrue(service.isItemDownloaded(uri));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getCacheItem(uri).status);
		String path = service.getItemPath(uri);
		assertEquals(new File(service.getCacheDirectory(), service.getItemFileName(uri)).getPath(), path);
		assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
		// getBroadcastIntents lists system broadcasts, not local ones, so index 0 being played
		// means the autoplay PendingIntent was the first one sent.
		assertEquals("played", shadowOf(app).getBroadcastIntents().get(0).getAction());
		assertTrue(shadowOf(service).isForegroundStopped());

		// A second request for a downloaded URI is still accepted, but the expected answer is
		// ALREADY_IN_CACHE.
		assertTrue(service.queueDownload(uri));
		runStartedServices();
		assertTrue(broadcasts.contains("ALREADY_IN_CACHE"));
		assertTrue(shadowOf(service).isForegroundStopped());

		// Deleting the local file needs no network.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		command("DELETE", "FROM_URI", uri);
		assertFalse(new File(path).exists());
		assertFalse(service.isItemDownloaded(uri));
		assertTrue(broadcasts.contains("DELETED"));
	}

	@Test
	public void htmlOrAnHttpErrorIsAnErrorAndNoNetworkQueuesNothing() throws Exception {
		command("DOWNLOAD", "FROM_URI", base + "surah/page.html");
		command("DOWNLOAD", "FROM_URI", base + "missing.mp3");
		// Skips the first two recorded names and every STATUS_CHANGE. That leaves one DOWNLOADING
		// and ERROR pair per command: the HTML page despite its 200, then the 404.
		assertEquals(List.of("DOWNLOADING", "ERROR", "DOWNLOADING", "ERROR"), broadcasts.subList(2, broadcasts.size()).stream()
			.filter(name -> !name.equals("STATUS_CHANGE")).toList());
		assertEquals(CacheItem.CacheStatus.ERROR, service.getCacheItem(base + "missing.mp3").status);
		assertFalse(new File(service.getItemPath(base + "missing.mp3")).exists());

		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// With no active network, queueDownload is expected to refuse and return false.
		assertFalse(service.queueDownload(base + "surah/002.mp3"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void savedCacheLoadsBackInANewService() throws Exception {
		String uri = base + "surah/003.mp3";
		service.setCurrentFile("cache.json", false);
		service.setItemDownloaded(uri, true);
		service.setItemVerse(uri, 7);
		service.setItemVerseStatus(uri, 7, CacheItem.CacheStatus.READY);
		service.setItemStatus(uri, CacheItem.CacheStatus.DOWNLOADED);
		command("SAVE_CACHE", "ONLY_IF_CHANGED", true);
		assertTrue(broadcasts.containsAll(List.of("STATUS_CHANGE", "SAVED")));

		// Clearing the static entry again means the new service's items, verse 7 included, must
		// come from what was saved to cache.json.
		AudioCacheService.putCacheMap("cache.json", null);
		AudioCacheService loaded = Robolectric.setupService(AudioCacheService.class);
		loaded.setCurrentFile("cache.json", false);
		runStartedServices();
		assertTrue(broadcasts.contains("LOADED"));
		assertTrue(loaded.hasCacheItem(uri));
		assertTrue(loaded.isItemDownloaded(uri));
		assertEquals(7, loaded.getCacheItem(uri).verse);
	}

	@Test
	public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String uri = base + "surah/004.mp3";
		service.setCurrentFile("one.json", false);
		service.queueDownload(uri);
		// The current file switches before the queued download runs, yet the record is expected in
		// one.json, read back through AudioCacheLoader.
		service.setCurrentFile("two.json", false);
		runStartedServices();
		assertTrue(broadcasts.contains("DOWNLOADED"));
		assertTrue(AudioCacheLoader.read(app, "one.json").isDownloaded(uri));
	}

	@Test
	public void aMapOverItsSizeDeletesTheDroppedFile() throws Exception {
		File file = File.createTempFile("surah", ".mp3");
		List<String> deleted = new ArrayList<>();
		// A map of size 1 whose listener records each dropped item as its uri and success flag.
		AudioCacheMap map = new AudioCacheMap(1, (uri, path, success) -> deleted.add(uri + " " + success));
		map.setPath("a", file.getPath());
		map.setDownloaded("a", true);
		// Adding b passes the size of 1, so a is expected to be dropped and its file deleted once
		// the main looper is idled.
		map.setStatus("b", CacheItem.CacheStatus.QUEUED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("a true"), deleted);
		assertFalse(file.exists());
		assertFalse(map.hasItem("a"));
	}
}
