/*
 * A soundboard player built on AudioService. onStartCommand maps action strings to the inherited
 * play, pause, skip, stop, rewind and URL operations. play first rewinds a track that is already
 * playing. Audio focus goes through audioFocusHelper, using a cached AudioFocusRequest on Android
 * O and later and the music stream on older versions. A receiver registered in onCreate and
 * removed in onDestroy turns headphone unplugging into a pause. onPrepared marks the state Playing
 * and starts playback.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService { 
	
	@Override
	final int getStreamTypeId() {
		
		return AudioAttributes.USAGE_MEDIA;
	}

	@Override
	final int getSourceTypeId() {
		
		return AudioAttributes.CONTENT_TYPE_MUSIC;
	}
	
	@Override
	protected final void onTrackSelected(String file) { }

	@Override
	protected final void onProgressUpdate(String file, long duration) { }	
	
	@Override
	final void play(Intent intent) {
		
		// When a track is already playing, move the current 
		// player back to the start before playing the new intent
		
		if(state == AudioService.State.Playing) {
			
			if(playerController != null) {
				
				if(playerController.supports(PlayerController.Action.SEEK_TO)) {
					
					playerController.seekTo(0);
				}
			}
		}
		
		super.play(intent);
	}
	
	@Override
	protected final void onPlaybackPaused() { }

	@Override
	protected final void onPlaybackStopped() { }	
	
	@Override
	protected final void onPlaybackSkipped() { }
	
	@Override
	protected final void onPlaybackRewound() { }	

	@Override
	public final String getPlayAction() {
		
		return "com.calvotro.mp3ke3alquranlengkap.soundboard.action.PLAY";
	}	
	
	@Override
	public final String getPauseAction() {
		
		return "com.calvotro.mp3ke3alquranlengkap.soundboard.action.PAUSE";
	}	
	
	@Override
	public final String getStopAction() {
		
		return "com.calvotro.mp3ke3alquranlengkap.soundboard.action.STOP";
	}	
	
	@Override
	public final String getSkipAction() {
		
		return "com.calvotro.mp3ke3alquranlengkap.soundboard.action.SKIP";
	}
	
	@Override
	public final String getRewindAction() {
		
		return "com.calvotro.mp3ke3alquranlengkap.soundboard.action.REWIND";
	}	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// A null intent and unknown actions are ignored. START_NOT_STICKY keeps the system from
		// recreating the service after killing it, unless intents are pending.
		if(intent != null) {
			
			String action = intent.getAction();
			
			if("com.calvotro.mp3ke3alquranlengkap.soundboard.action.PLAY".equals(action)) {
				
				play(intent);
			}
			else if("com.calvotro.mp3ke3alquranlengkap.soundboard.action.PAUSE".equals(action)) {
				
				pause(true);
			}
			else if("com.calvotro.mp3ke3alquranlengkap.soundboard.action.SKIP".equals(action)) {
				
				skip();
			}
			else if("com.calvotro.mp3ke3alquranlengkap.soundboard.action.STOP".equals(action)) {
				
				stop();
			}
			else if("com.calvotro.mp3ke3alquranlengkap.soundboard.action.REWIND".equals(action)) {
				
				rewind();
			}
			else if("com.calvotro.mp3ke3alquranlengkap.soundboard.action.URL".equals(action)) {				
								
				playUrl(intent);				
			}
			else if("com.calvotro.mp3ke3alquranlengkap.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
				
				pauseIfPlaying();
			}
			else if("com.calvotro.mp3ke3alquranlengkap.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
				
				playIfPaused(intent);
			}			
		}
		
		return START_NOT_STICKY;
	}	
	
	@Override
	final void requestAudioFocus() {
		
		// audioFocus becomes Focused only when the helper reports success, so a failed request is
		// tried again on the next call.
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
		
			if(audioFocus != AudioFocus.Focused) {
				
				if(audioFocusHelper != null) {
		
					if(audioFocusHelper.requestFocus(getAudioFocusRequest())) {
		
						audioFocus = AudioFocus.Focused;					
					}
				}
			}
		}
		else {
			
			if(audioFocus != AudioFocus.Focused) {
				
				if(audioFocusHelper != null) {
		
					if(audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC)) {
		
						audioFocus = AudioFocus.Focused;
					}
				}
			}
		}
	}

	@Override
	final void releaseAudioFocus() {
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
			
			// On a failed abandon, audioFocus stays Focused.
			if(audioFocus == AudioFocus.Focused) {
				
				if(audioFocusHelper != null) {
					
					// Passes the same cached request object that was used to gain focus.
					if(audioFocusHelper.abandonFocusRequest(getAudioFocusRequest())) {
						
						audioFocus = AudioFocus.NoFocus;
					}
				}			
			}
		}
		else {
			
			if(audioFocus == AudioFocus.Focused) {
				
				if(audioFocusHelper != null) {
					
					if(audioFocusHelper.abandonFocus()) {
						
						audioFocus = AudioFocus.NoFocus;
					}
				}				
			}
		}
	}	
	
	@Override
	final AudioFocusRequest getAudioFocusRequest() {
		
		// The request is built once and cached, so requesting and abandoning share one instance.
		// It asks for transient, may-duck focus and accepts a delayed grant.
		// setWillPauseWhenDucked(true) routes ducking to the listener rather than to the system.
		if(audioFocusRequest == null) {

			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)		
					.setAudioAttributes(getAudioAttributes())
					.setAcceptsDelayedFocusGain(true)
					.setWillPauseWhenDucked(true)
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		
		return audioFocusRequest;
	}
	
	protected AudioFocusRequest audioFocusRequest = null;
	
	/**
	 * Handles headphones coming unplugged.
	 */
	private BroadcastReceiver noisyReceiver = new BroadcastReceiver() {	
		
	    @Override
	    public final void onReceive(Context ctx, Intent intent) {
	    	
	        if(intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
	        	
	            // pause audio
	            Intent pauseIntent = new Intent("com.calvotro.mp3ke3alquranlengkap.soundboard.action.PAUSE", 
	            		null, ctx, AudioService.class);
	            
	            // onStartCommand is called directly, so the PAUSE action alone selects
	            // pause(true). The target class given to the Intent plays no part in dispatch.
	            pauseIntent.putExtra("com.calvotro.mp3ke3alquranlengkap.extra.IGNORE_PAUSE_IF_STOPPED", true);
	            
	            onStartCommand(pauseIntent, 0, 0);	            
	        }
	    }
	};		
	
	@Override
	public IBinder onBind(Intent intent) {

		return new ServiceBinder<SoundboardService>(this);		
	}
	
	@Override
	public void onCreate () {
		
		super.onCreate();

		try {
		
			// Registered on the application context and matched by the unregister in onDestroy.
			// Exceptions are swallowed, and unregistering a receiver that was never registered
			// throws, which the catch there absorbs.
			getApplicationContext().registerReceiver(noisyReceiver, 
					new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		}
		catch(Exception exc) { /* Do nothing */ }
	}
	
	@Override
	public void onDestroy() {
		
		super.onDestroy();
		
		try {

			getApplicationContext().unregisterReceiver(noisyReceiver);
		}
		catch(Exception exc) { /* Do nothing */ }		
	}		
	
	@Override
	public void onPrepared(MediaPlayer mp) {
		
		// The state is set to Playing before startPlayback. The notification reads as the track
		// title followed by the playing string in parentheses.
		setState(AudioService.State.Playing);
		
		setNotificationText(getTrackTitle() + " (" + 
				getString(R.string.audio_notification_playing) + ")");
		
		// Start playing after MediaPlayer has prepared
		
		startPlayback();
	}	
	
}
