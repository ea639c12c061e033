/*
 * Drives Audioplayer_1596697796_79732b3bcd under Robolectric against a local HttpServer that
 * serves a tagged file, a plain file, or a 404 for any other path. Tests either let the activity
 * build its playlist from resources or first save a four-track playlist with PlaylistLoader, then
 * check the shown list, the long-press info dialog read from the ID3 tag, the error toast, and
 * that a tap downloads the track into AudioCacheService. tag builds ID3v2 bytes so TrackInfo can
 * also be checked directly.
 */
package com.Elvelix.Remix.DJ.Mp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest
{
	/**
	 * A version 3 tag with artist, album and genre frames, then the bytes of "audio" after the
	 * tag.
	 */
	private static final byte[] TAGGED = concat(tag(3, "TPE1", "Artist", "TALB", "Album", "TCON", "Genre"), "audio".getBytes());
	private static final byte[] PLAIN  = "plain audio data".getBytes();

	private Host host;
	private HttpServer server;
	private String base;
	private Audioplayer_1596697796_79732b3bcd activity;
	private ListView list;

	@Before
	public void setUp() throws Exception
	{
		host = new Host();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange ->
		{
			String path = exchange.getRequestURI().getPath();
			// Any other path, including /missing.mp3 and /radio, gets 404 with no body (length
			// -1).
			byte[] body = path.equals("/tagged.mp3") ? TAGGED : path.equals("/plain.mp3") ? PLAIN : null;
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
			try(OutputStream out = exchange.getResponseBody())
			{	if(body != null) out.write(body);
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void tearDown()
	{
		server.stop(0);
	}

	static byte[] tag(int version, String... frames)
	{
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		for(int i = 0; i < frames.length; i += 2)
		{	byte[] text = frames[i + 1].getBytes(StandardCharsets.UTF_16);
			int size = text.length + 1;
			body.writeBytes(frames[i].getBytes());
			// Version 4 sizes are syncsafe; other versions get a plain 4-byte big-endian size.
			body.writeBytes(version == 4 ? syncsafe(size) : new byte[]{ (byte)(size >> 24), (byte)(size >> 16), (byte)(size >> 8), (byte)size });
			body.writeBytes(new byte[]{ 0, 0, 1 }); // flags, text encoding UTF-16
			body.writeBytes(text);
		}
		// Header: "ID3", version, revision 0, flags 0, then the syncsafe size of all frames
		// together.
		return concat(concat(new byte[]{ 'I', 'D', '3', (byte)version, 0, 0 }, syncsafe(body.size())), body.toByteArray());
	}

	private static byte[] syncsafe(int size)
	{
		// Splits size into four 7-bit groups, highest first; 203 becomes 0, 0, 1, 75.
		return new byte[]{ (byte)(size >> 21 & 0x7f), (byte)(size >> 14 & 0x7f), (byte)(size >> 7 & 0x7f), (byte)(size & 0x7f) };
	}

	private static byte[] concat(byte[] a, byte[] b)
	{
		byte[] all = new byte[a.length + b.length];
		System.arraycopy(a, 0, all, 0, a.length);
		System.arraycopy(b, 0, all, a.length, b.length);
		return all;
	}

	private ActivityController<Audioplayer_1596697796_79732b3bcd> start() throws Exception
	{
		// setup runs create, start and resume; the list fills later, hence the wait below.
		ActivityController<Audioplayer_1596697796_79732b3bcd> controller = Robolectric.buildActivity(Audioplayer_1596697796_79732b3bcd.class).setup();
		activity = controller.get();
		list = activity.findViewById(R.id.track_list);
		assertTrue(host.runUntil(() -> list.getCount() > 0));
		return controller;
	}

	private String[] shownTracks()
	{
		String[] names = new String[list.getCount()];
		// Each adapter item is read as a string, the track title.
		for(int i = 0; i < names.length; i++)
			names[i] = (String)list.getItemAtPosition(i);
		return names;
	}

	/** Saves the playlist the activity will load: tracks on the test server and a stream. */
	private void savePlaylist() throws Exception
	{
		Playlist playlist = new Playlist(Audioplayer_1596697796_79732b3bcd.PLAYLIST_ID, "Test");
		playlist.tracks.add(new AudioItem("Tagged", base + "/tagged.mp3", "", "file"));
		playlist.tracks.add(new AudioItem("Plain", base + "/plain.mp3", "", "file"));
		playlist.tracks.add(new AudioItem("Missing", base + "/missing.mp3", "", "file"));
		playlist.tracks.add(new AudioItem("Radio", base + "/radio", "", AudioItem.TYPE_STREAM));
		// Saved before start so the activity loads these four tracks instead of building its own.
		new Playlist.PlaylistLoader(playlist).save(host.app, Audioplayer_1596697796_79732b3bcd.PLAYLIST_FILENAME);
	}

	private String infoOf(int position) throws Exception
	{
		// Remembers the current dialog so the wait can tell a new one from it; a ProgressDialog
		// shown while the info loads is passed over.
		final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != shown
			&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
		assertTrue(activity.showingInfo && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private String info(String title, String artist, String album, String genre, String path)
	{
		return activity.getString(R.string.track_info_text, title, artist, album, genre, path);
	}

	@Test
	public void startListsTracksExpandedThenLoaded() throws Exception
	{
		String[] expected = host.app.getResources().getStringArray(R.array.playlist_titles);
		ActivityController<Audioplayer_1596697796_79732b3bcd> first = start();
		assertArrayEquals(expected, shownTracks());
		File saved = host.app.getFileStreamPath(Audioplayer_1596697796_79732b3bcd.PLAYLIST_FILENAME);
		// The expanded playlist gets saved to the activity's file.
		assertTrue(host.runUntil(saved::exists));
		first.destroy();

		// Clearing the in-memory playlist makes the second start read the saved file, which status
		// FRESH confirms.
		Audioplayer_1596697796_79732b3bcd_PlaylistManager.setCurrentPlaylist(null);
		start();
		assertArrayEquals(expected, shownTracks());
		assertEquals(PlaylistStatus.FRESH, Audioplayer_1596697796_79732b3bcd_PlaylistManager.readStatus(host.app));
	}

	@Test
	public void longPressShowsTrackInfoFromTag() throws Exception
	{
		savePlaylist();
		start();
		assertEquals(info("Tagged", "Artist", "Album", "Genre", base + "/tagged.mp3"), infoOf(0));
		assertNull(shadowOf(activity).getDialogById(3)); // the progress dialog is gone
	}

	@Test
	public void trackInfoWithoutTagUnreachableOrStream() throws Exception
	{
		savePlaylist();
		start();
		assertEquals(info("Plain", "", "", "", base + "/plain.mp3"), infoOf(1));
		// A stream gets empty fields, like a file without a tag.
		assertEquals(info("Radio", "", "", "", base + "/radio"), infoOf(3));

		// The missing track answers 404, so no dialog appears: a toast and errorSource report the
		// failure.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		assertTrue(host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null));
		assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
		assertEquals(base + "/missing.mp3", activity.errorSource);
	}

	@Test
	public void tagVersionsAndFrames()
	{
		String longArtist = "A".repeat(100); // a v2.4 frame size past 127 is syncsafe
		// TIT2 is skipped; the 100-character artist is 2 + 200 + 1 = 203 bytes, so its syncsafe
		// size has two nonzero bytes.
		TrackInfo info = TrackInfo.fromTag(tag(4, "TIT2", "Title", "TPE1", longArtist, "TCON", "Rock"));
		assertEquals(longArtist, info.artist);
		assertEquals("", info.album);
		assertEquals("Rock", info.genre);
		// Bytes not starting with "ID3" give null.
		assertNull(TrackInfo.fromTag(PLAIN));
	}

	@Test
	public void tapDownloadsTrackIntoCache() throws Exception
	{
		savePlaylist();
		start();
		final String url = base + "/tagged.mp3";
		final AudioCacheService cache = host.service(AudioCacheService.class);
		// Position 0 is the tagged track.
		list.performItemClick(null, 0, 0);
		assertTrue(host.runUntil(() -> cache.isItemCached(url)));
		// The cached file holds exactly the bytes the server sent.
		assertArrayEquals(TAGGED, Files.readAllBytes(new File(cache.getItemPath(url)).toPath()));
	}
}
