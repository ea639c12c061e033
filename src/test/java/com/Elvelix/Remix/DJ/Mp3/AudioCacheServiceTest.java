/*
 * Exercises AudioCacheService under Robolectric, first through the CacheServiceApi its binder
 * hands out and then end to end with FileDownloader fetching from a local HttpServer. setUp
 * registers one local receiver that records every cache broadcast and progress intent in got, and
 * the tests wait through host.runUntil for the broadcasts or item states they expect. The served
 * body is released in two parts around gate, so a test can hold a download in DOWNLOADING, cancel
 * it or switch caches, and then let it finish. Saved cache files are read back through
 * AudioCacheMap to check what the service persisted.
 */
package com.Elvelix.Remix.DJ.Mp3;

import static com.Elvelix.Remix.DJ.Mp3.CacheItem.CacheState.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * P is the package prefix, X the prefix of extra names and B the prefix of cache broadcast
	 * actions.
	 */
	private static final String P = "com.Elvelix.Remix.DJ.Mp3.", X = P + "extra.", B = P + "AudioCache.broadcast.";
	private final byte[] body = new byte[20000];
	private final List<Intent> got = new ArrayList<>();
	private Host host;
	private AudioCacheService service;
	private CacheServiceApi api;
	private Notification progress;  // the download notification as it was when PROGRESS was handled
	private HttpServer server;
	/**
	 * Starts open (count 0) so serve sends the whole body at once; tests that replace it with a
	 * count of 1 hold each response after 1000 bytes. Volatile because the server thread reads it.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);

	@Before
	public void setUp() throws Exception
	{
		// Multiplying by 31 and truncating to a byte makes neighbouring bytes differ, so a file
		// with missing or shifted parts fails the array comparison.
		for(int i = 0; i < body.length; i++) body[i] = (byte)(i * 31);
		host = new Host();
		service = host.service(AudioCacheService.class);
		api = api(service);
		IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
		for(String a : new String[]{"STATUS_CHANGE", "ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "ERROR", "SAVED", "LOADED"})
			filter.addAction(B + a);
		// A filter matches only intents whose categories it lists, so this admits broadcasts that
		// carry the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{	got.add(intent);
				if(intent.getAction().endsWith("PROGRESS"))
					progress = shadowOf(host.app.getSystemService(NotificationManager.class)).getNotification(R.id.audio_download_notification);
			}
		}, filter);
	}

	@After
	public void tearDown()
	{
		// Opens the gate first so a handler still waiting in serve can return before the server
		// stops.
		gate.countDown();
		if(server != null) server.stop(0);
	}

	@SuppressWarnings("unchecked")
	private static CacheServiceApi api(AudioCacheService service)
	{
		// Same-process binding: onBind returns the ServiceBinder, whose service is the API the
		// tests call.
		return ((ServiceBinder<CacheServiceApi>)service.onBind(new Intent())).getService();
	}

	private List<Intent> got(String name)
	{
		List<Intent> list = new ArrayList<>();
		for(Intent intent : got)
			if(intent.getAction().equals(B + name)) list.add(intent);
		return list;
	}

	private String last(String name, String extra)
	{
		List<Intent> list = got(name);
		// The newest broadcast with that action; throws IndexOutOfBoundsException when none was
		// received.
		return list.get(list.size() - 1).getStringExtra(X + extra);
	}

	private boolean downloaderStarted()
	{
		// Robolectric records each startService call, so this tells whether FileDownloader was
		// ever requested.
		return shadowOf(host.app).getAllStartedServices().stream()
			.anyMatch(intent -> intent.getComponent().getClassName().equals(FileDownloader.class.getName()));
	}

	private CacheItem.CacheState state(String uri) { return api.getCacheItem(uri).state; }

	/**
	 * Nothing in these tests serves loopback port 1; such URIs only drive the service's
	 * bookkeeping.
	 */
	private static String uri(String name) { return "http://127.0.0.1:1/" + name; }

	/** Serves body (its first 1000 bytes, then the rest once gate opens) with type and code. */
	private String serve(String path, String type, int code) throws IOException
	{
		// One server on a free port (0) is shared by every path a test serves; each call adds a
		// context.
		if(server == null)
		{	server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.start();
		}
		server.createContext(path, exchange ->
		{	exchange.getResponseHeaders().set("Content-Type", type);
			// The full length is declared up front, so the client expects 20000 bytes even while
			// the rest waits on gate.
			exchange.sendResponseHeaders(code, body.length);
			try(OutputStream out = exchange.getResponseBody())
			{	out.write(body, 0, 1000);
				out.flush();
				// Waits at most 10 seconds, so a test that never opens the gate still lets the
				// response finish.
				gate.await(10, TimeUnit.SECONDS);
				out.write(body, 1000, body.length - 1000);
			}
			catch(InterruptedException e) {}
		});
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Makes a registered map the current cache, as the activity's selectCache does. */
	private AudioCacheMap use(String name)
	{
		// Default capacity and no eviction listener.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		AudioCacheService.registerCache(name, map);
		api.selectCache(name);
		return map;
	}

	/** Selects cache "main" holding uri as downloaded, with its file; returns the file's path. */
	private String cached(String uri) throws IOException
	{
		// The file is named after the last path segment, so ".../a.mp3" becomes a.mp3 in the cache
		// directory.
		File file = new File(api.getCacheDirectory(), uri.substring(uri.lastIndexOf('/') + 1));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), body);
		// Path, flag and DOWNLOADED together are what later tests treat as a finished download.
		AudioCacheMap map = new AudioCacheMap(10, null);
		map.setPath(uri, file.getPath());
		map.setFlag(uri, true);
		map.setState(uri, DOWNLOADED);
		AudioCacheService.registerCache("main", map);
		api.selectCache("main");
		return file.getPath();
	}

	private void write(String name, AudioCacheMap map) throws IOException
	{
		// Mode 0 is MODE_PRIVATE.
		try(OutputStream out = host.app.openFileOutput(name, 0)) { map.writeTo(out); }
	}

	private AudioCacheMap read(String name) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(10, null);
		try(InputStream in = host.app.openFileInput(name)) { map.readFrom(in); }
		return map;
	}

	private void startService(String action, String filename)
	{
		// An explicit intent carrying the action and cache file name, the way a start request
		// reaches the service outside the bound API.
		host.app.startService(new Intent(P + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
			.putExtra(X + "FILENAME", filename));
	}

	// ---- the bound API ----

	@Test
	public void downloadQueuesItemPutsNotificationUpAndStartsDownloader()
	{
		use("main");
		String uri = uri("a.mp3");
		assertTrue(api.download(uri));
		assertEquals(QUEUED, state(uri));
		// The download notification is put in the foreground as soon as an item is queued.
		assertEquals(R.id.audio_download_notification, shadowOf(service).getLastForegroundNotificationId());
		assertNotNull(shadowOf(service).getLastForegroundNotification());
		Intent start = shadowOf(host.app).getNextStartedService();
		assertEquals(FileDownloader.class.getName(), start.getComponent().getClassName());
		assertEquals(uri, start.getStringExtra(X + "FROM_URI"));
		assertEquals("main", start.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
		// The destination path lies in the cache directory and is passed to FileDownloader as the
		// service reports it.
		assertEquals(api.getItemPath(uri), start.getStringExtra(X + "TO_PATH"));
		assertTrue(api.getItemPath(uri).startsWith(api.getCacheDirectory() + File.separator));
	}

	@Test
	public void repeatedRequestForQueuedItemStartsNoSecondDownload()
	{
		String uri = uri("a.mp3");
		api.download(uri);
		// Clearing the record lets any second FileDownloader start show up below.
		shadowOf(host.app).clearStartedServices();
		assertTrue(api.download(uri));
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void withNoNetworkDownloadAndDeleteAnswerFalseAndChangeNothing() throws Exception
	{
		String kept = cached(uri("kept.mp3")), uri = uri("a.mp3");
		api.setItemState(uri, CANCELLED);
		shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		// With no active network NetworkChecker now reports unavailable; the asserts below show
		// both calls refuse and touch neither the item nor the file.
		new NetworkChecker().onReceive(host.app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		assertFalse(api.download(uri));
		assertFalse(api.deleteCache(uri("kept.mp3")));
		assertEquals(CANCELLED, state(uri));
		assertEquals("", api.getItemPath(uri));
		assertFalse(downloaderStarted());
		// Lets pending work run, so a late DELETED broadcast would still be caught below.
		assertTrue(host.runUntil(() -> true));
		assertTrue(new File(kept).exists());
		assertTrue(got("DELETED").isEmpty());
	}

	@Test
	public void cachedItemWithFileAnswersAlreadyInCache() throws Exception
	{
		String uri = uri("a.mp3"), path = cached(uri);
		assertTrue(api.download(uri));
		// An item already on disk goes to READY rather than QUEUED, and the service leaves the
		// foreground without downloading.
		assertEquals(READY, state(uri));
		assertFalse(downloaderStarted());
		assertTrue(host.runUntil(() -> !got("ALREADY_IN_CACHE").isEmpty()));
		assertEquals(uri, last("ALREADY_IN_CACHE", "FROM_URI"));
		assertEquals(path, last("ALREADY_IN_CACHE", "TO_PATH"));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void cachedItemWhoseFileIsGoneIsDownloadedAgain() throws Exception
	{
		String uri = uri("a.mp3");
		// Only the file is removed; the map still says DOWNLOADED, and the download must be queued
		// afresh.
		new File(cached(uri)).delete();
		assertTrue(api.download(uri));
		assertEquals(QUEUED, state(uri));
		assertEquals(uri, shadowOf(host.app).getNextStartedService().getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void deleteCacheDeletesFileAndBroadcastsDeleted() throws Exception
	{
		String uri = uri("a.mp3"), path = cached(uri);
		assertTrue(api.deleteCache(uri));
		assertTrue(host.runUntil(() -> !got("DELETED").isEmpty()));
		assertFalse(new File(path).exists());
		assertFalse(api.isItemCached(uri));
		// After deletion the item stays known, with its flag cleared and state READY.
		assertEquals(READY, state(uri));
		assertEquals(uri, last("DELETED", "FROM_URI"));
		assertEquals(path, last("DELETED", "TO_PATH"));
	}

	@Test
	public void deleteCacheOfMissingFileClearsFlagQuietlyAndOfUnknownItemAnswersFalse() throws Exception
	{
		String uri = uri("a.mp3");
		new File(cached(uri)).delete();
		// A missing file still counts as deleted but sends no DELETED broadcast; an unknown URI
		// answers false.
		assertTrue(api.deleteCache(uri));
		assertFalse(api.isItemCached(uri));
		assertEquals(READY, state(uri));
		assertFalse(api.deleteCache(uri("other.mp3")));
		assertTrue(host.runUntil(() -> true));
		assertTrue(got("DELETED").isEmpty());
	}

	@Test
	public void cancelDownloadStartsCancelOnlyForQueuedItem() throws Exception
	{
		String done = uri("done.mp3"), uri = uri("a.mp3");
		cached(done);
		// A finished item has nothing to cancel, so no service is started.
		api.cancelDownload(done);
		assertNull(shadowOf(host.app).getNextStartedService());
		api.download(uri);
		shadowOf(host.app).clearStartedServices();
		api.cancelDownload(uri);
		Intent cancel = shadowOf(host.app).getNextStartedService();
		assertEquals(P + "FileDownloader.action.CANCEL", cancel.getAction());
		assertEquals(FileDownloader.class.getName(), cancel.getComponent().getClassName());
		assertEquals(uri, cancel.getStringExtra(X + "FROM_URI"));
	}

	@Test
	public void settersReadBackAndOnlyStateChangesAreBroadcast() throws Exception
	{
		String uri = uri("a.mp3");
		assertFalse(api.isItemKnown(uri));
		// Setting a position alone makes a URI known.
		api.setItemPosition(uri, 42);
		assertTrue(api.isItemKnown(uri));
		assertEquals(uri, api.getItemKey(uri));
		assertEquals(42, api.getCacheItem(uri).position);
		api.setItemPositionState(uri, 7, DOWNLOADING);
		assertEquals(7, api.getCacheItem(uri).position);
		assertEquals(DOWNLOADING, state(uri));
		api.setItemFlag(uri, true);
		assertTrue(api.getCacheItem(uri).flag);
		assertFalse(api.isItemCached(uri)); // no path yet
		assertEquals("", api.getItemPath(uri));
		api.setItemState(uri, ERROR);
		// Setting the same state twice broadcasts once, so two changes, DOWNLOADING then ERROR,
		// are expected rather than three.
		api.setItemState(uri, ERROR);
		assertTrue(host.runUntil(() -> got("STATUS_CHANGE").size() >= 2));
		List<Intent> changes = got("STATUS_CHANGE");
		assertEquals(2, changes.size());
		assertEquals("DOWNLOADING", changes.get(0).getStringExtra(X + "STATUS"));
		assertEquals("ERROR", changes.get(1).getStringExtra(X + "STATUS"));
		assertEquals(uri, changes.get(1).getStringExtra(X + "FILE"));
	}

	@Test
	public void pastItsSizeTheEldestItemsFileIsDeleted() throws Exception
	{
		File eldest = new File(host.app.getFilesDir(), "eldest.mp3");
		Files.write(eldest.toPath(), body);
		List<String> told = new ArrayList<>();
		// Capacity 1, so adding b evicts a; the listener gets the evicted URI, its path and
		// whether deleting the file succeeded.
		AudioCacheMap map = new AudioCacheMap(1, (from, to, success) -> told.add(from + " " + to + " " + success));
		map.setPath(uri("a.mp3"), eldest.getPath());
		map.setPath(uri("b.mp3"), "");
		assertTrue(host.runUntil(() -> !told.isEmpty()));
		assertFalse(eldest.exists());
		assertFalse(map.isKnown(uri("a.mp3")));
		assertEquals(uri("a.mp3") + " " + eldest.getPath() + " true", told.get(0));
	}

	// ---- the services end to end ----

	@Test
	public void downloadFetchesFileNotifiesProgressAndSavesCache() throws Exception
	{
		use("main");
		String uri = serve("/t.mp3", "audio/mpeg", 200);
		assertTrue(api.download(uri));
		// The cache is saved apart from the download, so both broadcasts are awaited.
		assertTrue(host.runUntil(() -> !got("DOWNLOADED").isEmpty() && !got("SAVED").isEmpty()));
		String path = api.getItemPath(uri);
		assertArrayEquals(body, Files.readAllBytes(new File(path).toPath()));
		assertEquals(DOWNLOADED, state(uri));
		assertTrue(api.isItemCached(uri));
		assertEquals(path, last("DOWNLOADED", "TO_PATH"));
		// The last progress report shows 20000 bytes done out of 20000.
		assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(body.length, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals(new File(path).getName(), progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals("main", last("SAVED", "FILENAME"));
		// Reading the file back shows the download was persisted under the cache name "main".
		assertTrue(read("main").isCached(uri));
		assertEquals(path, read("main").getPath(uri));
	}

	@Test
	public void htmlAnswerAndHttpErrorEndInError() throws Exception
	{
		use("main");
		String html = serve("/page", "text/html", 200), gone = serve("/gone.mp3", "audio/mpeg", 404);
		api.download(html);
		api.download(gone);
		// The test expects the HTML failure to be broadcast first, and only its error to carry the
		// URI.
		assertTrue(host.runUntil(() -> state(html) == ERROR && state(gone) == ERROR && got("ERROR").size() == 2));
		assertTrue(got("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE").contains("text/html"));
		assertEquals(html, got("ERROR").get(0).getStringExtra(X + "FILE"));
		assertEquals("", got("ERROR").get(1).getStringExtra(X + "FILE"));
		// Neither failure leaves a file at its destination path.
		assertFalse(new File(api.getItemPath(html)).exists());
		assertFalse(new File(api.getItemPath(gone)).exists());
		assertTrue(got("DOWNLOADED").isEmpty());
	}

	@Test
	public void cancelRunningDownloadEndsCancelled() throws Exception
	{
		use("main");
		// The server now pauses after 1000 bytes until the gate opens, keeping the download in
		// DOWNLOADING.
		gate = new CountDownLatch(1);
		String uri = serve("/slow.mp3", "audio/mpeg", 200);
		api.download(uri);
		assertTrue(host.runUntil(() -> state(uri) == DOWNLOADING));
		api.cancelDownload(uri);
		assertTrue(host.runUntil(() -> true)); // delivers the CANCEL to the downloader
		// Releasing the rest lets the response finish so the cancelled download can end.
		gate.countDown();
		assertTrue(host.runUntil(() -> state(uri) == CANCELLED));
		assertTrue(got("DOWNLOADED").isEmpty());
		assertFalse(new File(api.getItemPath(uri)).exists());
		// The gate is open now, so this second request downloads to completion.
		api.download(uri); // a new request for the cancelled URI is downloaded
		assertTrue(host.runUntil(() -> state(uri) == DOWNLOADED));
	}

	@Test
	public void savedCacheLoadsInNewServiceWithPathsAndFlags() throws Exception
	{
		String a = uri("a.mp3"), b = uri("b.mp3"), path = cached(a);
		api.setItemPosition(b, 9);
		startService("SAVE_CACHE", "main");
		assertTrue(host.runUntil(() -> !got("SAVED").isEmpty()));
		// Destroying the service and clearing the registered map make the fresh service read
		// "main" from the saved file.
		service.onDestroy();
		AudioCacheService.registerCache("main", null);
		CacheServiceApi fresh = api(Robolectric.setupService(AudioCacheService.class));
		fresh.setItemPosition(uri("c.mp3"), 3); // in the unnamed cache, merged into the selected one
		fresh.selectCache("main");
		assertTrue(host.runUntil(() -> !got("LOADED").isEmpty()));
		assertTrue(fresh.isItemCached(a));
		assertEquals(path, fresh.getItemPath(a));
		assertEquals(DOWNLOADED, fresh.getCacheItem(a).state);
		assertEquals(9, fresh.getCacheItem(b).position);
		// b was only given a position, so it loads known but not flagged.
		assertFalse(fresh.getCacheItem(b).flag);
		assertEquals(3, fresh.getCacheItem(uri("c.mp3")).position);
	}

	@Test
	public void loadOfMissingOrUnreadableFileEndsInErrorAndOfOtherCacheLoadsEachTime() throws Exception
	{
		startService("LOAD_CACHE", "none");
		assertTrue(host.runUntil(() -> got("ERROR").size() == 1));
		// Four bytes that do not form a valid cache file, so loading fails just as for a missing
		// file.
		try(OutputStream out = host.app.openFileOutput("broken", 0)) { out.write(new byte[]{0, 0, 0, 9}); }
		startService("LOAD_CACHE", "broken");
		assertTrue(host.runUntil(() -> got("ERROR").size() == 2));
		assertTrue(got("LOADED").isEmpty());

		use("main");
		write("other", new AudioCacheMap(10, null));
		startService("LOAD_CACHE", "other");
		assertTrue(host.runUntil(() -> got("LOADED").size() == 1));
		// Loading the same name again is not skipped; each request broadcasts LOADED.
		startService("LOAD_CACHE", "other");
		assertTrue(host.runUntil(() -> got("LOADED").size() == 2));
		assertEquals("other", last("LOADED", "FILENAME"));
	}

	@Test
	public void mergeCacheJoinsItemsDeletesFileAndRunsOnce() throws Exception
	{
		String a = uri("a.mp3"), b = uri("b.mp3");
		use("main");
		api.setItemPosition(a, 1);
		AudioCacheMap other = new AudioCacheMap(10, null);
		other.setPath(b, "/b.mp3");
		other.setFlag(b, true);
		write("other", other);
		api.mergeCache("other");
		File file = host.app.getFileStreamPath("other");
		// The merge joins the other file's items into the current cache and deletes that file.
		assertTrue(host.runUntil(() -> !got("LOADED").isEmpty() && !file.exists()));
		assertTrue(api.isItemKnown(a));
		assertTrue(api.isItemCached(b));
		assertEquals("/b.mp3", api.getItemPath(b));
		write("other", other);
		// The file exists again, yet a second merge of the same name starts no service.
		api.mergeCache("other");
		assertNull(shadowOf(host.app).getNextStartedService());
	}

	@Test
	public void downloadFinishedAfterCacheSwitchUpdatesOldCacheFile() throws Exception
	{
		use("main");
		gate = new CountDownLatch(1);
		String uri = serve("/late.mp3", "audio/mpeg", 200);
		api.download(uri);
		assertTrue(host.runUntil(() -> state(uri) == DOWNLOADING));
		String path = api.getItemPath(uri);
		// Switching caches saves "main" while the item is still downloading, so that save does not
		// mark it cached.
		api.selectCache("second");
		assertTrue(host.runUntil(() -> !got("SAVED").isEmpty()));
		assertFalse(read("main").isCached(uri));
		gate.countDown();
		assertTrue(host.runUntil(() -> !got("DOWNLOADED").isEmpty()));
		assertEquals(uri, last("DOWNLOADED", "FROM_URI"));
		// The newly selected cache never knew the URI; the finished download is recorded in "main"
		// instead.
		assertFalse(api.isItemKnown(uri));
		AudioCacheMap main = read("main");
		assertTrue(main.isCached(uri));
		assertEquals(path, main.getPath(uri));
		assertEquals(DOWNLOADED, main.getState(uri));
	}
}
