package com.calvotro.mp3ke3alquranlengkap;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Base of the playback services: plays one track at a time through a MediaPlayer, keeps the
 * playback notification, and moves through the playlist that the playlist manager hands in.
 */
public abstract class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	/** The track to play, named by a PLAY intent. */
	public static final String EXTRA_FILE = "com.calvotro.mp3ke3alquranlengkap.extra.FILE";
	/** The address to stream, named by a URL intent. */
	public static final String EXTRA_URL = "com.calvotro.mp3ke3alquranlengkap.extra.URL";

	static final int NOTIFICATION_ID = 1;
	private static final String CHANNEL_ID = "audio_playback";

	enum State { Stopped, Preparing, Playing, Paused }

	/** Shared by every instance, like the playlist manager's current playlist. */
	private static Playlist playlist = null;

	State state = State.Stopped;
	PlayerController playerController = null;
	AudioFocus audioFocus = AudioFocus.NoFocus;
	AudioFocusHelper audioFocusHelper = null;

	private MediaPlayer player = null;
	private String currentFile = null;
	private String notificationText = "";
	private NotificationManager notificationManager;

	abstract int getStreamTypeId();

	abstract int getSourceTypeId();

	protected abstract void onTrackSelected(String file);

	protected abstract void onProgressUpdate(String file, long duration);

	protected abstract void onPlaybackPaused();

	protected abstract void onPlaybackStopped();

	protected abstract void onPlaybackSkipped();

	protected abstract void onPlaybackRewound();

	public abstract String getPlayAction();

	public abstract String getPauseAction();

	public abstract String getStopAction();

	public abstract String getSkipAction();

	public abstract String getRewindAction();

	abstract void requestAudioFocus();

	abstract void releaseAudioFocus();

	abstract AudioFocusRequest getAudioFocusRequest();

	static void playlistLoaded(Playlist loaded) {

		playlist = loaded;
	}

	static void playlistExpanded(Playlist expanded) {

		playlist = expanded;
	}

	@Override
	public void onCreate() {

		super.onCreate();

		audioFocusHelper = new AudioFocusHelper(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

			notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
		}
	}

	@Override
	public void onDestroy() {

		releasePlayer();
		releaseAudioFocus();

		super.onDestroy();
	}

	/** Usage and content type of the played audio, as the subclass names them. */
	AudioAttributes getAudioAttributes() {

		return new AudioAttributes.Builder()
				.setUsage(getStreamTypeId())
				.setContentType(getSourceTypeId())
				.build();
	}

	void play(Intent intent) {

		String file = intent.getStringExtra(EXTRA_FILE);

		// The playing track named again goes on with its player, which the subclass may have
		// moved back to the start.
		if(state == State.Playing && file != null && file.equals(currentFile)) {

			return;
		}

		prepare(file);
	}

	void playUrl(Intent intent) {

		prepare(intent.getStringExtra(EXTRA_URL));
	}

	/**
	 * Selects the track and prepares a new player for it; onPrepared starts it.
	 */
	private void prepare(String file) {

		releasePlayer();

		currentFile = file;
		onTrackSelected(file);

		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioAttributes(getAudioAttributes());
		mediaPlayer.setOnPreparedListener(this);

		try {

			mediaPlayer.setDataSource(file);
		}
		catch(IOException exc) {

			mediaPlayer.release();
			setState(State.Stopped);
			return;
		}

		player = mediaPlayer;
		playerController = new PlayerController(mediaPlayer);
		setState(State.Preparing);
		mediaPlayer.prepareAsync();
	}

	void startPlayback() {

		if(player == null) {

			return;
		}

		requestAudioFocus();

		playerController.prepared();
		player.start();

		startForeground(NOTIFICATION_ID, buildNotification());
		onProgressUpdate(currentFile, player.getDuration());
	}

	/**
	 * Pauses a playing track; abandonFocus also gives up audio focus, which a pause for a lost
	 * focus has no more.
	 */
	void pause(boolean abandonFocus) {

		if(state != State.Playing || player == null) {

			return;
		}

		player.pause();
		setState(State.Paused);

		if(abandonFocus) {

			releaseAudioFocus();
		}

		stopForeground(false);
		setNotificationText(getTrackTitle());
		onPlaybackPaused();
	}

	void pauseIfPlaying() {

		if(state == State.Playing) {

			pause(true);
		}
	}

	/** Resumes a paused track the way a prepared one starts. */
	void playIfPaused(Intent intent) {

		if(state == State.Paused && player != null) {

			onPrepared(player);
		}
	}

	void stop() {

		releasePlayer();
		setState(State.Stopped);
		releaseAudioFocus();
		stopForeground(true);
		onPlaybackStopped();
	}

	/** Plays the track after the current one in the playlist, or stops after the last. */
	void skip() {

		int next = indexOfCurrentTrack() + 1;

		if(playlist != null && next < playlist.tracks.size()) {

			onPlaybackSkipped();
			prepare(playlist.tracks.get(next).file);
		}
		else {

			stop();
		}
	}

	void rewind() {

		if(playerController != null && playerController.supports(PlayerController.Action.SEEK_TO)) {

			playerController.seekTo(0);
			onPlaybackRewound();
		}
	}

	void setState(State newState) {

		state = newState;
	}

	void setNotificationText(String text) {

		notificationText = text;

		if(state != State.Stopped) {

			notificationManager.notify(NOTIFICATION_ID, buildNotification());
		}
	}

	/** The playlist entry's title of the current track, else the name of its file. */
	String getTrackTitle() {

		int index = indexOfCurrentTrack();

		if(index >= 0) {

			return playlist.tracks.get(index).title;
		}

		return AudioCacheService.fileNameOf(currentFile);
	}

	private int indexOfCurrentTrack() {

		if(playlist != null && currentFile != null) {

			for(int i = 0; i < playlist.tracks.size(); i++) {

				if(currentFile.equals(playlist.tracks.get(i).file)) {

					return i;
				}
			}
		}

		return -1;
	}

	private Notification buildNotification() {

		return new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(notificationText)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setCategory(Notification.CATEGORY_SERVICE)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}

	private void releasePlayer() {

		if(player != null) {

			player.release();
			player = null;
			playerController = null;
		}
	}
}
