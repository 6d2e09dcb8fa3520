package com.calvotro.mp3ke3alquranlengkap;

import android.media.MediaPlayer;

/**
 * A playback service's handle on its player, telling which actions the prepared media allows.
 */
class PlayerController {

	enum Action { SEEK_TO }

	private final MediaPlayer player;
	private int duration = -1;

	PlayerController(MediaPlayer player) {

		this.player = player;
	}

	/** Called once the player is prepared, when its media's duration can be read. */
	void prepared() {

		duration = player.getDuration();
	}

	/** Seeking needs prepared media of a known duration; a live stream has none. */
	boolean supports(Action action) {

		return action == Action.SEEK_TO && duration > 0;
	}

	void seekTo(int millisecs) {

		player.seekTo(millisecs);
	}
}
