/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a field
 * and in private SharedPreferences, so other components can ask isLoading, isExpanding or isSaving
 * without talking to the service. A loaded or expanded playlist is kept in the static
 * currentPlaylist, which expand and save read, so those need an earlier load or a call to
 * setCurrentPlaylist. Cancel requests are acted on in onStartCommand on the main thread, setting
 * flags that the worker checks after loading or expanding.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass that handles asynchronous loading, expanding and saving of
 * playlists on a background thread and passes the resulting
 * playlist data back to its clients.
 */
public class PlaylistManager extends IntentService
{
	/**
	 * Shared by the action names and the broadcast names; getActionPrefix hands it to receivers
	 * that match on it.
	 */
	private static final String ACTION_PREFIX = "com.calvotro.mp3ke3alquranlengkap.Audioplayer_1603581933_535ba7c353.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_FILENAME = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "com.calvotro.mp3ke3alquranlengkap.PlaylistManager.extra.STATUS";
	private static final String DEFAULT_STATUS_KEY = "STATUS";
	private static final String PREFERENCES_FILENAME = "com.calvotro.mp3ke3alquranlengkap.Audioplayer_1603581933_535ba7c353.PlaylistManager";
	/**
	 * Static, so it outlives a single service instance and links a load to a later expand or save.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy change these from the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, so once a cancel arrives, later load and expand requests handled by
	 * the same instance report cancellation.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;

	public PlaylistManager()
	{
		super(PlaylistManager.class.getSimpleName());
	}


	/**
	 * A maximum age of 0 turns off the age check in loadPlaylist, so any successfully read file is
	 * accepted.
	 */
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	// Returns extracted playlist - null if can't be loaded
	private Playlist loadPlaylist(String json_filename, long max_age_millisecs)
	{
		Playlist result = null;

		loader = new Playlist.PlaylistLoader();
		if (loader != null)
		{
			try
			{
				long currentTimeMillis = System.currentTimeMillis();
				loader.load(this, json_filename);

				if (!loader.isCancelled() && loader.state != Playlist.PlaylistLoader.LoaderState.FAILED)
				{
					// A positive maximum age rejects playlists that are too old or whose age is invalid.

					long age_millisecs = currentTimeMillis - loader.timestamp;
					if (max_age_millisecs <= 0 || (age_millisecs >= 0 && age_millisecs <= max_age_millisecs))
					{
						result = new Playlist(loader, this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.playlistLoaded(result);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (loader.state == Playlist.PlaylistLoader.LoaderState.FAILED)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException fnfx)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException iox)
			{
				iox.printStackTrace();

				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Enum.valueOf throws
	 * IllegalArgumentException if the stored text does not name a constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains(DEFAULT_STATUS_KEY))
		{
			String prefValue = preferences.getString(DEFAULT_STATUS_KEY, PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(prefValue);
		}

		return result;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast, so
	 * a save request with no loaded playlist still answers its caller. On success the status
	 * becomes SAVED and a saved broadcast carries the filename.
	 */
	private void savePlaylist(Playlist playlist_, String filename)
	{
		if (playlist_ == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		loader = new Playlist.PlaylistLoader(playlist_);
		if (loader == null)
		{
			return;
		}

		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);

			sendSavedBroadcast(filename);
		}
		catch (IOException iox)
		{
			iox.printStackTrace();

			setStatus(PlaylistStatus.ERROR_SAVING);
			sendErrorBroadcast(filename, null);
		}
	}

	/**
	 * commit writes before returning, so a readStatus call made right after sees the new value.
	 */
	private void setStatus(PlaylistStatus status_)
	{
		status = status_;
		saveStatus(DEFAULT_STATUS_KEY, status_);
	}

	private void sendSavedBroadcast(String filename)
	{
		Intent intent = new Intent();
		intent.setAction(PlaylistManager.BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status_)
	{
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status_.name());
				editor.commit();
			}
		}
	}

	/**
	 * Carries the current status name so receivers can tell which step failed; filename and
	 * playlist id are added only when known.
	 */
	private void sendErrorBroadcast(String filename, String playlistID)
	{
		Intent intent = new Intent();
		intent.setAction(PlaylistManager.BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(PlaylistManager.EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			intent.putExtra(PlaylistManager.EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING counts as loading here and as saving in isSaving, as an expand may also save its
	 * result.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status_ = readStatus(context);
		return (status_ == PlaylistStatus.LOADING || status_ == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context)
	{
		PlaylistStatus status_ = readStatus(context);
		return (status_ == PlaylistStatus.SAVING || status_ == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A loader that is saving is left alone, while a pending or running load or expansion is
	 * marked cancelled before the service goes away.
	 */
	@Override
	public void onDestroy()
	{
		if (status != PlaylistStatus.SAVING)
		{
			if (loader != null)
			{
				if (loader.state == Playlist.PlaylistLoader.LoaderState.PENDING || loader.state == Playlist.PlaylistLoader.LoaderState.RUNNING)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}

		if (expander != null)
		{
			if (expander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || expander.state == Playlist.PlaylistExpander.ExpanderState.RUNNING)
			{
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * Load, expand or save the playlist and broadcast the result
	 * @param intent The value passed to {@link
	 *               Context#startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// Recorded before the filename is checked, so readers see LOADING even for a
				// request that fails at once.
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent. Intents from
				// createLoadIntent pass 0.
				long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					sendErrorBroadcast(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, max_age_millisecs);
				// Checked before the result, so a cancelled load reports CANCELLED_LOADING even if
				// a playlist came back.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					sendErrorBroadcast(filename, null);

					return;
				}

				if (playlist == null)
				{
					// The status extra tells receivers why nothing was loaded, such as NOT_FOUND,
					// STALE or ERROR_LOADING.
					Intent intent_ = new Intent();
					intent_.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					intent_.addCategory(Intent.CATEGORY_DEFAULT);
					intent_.putExtra(EXTRA_STATUS, status.name());
					intent_.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(intent_);
					return;
				}

				if (playlist != null)
				{
					Intent intent_ = new Intent();
					intent_.setAction(PlaylistManager.BROADCAST_PLAYLIST_LOADED);
					intent_.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before broadcasting so a receiver that sends an expand or save right
					// away finds this playlist.
					currentPlaylist = playlist;
					intent_.putExtra(EXTRA_FILENAME, filename);
					intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(intent_);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				// Read once so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, null);
					return;
				}

				final String playlistID = sourcePlaylist.id;
				// Each extra must name a string-array resource; an absent one becomes 0, which is
				// no valid resource id, so getStringArray throws.
				int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, since the empty string does not equal null;
				// with the flag set, savePlaylist then rejects the null name with ERROR_SAVING.
				boolean save_after_expanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				Playlist playlist = null;

				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, sourcePlaylist.id);
					return;
				}
				// If current playlist can be expanded, expand it
				else if (sourcePlaylist != null)
				{
					Resources resources = getResources();
					if (resources != null)
					{
						expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
						if (expander != null)
						{
							String[] file_entries = resources.getStringArray(files_res_id);
							String[] title_entries = resources.getStringArray(titles_res_id);
							String[] description_entries = resources.getStringArray(descriptions_res_id);
							String[] track_type_entries = resources.getStringArray(track_types_res_id);
							// Id and name go to the expander's constructor and these four values
							// are copied over, so the expanded playlist keeps the source's
							// configuration.
							expander.metadata = sourcePlaylist.metadata;
							expander.options = sourcePlaylist.options;
							expander.settings = sourcePlaylist.settings;
							expander.extras = sourcePlaylist.extras;
							playlist = expander.addEntries(file_entries, title_entries, description_entries, track_type_entries).build();
						}
					}
				}

				if (expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					sendErrorBroadcast(null, playlistID);

					return;
				}

				// EXPANDED is recorded and broadcast first; a requested save then moves the status
				// on to SAVING and then SAVED or ERROR_SAVING.
				if (playlist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.playlistExpanded(playlist);

					// Now that expanded and we have playlists, can broadcast expanded playlist

					if (playlist != null)
					{
						Intent intent_ = new Intent();
						intent_.setAction(PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
						intent_.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						intent_.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(intent_);
					}

					if (save_after_expanding)
					{
						savePlaylist(playlist, filename);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					sendErrorBroadcast(null, playlistID);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				// Uses whatever currentPlaylist holds; if none is loaded, savePlaylist answers
				// with ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(currentPlaylist, filename);
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand
			}
		}
	}

	/**
	 * Cancel is handled here on the main thread because onHandleIntent runs queued intents one at
	 * a time and would see the cancel only after the current work had finished. The intent is
	 * still passed on to the superclass, where it reaches onHandleIntent and does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (loader != null)
				{
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}

				if (expander != null)
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
