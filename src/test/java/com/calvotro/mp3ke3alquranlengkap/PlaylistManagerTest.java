/*
 * Drives PlaylistManager synchronously through onHandleIntent, records every local broadcast it
 * sends, and checks the broadcast action, the STATUS extra, the status the manager persists and
 * the static current playlist after expand, save, load and cancel requests. setUp clears the
 * static current playlist because it outlives each service instance. handle idles the main looper
 * so queued broadcasts arrive, then returns only the newest one.
 */
package com.calvotro.mp3ke3alquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Actions and broadcasts are built as PREFIX plus "action." or "broadcast." plus a name, while
	 * extras use EXTRA, so the two prefixes are not interchangeable.
	 */
	private static final String PREFIX = "com.calvotro.mp3ke3alquranlengkap.Audioplayer_1603581933_535ba7c353.PlaylistManager.";
	private static final String EXTRA = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.";

	/**
	 * Broadcasts in delivery order; JUnit builds a new test instance per test, so this list starts
	 * empty each time.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	private PlaylistManager manager;

	@Before
	public void setUp() {
		PlaylistManager.setCurrentPlaylist(null);
		manager = Robolectric.setupService(PlaylistManager.class);
		IntentFilter filter = new IntentFilter();
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Only these five actions are captured; a broadcast under any other action is never
		// recorded, and handle would then return an older intent or fail on an empty list.
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		LocalBroadcastManager.getInstance(manager).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	private Intent handle(Intent intent) {
		manager.onHandleIntent(intent);
		// LocalBroadcastManager delivers through the main looper, so without this idle the list
		// stays empty and get(size - 1) throws IndexOutOfBoundsException.
		shadowOf(Looper.getMainLooper()).idle();
		// When one request sends several broadcasts, such as expand followed by save, the earlier
		// ones are read from broadcasts by index.
		return broadcasts.get(broadcasts.size() - 1);
	}

	private Intent action(String name) {
		return new Intent(PREFIX + "action." + name);
	}

	private void write(String filename, String json) throws Exception {
		// Writes into the service's private files directory, the place a load by bare filename
		// reads from, as the load tests show.
		try (FileOutputStream out = manager.openFileOutput(filename, Context.MODE_PRIVATE)) {
			out.write(json.getBytes("UTF-8"));
		}
	}

	private PlaylistStatus status() {
		// Reads the status the manager stored, which is separate from the STATUS extra on a
		// broadcast.
		return PlaylistManager.readStatus(manager);
	}

	@Test
	public void expandSaveAndLoadBackReachPlayback() {
		// The expander starts with only an id and title; its tracks come from the four resource
		// arrays passed with EXPAND.
		PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander("quran", "Al-Quran").build());
		// SAVE_AFTER_EXPANDING makes one request send two broadcasts: PLAYLIST_EXPANDED first,
		// then PLAYLIST_SAVED last.
		Intent expand = action("EXPAND").putExtra(EXTRA + "FILENAME", "quran.json")
			.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
			.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
			.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", handle(expand).getAction());
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", broadcasts.get(0).getAction());
		assertEquals(PlaylistStatus.SAVED, status());

		// Clearing the in-memory playlist forces the load to come from quran.json.
		PlaylistManager.setCurrentPlaylist(null);
		Intent loaded = handle(PlaylistManager.createLoadIntent(manager, "quran.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("quran", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		Playlist playlist = PlaylistManager.getCurrentPlaylist();
		// The three entries of the resource arrays become tracks; index 1 carries the title
		// "Al-Baqarah".
		assertEquals(3, playlist.tracks.size());
		assertEquals("Al-Baqarah", playlist.tracks.get(1).title);
		// A successful load moves the stored status from SAVED to FRESH.
		assertEquals(PlaylistStatus.FRESH, status());
	}

	@Test
	public void missingStaleAndBrokenFilesAreNotLoaded() throws Exception {
		Intent missing = handle(PlaylistManager.createLoadIntent(manager, "none.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", missing.getAction());
		assertEquals(PlaylistStatus.NOT_FOUND, status());

		// Timestamp 1000 ms lies far more than the 60000 ms maximum age in the past, so the load
		// reports STALE.
		write("old.json", "{\"id\":\"old\",\"timestamp\":1000}");
		// A raw LOAD action is built here because createLoadIntent takes no maximum age.
		Intent old = handle(action("LOAD").putExtra(EXTRA + "FILENAME", "old.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
		assertEquals("STALE", old.getStringExtra(EXTRA + "STATUS"));

		// Text that does not parse gives ERROR_LOADING and leaves the current playlist null.
		write("broken.json", "not json");
		handle(PlaylistManager.createLoadIntent(manager, "broken.json"));
		assertEquals(PlaylistStatus.ERROR_LOADING, status());
		assertNull(PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void saveWithoutFilenameIsAnError() {
		PlaylistManager.setCurrentPlaylist(
			new Playlist.PlaylistExpander("p", "P").build());
		// SAVE without a FILENAME extra yields an ERROR broadcast carrying ERROR_SAVING.
		Intent error = handle(action("SAVE"));
		assertEquals(PREFIX + "broadcast.ERROR", error.getAction());
		assertEquals("ERROR_SAVING", error.getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void expandWithoutPlaylistIsAnError() {
		// setUp left no current playlist, so EXPAND has nothing to fill and reports
		// ERROR_EXPANDING.
		assertEquals("ERROR_EXPANDING", handle(action("EXPAND")).getStringExtra(EXTRA + "STATUS"));
	}

	@Test
	public void cancelDuringALoadGivesCancelledLoading() throws Exception {
		write("p.json", "{\"id\":\"p\",\"timestamp\":1000}");
		// CANCEL goes through onStartCommand before the load is handled; the load that follows
		// still reports CANCELLED_LOADING, so the cancel is remembered across calls.
		manager.onStartCommand(action("CANCEL"), 0, 1);
		Intent cancelled = handle(PlaylistManager.createLoadIntent(manager, "p.json"));
		assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(EXTRA + "STATUS"));
		assertSame(null, PlaylistManager.getCurrentPlaylist());
	}
}
