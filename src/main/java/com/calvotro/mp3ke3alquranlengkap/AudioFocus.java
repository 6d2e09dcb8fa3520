package com.calvotro.mp3ke3alquranlengkap;

/**
 * Whether a playback service holds audio focus.
 */
enum AudioFocus {

	Focused,
	NoFocus
}
