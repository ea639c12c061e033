package com.Elvelix.Remix.DJ.Mp3;

/**
 * One track of a playlist: its name, the path (URL or file) it plays from, its description and
 * its type.
 */
public class AudioItem {

	/** The type of a track that is a live stream rather than a file. */
	public static final String TYPE_STREAM = "stream";

	public final String name;
	public final String path;
	public final String description;
	public final String type;

	/**
	 * The fields are final, so a track never changes once built. Nothing here checks them for
	 * null.
	 */
	public AudioItem(String name, String path, String description, String type) {
		this.name = name;
		this.path = path;
		this.description = description;
		this.type = type;
	}
}
