/*
 * Holds a playlist's fields and tracks, with two helpers that produce one: PlaylistExpander copies
 * its fields and parallel track arrays into a new Playlist, and PlaylistLoader writes a Playlist
 * to a private app file as a versioned binary record and reads it back. Both helpers keep a
 * volatile state that another thread can set to a cancelled value; loading and building check it
 * between steps and then stop, leaving their result unset. Saving stores null text fields as empty
 * strings, so a save and load turns null into "".
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. A collapsed playlist has no tracks yet; PlaylistExpander builds the
 * expanded one, PlaylistLoader saves it to an app file and loads it back.
 */
public class Playlist {

	public final String id;
	public final String name;
	public String description;
	public String category;
	public String coverImage;
	public int sortOrder;
	/**
	 * The list is final but mutable; the loader and expander fill it after construction, and
	 * callers add tracks to it directly.
	 */
	public final List<AudioItem> tracks = new ArrayList<AudioItem>();

	public Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}


	/**
	 * Saves a playlist with its save time to an app file and loads it back.
	 */
	public static class PlaylistLoader {

		public enum LoaderState { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

		/**
		 * Written first and checked first on load; any other leading int makes load throw before
		 * reading further, so a change to the record layout needs a new value here.
		 */
		private static final int FILE_VERSION = 1;

		/**
		 * Volatile so a CANCELLED set from another thread is seen by the checks inside load; load
		 * never overwrites CANCELLED with LOADED or FAILED.
		 */
		public volatile LoaderState state = LoaderState.IDLE;
		public long savedTimeMillis;
		private Playlist playlist;

		public PlaylistLoader() {
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the playlist in filename; a missing file throws FileNotFoundException. A cancel
		 * stops reading between tracks.
		 */
		public void load(Context context, String filename) throws IOException {
			state = LoaderState.LOADING;
			// The read order must match save exactly: version, save time, id, name, description,
			// category, cover image, sort order, track count, then four strings per track in name,
			// path, description, type order.
			try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
				if (in.readInt() != FILE_VERSION) {
					throw new IOException("unknown playlist file version");
				}
				savedTimeMillis = in.readLong();
				Playlist loaded = new Playlist(in.readUTF(), in.readUTF());
				loaded.description = in.readUTF();
				loaded.category = in.readUTF();
				loaded.coverImage = in.readUTF();
				loaded.sortOrder = in.readInt();
				// A zero or negative count reads no tracks and gives an empty playlist.
				for (int count = in.readInt(); count > 0; count--) {
					if (isCancelled()) {
						// Returning here skips the assignment below, so createPlaylist still
						// returns whatever playlist this loader held before.
						return;
					}
					loaded.tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
				}
				playlist = loaded;
				if (!isCancelled()) {
					state = LoaderState.LOADED;
				}
			} catch (IOException e) {
				// The stream is already closed by try-with-resources; the exception is rethrown so
				// the caller sees why loading ended.
				if (!isCancelled()) {
					state = LoaderState.FAILED;
				}
				throw e;
			}
		}

		/**
		 * Returns the playlist given to the constructor or the last one fully read; the context is
		 * not used.
		 */
		public Playlist createPlaylist(Context context) {
			return playlist;
		}

		/**
		 * Writes the playlist and the time of saving to filename.
		 */
		public void save(Context context, String filename) throws IOException {
			state = LoaderState.SAVING;
			// Taken before the file is opened, so the stored time is when saving started.
			savedTimeMillis = System.currentTimeMillis();
			try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
				out.writeInt(FILE_VERSION);
				out.writeLong(savedTimeMillis);
				writeText(out, playlist.id);
				writeText(out, playlist.name);
				writeText(out, playlist.description);
				writeText(out, playlist.category);
				writeText(out, playlist.coverImage);
				out.writeInt(playlist.sortOrder);
				// The count goes before the tracks so load knows how many four-string records
				// follow.
				out.writeInt(playlist.tracks.size());
				for (AudioItem track : playlist.tracks) {
					writeText(out, track.name);
					writeText(out, track.path);
					writeText(out, track.description);
					writeText(out, track.type);
				}
				state = LoaderState.SAVED;
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}

		private static void writeText(DataOutputStream out, String text) throws IOException {
			// writeUTF throws UTFDataFormatException for text over 65535 encoded bytes, which ends
			// save in FAILED.
			out.writeUTF(text != null ? text : "");
		}

		public boolean isLoading() {
			return state == LoaderState.LOADING;
		}

		public boolean isSaving() {
			return state == LoaderState.SAVING;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		public boolean hasFailed() {
			return state == LoaderState.FAILED;
		}
	}


	/**
	 * Builds the expanded playlist from the arrays of track files, titles, descriptions and types.
	 */
	public static class PlaylistExpander {

		private enum ExpanderState { PREPARING, BUILDING, BUILT, CANCELLED }

		private final String id;
		private final String name;
		public String description;
		public String category;
		public String coverImage;
		public int sortOrder;
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();
		private volatile ExpanderState state = ExpanderState.PREPARING;

		public PlaylistExpander(String id, String name) {
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// titles, descriptions and trackTypes must be at least as long as files; extra entries
			// are ignored. A cancel stops adding at the next index.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
			}
			return this;
		}

		/**
		 * Returns null when cancelled.
		 */
		public Playlist build() {
			if (isCancelled()) {
				return null;
			}
			state = ExpanderState.BUILDING;
			Playlist playlist = new Playlist(id, name);
			playlist.description = description;
			playlist.category = category;
			playlist.coverImage = coverImage;
			playlist.sortOrder = sortOrder;
			// Copies the references, so later addTracks calls do not change a playlist already
			// built, though both share the same AudioItem objects.
			playlist.tracks.addAll(tracks);
			// A cancel arriving during the copy still yields null, and the state stays CANCELLED.
			if (isCancelled()) {
				return null;
			}
			state = ExpanderState.BUILT;
			return playlist;
		}

		public boolean isPreparing() {
			return state == ExpanderState.PREPARING;
		}

		public boolean isBuilding() {
			return state == ExpanderState.BUILDING;
		}

		public boolean isCancelled() {
			return state == ExpanderState.CANCELLED;
		}

		public void cancel() {
			state = ExpanderState.CANCELLED;
		}
	}
}
