/*
 * Runs the app's services in order in one Robolectric test, started from main. It plays the
 * apphost.audio file through SoundboardService and downloads apphost.url through
 * AudioCacheService, along with every service that download queues. It then loads the
 * apphost.playlist file through PlaylistManager. Broadcasts, playback state and the stored byte
 * count are printed as it goes.
 */
package com.calvotro.mp3ke3alquranlengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.*;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The README's start command, not a test: hands the app's services intents for apphost.audio,
 * apphost.url and apphost.playlist as Android (here Robolectric) would.
 */
public class AppHost {
	private static final String APP = "com.calvotro.mp3ke3alquranlengkap.";

	public static void main(String[] args) {
		// JUnitCore.main runs Host's one test, prints the result and exits with a status telling
		// whether it passed.
		JUnitCore.main(Host.class.getName());
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Host {
		@Test
		public void start() throws Exception {
			var app = RuntimeEnvironment.getApplication();
			String audio = System.getProperty("apphost.audio"), url = System.getProperty("apphost.url");
			// apphost.playlist must be set, because new File throws NullPointerException on a null
			// path.
			File playlist = new File(System.getProperty("apphost.playlist"));
			String playlists = PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_";
			IntentFilter filter = new IntentFilter(APP + "AudioCache.broadcast.DOWNLOADED");
			filter.addAction(APP + "AudioCache.broadcast.ERROR");
			filter.addAction(playlists + "LOADED");
			filter.addAction(playlists + "NOT_LOADED");
			// Needed because the playlist broadcasts carry CATEGORY_DEFAULT, and a filter only
			// matches an intent when it holds every category that intent has.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					System.out.println(intent.getAction() + " " + intent.getExtras());
				}
			}, filter);

			// As a device's player reads it: 16 bytes a millisecond (128 kbit/s), or no file.
			var source = DataSource.toDataSource(audio);
			// The duration is the file length divided by 16, so a 1,600,000-byte file plays for
			// 100,000 ms. A missing path makes setDataSource throw the IOException instead.
			if (new File(audio).exists()) {
				ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo((int) (new File(audio).length() / 16), 0));
			} else {
				ShadowMediaPlayer.addException(source, new IOException("No such file"));
			}
			SoundboardService player = start(SoundboardService.class, new Intent(APP + "soundboard.action.PLAY").putExtra(APP + "extra.FILE", audio));
			System.out.println("playback " + player.state + " " + (player.state == AudioService.State.Stopped ? "" : shadowOf(player).getLastForegroundNotification().extras.get("android.title")));

			AudioCacheService cache = start(AudioCacheService.class, new Intent(APP + "AudioCache.action.DOWNLOAD").putExtra(APP + "extra.FROM_URI", url));
			// Peeking leaves the intent in the queue, so the loop below still starts it.
			if (shadowOf(app).peekNextStartedService() == null) {
				System.out.println("nothing was queued");
			}
			// Services started while draining join the same queue and are run before the loop
			// ends.
			for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
				start(Class.forName(next.getComponent().getClassName()).asSubclass(Service.class), next);
			}
			System.out.println("stored " + new File(cache.getItemPath(url)).length() + " bytes");

			if (playlist.exists()) {
				// The load intent carries only the bare name, so the file is copied into the app's
				// files directory under that name.
				Files.copy(playlist.toPath(), new File(app.getFilesDir(), playlist.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			}
			// createLoadIntent sets a max age of 0, so a playlist of any age prints LOADED, and a
			// failed, uncancelled load prints NOT_LOADED.
			start(PlaylistManager.class, PlaylistManager.createLoadIntent(app, playlist.getName()));
		}

		// As Android starts a service; an IntentService's work runs at once.
		private <T extends Service> T start(Class<T> type, Intent intent) throws Exception {
			T service = Robolectric.buildService(type, intent).create().get();
			try {
				// getDeclaredMethod finds only methods the class itself declares. Invoking
				// onHandleIntent here runs the work on this thread instead of an IntentService
				// worker.
				Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
				handle.setAccessible(true);
				handle.invoke(service, intent);
			} catch (NoSuchMethodException notAnIntentService) {
				service.onStartCommand(intent, 0, 1);
			}
			// LocalBroadcastManager delivers on the main looper, so receivers only print once it
			// is idled.
			shadowOf(Looper.getMainLooper()).idle();
			return service;
		}
	}
}
