package com.Elvelix.Remix.DJ.Mp3;

/**
 * Keeps the playlist the player works from. The playback service itself is not part of this code;
 * the PlaylistManagers tell it about loaded and expanded playlists.
 */
final class AudioService {

	/**
	 * Volatile, so a playlist set on one thread is seen by the others.
	 */
	static volatile Playlist playlist;

	private AudioService() {
	}

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	/**
	 * The collapsed playlist's tracks are being replaced, so the player lets go of it.
	 */
	static void onPlaylistExpanded(Playlist collapsed) {
		// Compared by identity: only this very playlist is dropped, and one loaded in the meantime
		// stays.
		if (playlist == collapsed) {
			playlist = null;
		}
	}
}
