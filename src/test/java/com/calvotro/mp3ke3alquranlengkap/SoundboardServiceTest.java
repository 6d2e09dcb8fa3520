/*
 * Drives SoundboardService through onStartCommand with soundboard action intents and checks its
 * state, audio focus, the MediaPlayers created for it and the title of its foreground
 * notification. ShadowMediaPlayer only accepts data sources registered beforehand, so setUp
 * registers every file and stream the tests play, and records each created player in creation
 * order. Passing null to AudioService.playlistLoaded before the service starts means each test
 * begins with no playlist loaded. send idles the main looper after each command so preparation,
 * playback and notification updates finish before the assertions.
 */
package com.calvotro.mp3ke3alquranlengkap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
	private static final String FIRST = "001.mp3";
	private static final String SECOND = "002.mp3";
	private static final String EXTRA = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.";

	private final List<MediaPlayer> players = new ArrayList<>();
	private SoundboardService service;

	@Before
	public void setUp() {
		for (String file : new String[] {FIRST, SECOND, "003.mp3", "http://127.0.0.1/live.mp3"}) {
			// MediaInfo takes a 60000 ms duration and a 0 ms preparation delay, so prepare
			// completes as soon as the looper idles.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo(60000, 0));
		}
		// Players are appended as created, so players.get(0) is the first player the service made
		// and get(1) the next.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		AudioService.playlistLoaded(null);
		service = Robolectric.setupService(SoundboardService.class);
	}

	private void send(String action, String extra, String value) {
		// Soundboard actions and extras use their own prefixes, not the PlaylistManager ones in
		// EXTRA.
		Intent intent = new Intent("com.calvotro.mp3ke3alquranlengkap.soundboard.action." + action);
		service.onStartCommand(intent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra." + extra, value), 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void play(String file) {
		send("PLAY", "FILE", file);
	}

	private String notificationTitle() {
		Notification notification = shadowOf(service).getLastForegroundNotification();
		return notification.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void playPreparesAndStartsWithFocusAndNotification() {
		play(FIRST);
		assertEquals(AudioService.State.Playing, service.state);
		assertEquals(AudioFocus.Focused, service.audioFocus);
		assertTrue(players.get(0).isPlaying());
		assertEquals("001.mp3 (Playing)", notificationTitle());
	}

	@Test
	public void controlsChangeStateAsNamed() {
		play(FIRST);
		// Control actions ignore the extra; "X" with a null value just fills the helper's
		// parameters.
		send("PAUSE", "X", null);
		assertEquals(AudioService.State.Paused, service.state);
		assertFalse(players.get(0).isPlaying());
		// PAUSE_IF_PLAYING on an already paused player leaves the state Paused.
		send("PAUSE_IF_PLAYING", "X", null);
		assertEquals(AudioService.State.Paused, service.state);
		send("PLAY_IF_PAUSED", "X", null);
		assertEquals(AudioService.State.Playing, service.state);
		assertTrue(players.get(0).isPlaying());

		// Advancing five seconds moves the shadow player's position off zero, so the REWIND check
		// below proves a seek back to 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		send("REWIND", "X", null);
		assertEquals(0, players.get(0).getCurrentPosition());

		send("UNKNOWN", "X", null);
		// An unknown action and a null intent with start id 2 both leave playback running.
		service.onStartCommand(null, 0, 2);
		assertEquals(AudioService.State.Playing, service.state);
		send("STOP", "X", null);
		assertEquals(AudioService.State.Stopped, service.state);
		// STOP also gives up audio focus.
		assertEquals(AudioFocus.NoFocus, service.audioFocus);
	}

	@Test
	public void skipPlaysTheNextTrackOfTheExpandedPlaylistThenStops() {
		PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("p", "Quran").build());
		// Expanding the playlist lets the service title tracks from it: 002.mp3 shows as
		// "Al-Baqarah" instead of its file name.
		Robolectric.setupService(PlaylistManager.class).onHandleIntent(
			new Intent("com.calvotro.mp3ke3alquranlengkap.Audioplayer_1603581933_535ba7c353.PlaylistManager.action.EXPAND")
				.putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types));
		play(SECOND);
		assertEquals("Al-Baqarah (Playing)", notificationTitle());
		// The first SKIP creates a second player for the next track; the second SKIP, past the
		// third and last entry, stops the service.
		send("SKIP", "X", null);
		assertEquals("Ali 'Imran (Playing)", notificationTitle());
		assertTrue(players.get(1).isPlaying());
		send("SKIP", "X", null);
		assertEquals(AudioService.State.Stopped, service.state);
	}

	@Test
	public void playWhilePlayingSeeksThePlayerToTheStart() {
		play(FIRST);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Replaying the file already playing seeks players.get(0) to 0 rather than creating a
		// player; a different file below creates players.get(1).
		play(FIRST);
		assertEquals(0, players.get(0).getCurrentPosition());
		assertTrue(players.get(0).isPlaying());
		play(SECOND);
		assertTrue(players.get(1).isPlaying());
		assertEquals("002.mp3 (Playing)", notificationTitle());
	}

	@Test
	public void urlStreamsTheAddressInTheIntent() {
		// With no playlist, the notification title is the last path segment of the URL.
		send("URL", "URL", "http://127.0.0.1/live.mp3");
		assertEquals(AudioService.State.Playing, service.state);
		assertEquals("live.mp3 (Playing)", notificationTitle());
	}

	@Test
	public void headphonesUnpluggedPause() {
		play(FIRST);
		// Sent through the application context, where the service listens for the noisy-audio
		// broadcast while playing.
		service.getApplicationContext().sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.State.Paused, service.state);
	}

	@Test
	public void refusedFocusStaysUnfocusedAndALossPauses() {
		AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		// The next focus request fails, yet a later transient loss still pauses playback.
		shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
		play(FIRST);
		assertEquals(AudioFocus.NoFocus, service.audioFocus);

		service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		assertEquals(AudioService.State.Paused, service.state);
	}

	@Test
	public void aMissingFileLeavesTheServiceStopped() {
		// setDataSource for this source throws IOException, and the service ends up Stopped
		// instead of Preparing or Playing.
		ShadowMediaPlayer.addException(DataSource.toDataSource("gone.mp3"), new IOException("gone"));
		play("gone.mp3");
		assertEquals(AudioService.State.Stopped, service.state);
	}

	@Test
	public void bindHandsTheServiceToTheClient() {
		// The binder returned by onBind hands back this same service instance.
		assertSame(service, ((ServiceBinder<?>) service.onBind(new Intent())).getService());
	}

	@Test
	public void manifestDeclaresTheServicesAndTheIdleReceiver() throws Exception {
		for (Class<?> type : new Class<?>[] {SoundboardService.class, AudioCacheService.class, FileDownloader.class,
				AudioCacheSaver.class, AudioCacheLoader.class, AudioCacheUpdater.class, PlaylistManager.class}) {
			// getServiceInfo throws NameNotFoundException for any service missing from the
			// manifest, which fails the test.
			service.getPackageManager().getServiceInfo(new ComponentName(service, type), 0);
		}
		ComponentName receiver = new ComponentName(service, SoundboardIntentReceiver.class);
		service.getPackageManager().getReceiverInfo(receiver, 0);
		// An explicit noisy broadcast to SoundboardIntentReceiver with nothing playing leaves the
		// service Stopped.
		service.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY).setComponent(receiver));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AudioService.State.Stopped, service.state);
	}
}
