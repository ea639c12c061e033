/*
 * Drives the playlist jobs (load, save, expand, cancel) on both PlaylistManager services by
 * starting intents through a new Host and recording the local broadcasts each manager sends back.
 * forBoth sets the shared fields m, host and got for one manager at a time and then runs the
 * scenario. run clears got, starts the jobs and spins the main looper until enough broadcasts
 * arrive. Intents are built from the manager's own prefix plus the shared extra prefix X, and
 * check compares a broadcast's action and STATUS extra. Results are read back through each
 * manager's set, get, status and busy functions, the player's playlist and the saved files.
 */
package com.Elvelix.Remix.DJ.Mp3;

import static com.Elvelix.Remix.DJ.Mp3.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.*;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.*;
import java.util.*;
import java.util.function.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** The PlaylistManagers' jobs, each scenario run on both managers through intents to the service. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
	/**
	 * Both managers use this one extra prefix, while actions and broadcasts take each manager's
	 * own prefix.
	 */
	private static final String X = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.";
	/**
	 * Each row is name, path, description and type, the order used by the AudioItem constructor
	 * and by assertTracks. The EXPAND job builds its tracks from the resource arrays, so these
	 * rows must match them.
	 */
	private static final String[][] TRACKS = { // res/values/arrays.xml
		{"Track 1", "https://example.com/audio/track01.mp3", "First track", "file"},
		{"Track 2", "https://example.com/audio/track02.mp3", "Second track", "file"},
		{"Radio", "https://example.com/radio/stream", "Live stream", "stream"}};

	/** A manager: service, prefix of its names and prefs file, playlist and status queries. */
	private static final class Manager
	{
		Class<? extends Service> service; String prefix; Consumer<Playlist> set; Supplier<Playlist> get;
		/**
		 * busy holds, in order, the loading-or-expanding, saving-or-expanding and expanding-only
		 * queries, as busyQueriesFollowTheStoredStatus indexes them.
		 */
		Function<ContextWrapper, PlaylistStatus> status; Predicate<ContextWrapper>[] busy;

		@SafeVarargs
		Manager(Class<? extends Service> service, String prefix, Consumer<Playlist> set, Supplier<Playlist> get,
			Function<ContextWrapper, PlaylistStatus> status, Predicate<ContextWrapper>... busy)
		{	this.service = service; this.prefix = prefix; this.set = set; this.get = get; this.status = status; this.busy = busy;
		}
	}

	/**
	 * Each prefix without its trailing dot is also the name of the SharedPreferences file holding
	 * STATUS.
	 */
	private static final Manager[] MANAGERS = {
		new Manager(Audioplayer_1596697796_79732b3bcd_PlaylistManager.class, "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.",
			Audioplayer_1596697796_79732b3bcd_PlaylistManager::setCurrentPlaylist, Audioplayer_1596697796_79732b3bcd_PlaylistManager::getCurrentPlaylist,
			Audioplayer_1596697796_79732b3bcd_PlaylistManager::readStatus, Audioplayer_1596697796_79732b3bcd_PlaylistManager::isLoadingOrExpanding,
			Audioplayer_1596697796_79732b3bcd_PlaylistManager::isSavingOrExpanding, Audioplayer_1596697796_79732b3bcd_PlaylistManager::isExpanding),
		new Manager(Audioplayer_1596691759_1d9779d159_PlaylistManager.class, "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.",
			Audioplayer_1596691759_1d9779d159_PlaylistManager::setLoadedPlaylist, Audioplayer_1596691759_1d9779d159_PlaylistManager::getLoadedPlaylist,
			Audioplayer_1596691759_1d9779d159_PlaylistManager::readStatus, Audioplayer_1596691759_1d9779d159_PlaylistManager::isLoadingOrExpanding,
			Audioplayer_1596691759_1d9779d159_PlaylistManager::isSavingOrExpanding, Audioplayer_1596691759_1d9779d159_PlaylistManager::isExpanding)};

	private interface Scenario { void run() throws Exception; }

	/**
	 * forBoth sets these fields before each scenario. job, check and run read them, so those
	 * helpers work only inside forBoth.
	 */
	private Manager m;
	private Host host;
	private List<Intent> got;

	@Test
	public void expandBuildsTheTracksThenSaves() throws Exception
	{
		forBoth(() -> {
			Playlist collapsed = new Playlist("pl", "Mix");
			collapsed.description = "Hits";
			m.set.accept(collapsed);
			// The player holds the same collapsed object, so the test can see it released after
			// expansion.
			AudioService.playlist = collapsed;
			// Two broadcasts arrive: EXPANDED first, then SAVED, because expand sets
			// SAVE_AFTER_EXPANDING.
			List<Intent> got = run(2, expand("exp"));
			check(got.get(0), "PLAYLIST_EXPANDED", null);
			assertEquals("pl", got.get(0).getStringExtra(X + "PLAYLIST_ID"));
			check(got.get(1), "PLAYLIST_SAVED", null);
			assertEquals("exp", got.get(1).getStringExtra(X + "FILENAME"));
			assertTracks(m.get.get());
			assertEquals("Hits", m.get.get().description);
			assertNull(AudioService.playlist); // the player let go of the collapsed playlist
			Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
			saved.load(host.app, "exp");
			assertTracks(saved.createPlaylist(host.app));

			// An empty filename turns saving off: the next job's broadcast comes next.
			m.set.accept(collapsed);
			// A load with an empty filename answers ERROR, not PLAYLIST_NOT_LOADED, so a missing
			// SAVED shows as ERROR in second place.
			got = run(2, expand(""), load("", 0));
			check(got.get(0), "PLAYLIST_EXPANDED", null);
			check(got.get(1), "ERROR", "ERROR_LOADING");
		});
	}

	@Test
	public void saveThenLoadGivesTheSameTracks() throws Exception
	{
		forBoth(() -> {
			m.set.accept(playlist());
			check(run(1, job("SAVE", "f")).get(0), "PLAYLIST_SAVED", null);
			// The playlist is cleared so the tracks checked next can only come from the file.
			m.set.accept(null);
			// The file was just written and the limit is 60000 ms, so it loads and the status
			// reads FRESH.
			Intent loaded = run(1, load("f", 60000)).get(0);
			check(loaded, "PLAYLIST_LOADED", null);
			assertEquals("pl", loaded.getStringExtra(X + "PLAYLIST_ID"));
			assertTracks(m.get.get());
			assertEquals(FRESH, m.status.apply(host.app));
			assertSame(m.get.get(), AudioService.playlist);
		});
	}

	@Test
	public void loadTellsWhyNothingWasLoaded() throws Exception
	{
		forBoth(() -> {
			long now = System.currentTimeMillis();
			// saveDated rewrites the saved time. An hour back is past the 60000 ms limit, and an
			// hour ahead is also reported STALE.
			saveDated("old", now - 3600000);
			saveDated("future", now + 3600000);
			// A one-byte file exists but doesn't read as a playlist, which gives ERROR_LOADING
			// inside PLAYLIST_NOT_LOADED.
			try(OutputStream out = host.app.openFileOutput("bad", 0))
			{	out.write(1);
			}
			// The broadcasts are checked by index, so they must come back in the order the jobs
			// were started.
			List<Intent> got = run(5, load("old", 60000), load("future", 60000), load("none", 0), load("bad", 0), load("", 0));
			check(got.get(0), "PLAYLIST_NOT_LOADED", "STALE");
			assertEquals("old", got.get(0).getStringExtra(X + "FILENAME"));
			check(got.get(1), "PLAYLIST_NOT_LOADED", "STALE");
			check(got.get(2), "PLAYLIST_NOT_LOADED", "NOT_FOUND");
			check(got.get(3), "PLAYLIST_NOT_LOADED", "ERROR_LOADING");
			check(got.get(4), "ERROR", "ERROR_LOADING");
			assertNull(m.get.get());
		});
	}

	@Test
	public void jobsWithNothingToWorkOnReportErrors() throws Exception
	{
		forBoth(() -> {
			// Host cleared both managers' playlists, so expand and save each have nothing to work
			// on.
			List<Intent> got = run(2, expand("f"), job("SAVE", "f"));
			check(got.get(0), "ERROR", "ERROR_EXPANDING");
			check(got.get(1), "ERROR", "ERROR_SAVING");
			m.set.accept(playlist());
			// Even with a playlist, a null filename makes saving fail.
			check(run(1, job("SAVE", null)).get(0), "ERROR", "ERROR_SAVING");
		});
	}

	@Test
	public void cancelStopsTheQueuedJobs() throws Exception
	{
		forBoth(() -> {
			Playlist collapsed = new Playlist("pl", "Mix");
			m.set.accept(collapsed);
			// Pausing the service's worker looper, read from its mServiceLooper field, lets all
			// four intents queue before any of them runs.
			ShadowLooper worker = shadowOf((Looper)ReflectionHelpers.getField(host.service(m.service), "mServiceLooper"));
			worker.pause();
			host.start(load("f", 0));
			host.start(expand("f"));
			// CANCEL ends the load and the expansion queued ahead of it, and the SAVE after it
			// still runs.
			host.start(job("CANCEL", null));
			host.start(job("SAVE", null));
			worker.unPause();
			// No new jobs are started here; run only waits for the three broadcasts from the
			// intents already queued.
			List<Intent> got = run(3);
			check(got.get(0), "ERROR", "CANCELLED_LOADING");
			check(got.get(1), "ERROR", "CANCELLED_EXPANDING");
			check(got.get(2), "ERROR", "ERROR_SAVING"); // the cancelled expansion reports nothing more
			// The cancelled expansion leaves the collapsed playlist in place.
			assertSame(collapsed, m.get.get());
		});
	}

	@Test
	public void busyQueriesFollowTheStoredStatus() throws Exception
	{
		forBoth(() -> {
			// The file name is the prefix without its dot, and STATUS holds a PlaylistStatus name.
			SharedPreferences prefs = host.app.getSharedPreferences(m.prefix.substring(0, m.prefix.length() - 1), 0);
			for(PlaylistStatus s : PlaylistStatus.values())
			{	prefs.edit().putString("STATUS", s.name()).commit();
				// The status name labels any failure. For example, EXPANDING makes all three
				// queries true and SAVING only the second.
				assertEquals(s.name(), s == LOADING || s == EXPANDING, m.busy[0].test(host.app));
				assertEquals(s.name(), s == SAVING || s == EXPANDING, m.busy[1].test(host.app));
				assertEquals(s.name(), s == EXPANDING, m.busy[2].test(host.app));
			}
		});
	}

	/** Runs the scenario for each manager with a new host and a recorder of its broadcasts. */
	private void forBoth(Scenario scenario) throws Exception
	{
		for(Manager each : MANAGERS)
		{	m = each;
			host = new Host();
			// heard stays tied to this round's list while got is reassigned in the next round.
			List<Intent> heard = got = new ArrayList<>(); // the last manager's late broadcasts stay out
			IntentFilter filter = new IntentFilter();
			for(String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"})
				filter.addAction(m.prefix + "broadcast." + name);
			// IntentFilter.match rejects an intent carrying a category the filter lacks, so
			// DEFAULT is listed.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			// The new Host cleared the LocalBroadcastManager singleton, so no earlier manager's
			// receiver hears these broadcasts.
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{	heard.add(intent);
				}
			}, filter);
			// The service's simple name shows which manager failed.
			try
			{	scenario.run();
			}
			catch(AssertionError e)
			{	throw new AssertionError(m.service.getSimpleName() + ": " + e.getMessage(), e);
			}
		}
	}

	/** Starts the jobs as the app does; returns the broadcasts once there are n. */
	private List<Intent> run(int n, Intent... jobs) throws Exception
	{
		// Clearing first makes n count only broadcasts that arrive after this call starts.
		got.clear();
		for(Intent job : jobs)
			host.app.startService(job);
		// runUntil gives up after ten seconds, and the message then lists what did arrive.
		assertTrue("got " + got, host.runUntil(() -> got.size() >= n));
		// A copy, so the next run's clear doesn't empty a list the scenario still holds.
		return new ArrayList<>(got);
	}

	private Intent job(String action, String filename)
	{
		// A null filename is still put, as a null extra.
		return new Intent(m.prefix + "action." + action, null, host.app, m.service).putExtra(X + "FILENAME", filename);
	}

	private Intent load(String filename, long maxAgeMillis)
	{
		return job("LOAD", filename).putExtra(X + "MAX_AGE_MILLISECS", maxAgeMillis);
	}

	private Intent expand(String filename)
	{
		// SAVE_AFTER_EXPANDING makes the job save under the given filename once the tracks are
		// built.
		return job("EXPAND", filename).putExtra(X + "FILES_RES_ID", R.array.playlist_files)
			.putExtra(X + "TITLES_RES_ID", R.array.playlist_titles).putExtra(X + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
			.putExtra(X + "TRACK_TYPES_RES_ID", R.array.playlist_track_types).putExtra(X + "SAVE_AFTER_EXPANDING", true);
	}

	private void check(Intent broadcast, String name, String status)
	{
		assertEquals(m.prefix + "broadcast." + name, broadcast.getAction());
		// A null status means the broadcast must carry no STATUS extra.
		assertEquals(status, broadcast.getStringExtra(X + "STATUS"));
	}

	/** Saves playlist() dated savedTimeMillis (written after the file's version int). */
	private void saveDated(String filename, long savedTimeMillis) throws IOException
	{
		new Playlist.PlaylistLoader(playlist()).save(host.app, filename);
		try(RandomAccessFile file = new RandomAccessFile(host.app.getFileStreamPath(filename), "rw"))
		{	file.seek(4);
			file.writeLong(savedTimeMillis);
		}
	}

	private static Playlist playlist()
	{
		Playlist playlist = new Playlist("pl", "Mix");
		for(String[] t : TRACKS)
			playlist.tracks.add(new AudioItem(t[0], t[1], t[2], t[3]));
		return playlist;
	}

	private static void assertTracks(Playlist playlist)
	{
		// Each track is mapped back to a row, so the count, the order and every field must equal
		// TRACKS.
		assertArrayEquals(TRACKS, playlist.tracks.stream().map(t -> new String[] {t.name, t.path, t.description, t.type}).toArray());
	}
}
