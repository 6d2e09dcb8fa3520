/*
 * A playlist is a value built in one of two ways: PlaylistLoader reads it from a private JSON
 * file, or PlaylistExpander assembles it from parallel arrays. A PlaylistLoader can also be built
 * from a playlist in order to save it. Both helpers carry a volatile state that can be set to
 * CANCELLED from outside, and load and build never replace CANCELLED with a later state. A
 * playlist holds the helper's objects themselves.
 */
package com.calvotro.mp3ke3alquranlengkap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its id, name, the metadata, options, settings and extras that travel with it, and
 * its tracks. It is saved as JSON in the app's private files.
 */
class Playlist {

	static final class Track {

		final String file;
		final String title;
		final String description;
		final String trackType;

		Track(String file, String title, String description, String trackType) {

			this.file = file;
			this.title = title;
			this.description = description;
			this.trackType = trackType;
		}
	}

	final String id;
	final String name;
	final JSONObject metadata;
	final JSONObject options;
	final JSONObject settings;
	final JSONObject extras;
	final List<Track> tracks;

	/**
	 * A later load on the same loader assigns new objects to its fields, so it does not change
	 * this playlist.
	 */
	Playlist(PlaylistLoader loader, Context context) {

		this(loader.id, loader.name, loader.metadata, loader.options, loader.settings, loader.extras, loader.tracks);
	}

	private Playlist(String id, String name, JSONObject metadata, JSONObject options, JSONObject settings,
			JSONObject extras, List<Track> tracks) {

		this.id = id;
		this.name = name;
		this.metadata = metadata;
		this.options = options;
		this.settings = settings;
		this.extras = extras;
		this.tracks = tracks;
	}

	/**
	 * Reads a playlist from, or writes one to, the app's private file of the given name.
	 */
	static final class PlaylistLoader {

		enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

		volatile LoaderState state = LoaderState.PENDING;
		/** When the playlist was saved, in wall-clock milliseconds. */
		long timestamp;

		private String id = "";
		private String name = "";
		private JSONObject metadata = new JSONObject();
		private JSONObject options = new JSONObject();
		private JSONObject settings = new JSONObject();
		private JSONObject extras = new JSONObject();
		private List<Track> tracks = new ArrayList<>();

		PlaylistLoader() { }

		/**
		 * Shares the playlist's objects, so save writes exactly what the playlist holds.
		 */
		PlaylistLoader(Playlist playlist) {

			id = playlist.id;
			name = playlist.name;
			metadata = playlist.metadata;
			options = playlist.options;
			settings = playlist.settings;
			extras = playlist.extras;
			tracks = playlist.tracks;
		}

		boolean isCancelled() {

			return state == LoaderState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file, IOException when it can't be
		 * read or parsed. A loader cancelled meanwhile stays CANCELLED.
		 */
		void load(Context context, String filename) throws IOException {

			// A loader already cancelled reads nothing, throws nothing and keeps its defaults.
			if(isCancelled()) {

				return;
			}
			state = LoaderState.RUNNING;

			try(InputStream in = context.openFileInput(filename)) {

				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				byte[] buffer = new byte[8192];
				for(int n; (n = in.read(buffer)) > 0; ) {

					bytes.write(buffer, 0, n);
				}

				JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				// The opt getters don't throw here: a missing timestamp reads 0, a missing string
				// reads "" and a missing object reads null, so the four JSON objects may end up
				// null.
				timestamp = json.optLong("timestamp");
				id = json.optString("id");
				name = json.optString("name");
				metadata = json.optJSONObject("metadata");
				options = json.optJSONObject("options");
				settings = json.optJSONObject("settings");
				extras = json.optJSONObject("extras");

				tracks = new ArrayList<>();
				JSONArray entries = json.optJSONArray("tracks");
				for(int i = 0; entries != null && i < entries.length(); i++) {

					JSONObject entry = entries.getJSONObject(i);
					tracks.add(new Track(entry.optString("file"), entry.optString("title"),
							entry.optString("description"), entry.optString("trackType")));
				}
			}
			catch(IOException | JSONException exc) {

				if(!isCancelled()) {

					state = LoaderState.FAILED;
				}
				// FileNotFoundException, being an IOException, passes through unwrapped, so
				// callers can tell a missing file apart; a JSONException is wrapped.
				throw (exc instanceof IOException) ? (IOException) exc : new IOException(exc);
			}

			if(!isCancelled()) {

				state = LoaderState.FINISHED;
			}
		}

		/** Writes the playlist stamped with the current time. */
		void save(Context context, String filename) throws IOException {

			// Unlike load, save doesn't check for cancellation and ends FINISHED or FAILED
			// whatever the state was.
			state = LoaderState.RUNNING;

			try(OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {

				JSONArray entries = new JSONArray();
				for(Track track : tracks) {

					entries.put(new JSONObject()
							.put("file", track.file)
							.put("title", track.title)
							.put("description", track.description)
							.put("trackType", track.trackType));
				}

				timestamp = System.currentTimeMillis();
				// org.json drops a key put with null, so a null object from a load is left out and
				// reads back as null again.
				JSONObject json = new JSONObject()
						.put("timestamp", timestamp)
						.put("id", id)
						.put("name", name)
						.put("metadata", metadata)
						.put("options", options)
						.put("settings", settings)
						.put("extras", extras)
						.put("tracks", entries);

				out.write(json.toString().getBytes(StandardCharsets.UTF_8));
			}
			catch(IOException | JSONException exc) {

				state = LoaderState.FAILED;
				throw (exc instanceof IOException) ? (IOException) exc : new IOException(exc);
			}

			state = LoaderState.FINISHED;
		}
	}

	/**
	 * Builds a playlist of the given id and name from entries given as parallel arrays.
	 */
	static final class PlaylistExpander {

		enum ExpanderState { PENDING, RUNNING, FINISHED, CANCELLED }

		volatile ExpanderState state = ExpanderState.PENDING;
		JSONObject metadata;
		JSONObject options;
		JSONObject settings;
		JSONObject extras;

		private final String id;
		private final String name;
		private final List<Track> tracks = new ArrayList<>();

		PlaylistExpander(String id, String name) {

			this.id = id;
			this.name = name;
		}

		/** A title, description or track type missing from a shorter array is left empty. */
		PlaylistExpander addEntries(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {

			// Only the first call moves PENDING to RUNNING. Later calls append to the same list,
			// and a cancelled expander stays CANCELLED.
			if(state == ExpanderState.PENDING) {

				state = ExpanderState.RUNNING;
			}

			for(int i = 0; i < files.length && !isCancelled(); i++) {

				// Cancellation is checked before each entry, so a cancel made during the loop can
				// stop it midway and leave a partial list.
				tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
			}

			return this;
		}

		Playlist build() {

			if(!isCancelled()) {

				state = ExpanderState.FINISHED;
			}

			// A playlist is returned even when cancelled, with the tracks added so far and any of
			// the four objects left unset as null.
			return new Playlist(id, name, metadata, options, settings, extras, tracks);
		}

		void cancel() {

			state = ExpanderState.CANCELLED;
		}

		boolean isCancelled() {

			return state == ExpanderState.CANCELLED;
		}

		private static String entry(String[] entries, int i) {

			// For example, three files with one title give the titles t0, "" and "".
			return i < entries.length ? entries[i] : "";
		}
	}
}
