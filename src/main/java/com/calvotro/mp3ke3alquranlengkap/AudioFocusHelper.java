package com.calvotro.mp3ke3alquranlengkap;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * Asks AudioManager for audio focus on behalf of a playback service, and pauses that service
 * when the focus is lost.
 */
class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

	private final AudioService service;
	private final AudioManager audioManager;

	AudioFocusHelper(AudioService service) {

		this.service = service;
		this.audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
	}

	boolean requestFocus(AudioFocusRequest request) {

		return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	boolean requestFocus(int streamType) {

		return audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN)
				== AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	boolean abandonFocusRequest(AudioFocusRequest request) {

		return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@SuppressWarnings("deprecation")
	boolean abandonFocus() {

		return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

		// Every loss, ducking included, pauses: the request asks to be told instead of ducked.
		if(focusChange == AudioManager.AUDIOFOCUS_LOSS
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
				|| focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {

			service.audioFocus = AudioFocus.NoFocus;
			service.pause(false);
		}
	}
}
