/*
 * Manages the app's audio download cache as a long-running service: one in-memory AudioCacheMap is
 * "current", and more maps can be registered by file name in a process-wide table. Saving, loading
 * and per-item updates are handed to the separate AudioCacheSaver, AudioCacheLoader and
 * AudioCacheUpdater services, and downloads to FileDownloader. The results of that work come back
 * as local broadcasts. Four nested receivers turn those broadcasts into state changes and
 * re-broadcast them under this service's own actions. The fields savingFileName, loadingFileName,
 * pendingDownloads and activeDownloads track which of those jobs are still running. Clients reach
 * the service by binding through CacheServiceApi or by starting it with one of the action intents
 * handled in onStartCommand.
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A bound and started service: onBind hands out a ServiceBinder over the CacheServiceApi methods
 * below, and onStartCommand maps intent actions onto the same methods. While a download runs, the
 * service stays in the foreground.
 */
public class AudioCacheService
extends Service
implements CacheServiceApi
{
	/**
	 * Name of the private SharedPreferences file. The "notfound_" flags written by markNotFound
	 * and read by mergeCache are kept here.
	 */
	private static final String PREFS_NAME     = "AudioCacheService";
	private static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
	/**
	 * Capacity given to every AudioCacheMap this class creates. getDefaultCacheSize lets other
	 * classes in the package use the same value.
	 */
	private static          int    defaultCacheSize = 1024;
	static                  int    getDefaultCacheSize() { return defaultCacheSize; }

	private NotificationManager        notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Source URIs of the downloads this service is tracking. untrackPending sets it back to null
	 * once it is empty, so reads go through isPending, which checks for null.
	 */
	private              Set<String> pendingDownloads;
	/**
	 * Raised by one for each new download in showForegroundNotification and lowered by
	 * onDownloadFinished. When it drops to zero, unsaved changes are saved and the service leaves
	 * the foreground.
	 */
	private              int         activeDownloads;
	/**
	 * Set by itemStatusListener on any item status change and by the loader receiver after a load.
	 * hasUnsavedChanges compares it against lastSavedMillis.
	 */
	private long lastChangeMillis;    // timestamp of the last change in some cache
	private long lastSavedMillis;     // timestamp of last save

	/**
	 * Name of the cache file whose save is in flight, or empty. saveCache refuses a second save
	 * under the same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file whose load is in flight, or empty. loadCache refuses to start a
	 * second load under the same name, and the loader receiver matches its results against it.
	 */
	private String loadingFileName;
	/**
	 * Name under which the current map is saved and registered. Downloads are stamped with it, so
	 * downloader broadcasts can be matched back to this cache.
	 */
	private String currentCacheName = "";
	/**
	 * Cache to load once the running save reports back. It is cleared when it gets loaded, either
	 * by the saver receiver or inside loadCache.
	 */
	private String nextCacheName    = "";
	/**
	 * Optional outside listener. itemStatusListener forwards each item status change to it after
	 * the local broadcast, and checks it for null first.
	 */
	private CacheStatusListener statusListener;

	// reference to local broadcast manager
	LocalBroadcastManager localBroadcaster;

	// receiver of local broadcasts: AudioCacheSaver
	private AudioCacheSaverReceiver saverReceiver;
	/**
	 * Handles the outcome of a save started by saveCache. Broadcasts are acted on only when their
	 * file name equals savingFileName. SAVED, CANCELLED and ERROR all clear that name and then
	 * start any queued load from nextCacheName.
	 */
	public class AudioCacheSaverReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	final String action = intent.getAction();

			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					// Only a successful save moves lastSavedMillis. After a cancel or an error,
					// hasUnsavedChanges stays true, so the next saveIfChanged tries again.
					lastSavedMillis = System.currentTimeMillis();
					broadcastSaved(filename);
					// Cleared before any queued load starts, so a later save of the same file name
					// is no longer blocked by the saveCache guard.
					savingFileName = "";

					if(nextCacheName != null && nextCacheName.length() > 0)
					{	loadCache(nextCacheName);
						nextCacheName = "";
					}
				}
				return;
			}
			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					broadcastCancelled(filename);
					savingFileName = "";

					if(nextCacheName != null && nextCacheName.length() > 0)
					{	loadCache(nextCacheName);
						nextCacheName = "";
					}
				}
				return;
			}
			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
				if(filename != null && filename.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";

					if(nextCacheName != null && nextCacheName.length() > 0)
					{	loadCache(nextCacheName);
						nextCacheName = "";
					}
				}
				return;
			}
		}
	}

	// receiver of local broadcasts: AudioCacheLoader
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Handles the outcome of AudioCacheLoader runs. Two kinds of run report here: plain loads
	 * started by loadCache, and merge runs started by mergeCache, which set MERGE_AND_DELETE. The
	 * two are told apart by that extra.
	 */
	public class AudioCacheLoaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{	final String action = intent.getAction();

			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
				if(filename != null && filename.length() > 0)
				{
					// A merge run does not touch loadingFileName. The loaded map is folded in by
					// mergeAndDelete instead of becoming current by name.
					boolean mergeAndDelete = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.MERGE_AND_DELETE", false);
					if(mergeAndDelete)
					{
						// mergeAndDelete returns false when the name is the current one or no map
						// is registered under it. In that case nothing changes and no LOADED
						// broadcast is sent.
						if(mergeAndDelete(filename))
						{
							lastChangeMillis = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					}
					else if(filename.equals(currentCacheName))
					{
						// The loaded map becomes current, and the in-memory items are merged into
						// it. If no map is registered under this name, switchCache starts another
						// load. loadingFileName still equals this name until the line below clears
						// it, so that nested loadCache returns early when this load was started by
						// loadCache.
						switchCache(filename, true);
						if(filename.equals(nextCacheName))
							nextCacheName = "";
						lastChangeMillis = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFileName = "";
					}
					else if(filename.equals(loadingFileName))
					{	// A cache loaded under another name stays registered for a later select.
						broadcastLoaded(filename);
						loadingFileName = "";
					}
				}
				return;
			}
			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
				// A cancel counts only for the load in flight, and it leaves the current map as it
				// was.
				if(filename != null && filename.equals(loadingFileName))
				{
					broadcastCancelled(filename);
					loadingFileName = "";
				}
				return;
			}
			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.MERGE_AND_DELETE", false);
				// A merge source whose file is missing is flagged in preferences, so mergeCache
				// does not try it again. No broadcast is sent for a merge run.
				if(mergeAndDelete)
					markNotFound(AudioCacheService.this, filename);
				else
				{
					if(filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}
			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
				final boolean mergeAndDelete = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.MERGE_AND_DELETE", false);
				if(mergeAndDelete)
				{}
				else
				{
					if(filename != null && filename.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
				return;
			}
		}
	}

	// receiver of local broadcasts: AudioCacheUpdater
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Handles replies from AudioCacheUpdater, which updateDownloaded starts for downloads that
	 * belong to another cache file. Only keys that are still tracked in pendingDownloads lower the
	 * active-download count.
	 */
	public class AudioCacheUpdaterReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{	final String key = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.KEY");
				if(key != null && key.length() > 0)
				{
					final String path = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.PATH");
					final boolean autoplay = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY", false);
					// The autoplay PendingIntent travelled here with the extras copied by
					// updateDownloaded. If it has been cancelled, the exception is swallowed and
					// playback simply does not start.
					if(autoplay)
					{	PendingIntent pendingIntent = intent.getParcelableExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY_INTENT");
						if(pendingIntent != null)
						{
							try
							{	pendingIntent.send();
							}
							catch(PendingIntent.CanceledException e)
							{}
						}
					}

					// A tracked key ends its download here, and the service may leave the
					// foreground. An untracked key is only re-broadcast as DOWNLOADED.
					if(isPending(key))
					{
						untrackPending(key);
						broadcastDownloaded(key, path);
						onDownloadFinished();
					}
					else
					{
						broadcastDownloaded(key, path);
					}
				}
				return;
			}
			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String key = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.KEY");
				// Cancelled and failed updates only release the tracking and the active count. No
				// broadcast is sent to clients.
				if(key != null && key.length() > 0 && isPending(key))
				{
					untrackPending(key);
					onDownloadFinished();
				}
				return;
			}
			if("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String key = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.KEY");
				if(key != null && key.length() > 0 && isPending(key))
				{
					untrackPending(key);
					onDownloadFinished();
				}
				return;
			}
		}
	}

	// cache listener (Listener of AudioCacheMap)
	private AudioCacheMap.CacheFileListener cacheFileListener = new AudioCacheMap.CacheFileListener()
	{
		// Reports AudioCacheMap deletions as DELETED broadcasts carrying both names. On failure it
		// sends an error broadcast whose text is built from the string resource with the target
		// path.
		@Override
		public final void onDeleteResult(String from, String to, boolean success)
		{
			if(success)
				broadcastDeleted(from, to);
			else
			{	final String msg = getString(R.string.unable_to_delete_file, to);
				broadcastErrorMessage(from, msg);
			}
		}
	};

	// cache item listener
	private CacheStatusListener itemStatusListener = new CacheStatusListener()
	{
		// Every item status change counts as an unsaved change, because of the timestamp. The
		// change is then broadcast as STATUS_CHANGE and finally passed to the optional outside
		// listener.
		@Override
		public final void onStatusChanged(String key, CacheItem.CacheState state)
		{
			lastChangeMillis = System.currentTimeMillis();
			onCacheStatusChanged(key, state);
			if(statusListener != null)
				statusListener.onStatusChanged(key, state);
		}
	};

	// the current cache
	private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize, cacheFileListener);
	// registered caches by file name
	private static Map<String, AudioCacheMap> cacheMaps;
	/**
	 * Adds or replaces the map stored under a file name; a null map removes the entry instead.
	 * Empty or null names are ignored. The table is a static ConcurrentHashMap created on first
	 * use, so it is shared by all service instances in the process and outlives each one.
	 */
	static void registerCache(String filename, AudioCacheMap cache)
	{
		if(filename == null || filename.length() <= 0)
			return; // do NOT register caches without names!

		if(cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();

		if(cacheMaps != null)
		{
			if(cache != null)
				cacheMaps.put(filename, cache);
			else
				cacheMaps.remove(filename);
		}
	}
	/**
	 * Returns null for a null or empty name, before anything has been registered, and for names
	 * that are not registered.
	 */
	static AudioCacheMap findCache(String filename)
	{
		if(filename != null && filename.length() > 0 && cacheMaps != null)
			return cacheMaps.get(filename);
		return null;
	}
	/**
	 * Stores true under "notfound_" plus the file name; for example, "a.cache" gives the key
	 * "notfound_a.cache". mergeCache reads the same key to skip files known to be missing.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if(filename != null && filename.length() > 0)
		{	SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
			if(settings != null)
			{	SharedPreferences.Editor editor = settings.edit();
				if(editor != null)
				{	final String key = "notfound_" + filename;
					editor.putBoolean(key, true);  // mark as NOT FOUND
					editor.apply();  // don't use editor.commit()
				}
			}
		}
	}

	/**
	 * Reuses the shared builder and only resets the content text. Any progress set earlier by a
	 * PROGRESS broadcast stays on the builder.
	 */
	private Notification getDownloadNotification()
	{
		return getNotificationBuilder().setContentText("").build();
	}

	/**
	 * Each bind gets a new ServiceBinder wrapping this instance as CacheServiceApi.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<CacheServiceApi>(this);
	}

	@Override
	public void onCreate()
	{
		// The local broadcast manager must be set before the receivers below register with it and
		// before any broadcast method runs.
		super.onCreate();

		// get local broadcast manager
		localBroadcaster = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Android O and later needs the channel before a notification can be posted on it. It is
		// low importance, hidden on the lock screen, and has no badge, lights or vibration.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{	// create the notification channel
			NotificationChannel androidChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			androidChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			androidChannel.setShowBadge(false);
			androidChannel.enableLights(false);
			androidChannel.enableVibration(false);
			notificationManager.createNotificationChannel(androidChannel);
		}

		// The field initializer already builds a map, but it gets replaced if it is null or the
		// shared EMPTY map. The status listener is attached here, so item changes are timestamped
		// and broadcast.
		if(cache == null || cache == AudioCacheMap.EMPTY)
			cache = new AudioCacheMap(defaultCacheSize, cacheFileListener);
		cache.statusListener = itemStatusListener;

		// init broadcast receivers
		if(downloaderReceiver == null)
		{	// DOWNLOADER receiver
			// Listens for all five FileDownloader actions. The filter carries the default
			// category, like the broadcasts this class sends.
			IntentFilter downloaderFilter = new IntentFilter("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(downloaderReceiver != null)
				localBroadcaster.registerReceiver(downloaderReceiver, downloaderFilter);
		}
		if(saverReceiver == null)
		{	// SAVER receiver
			IntentFilter saverFilter = new IntentFilter("com.Elvelix.Remix.DJ.Mp3.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.Elvelix.Remix.DJ.Mp3.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.Elvelix.Remix.DJ.Mp3.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(saverReceiver != null)
			{
				localBroadcaster.registerReceiver(saverReceiver, saverFilter);
				// On registration, the in-flight names start out empty, so no earlier name can
				// block saveCache or loadCache.
				savingFileName = "";
			}
		}
		if(loaderReceiver == null)
		{	// LOADER receiver
			IntentFilter loaderFilter = new IntentFilter("com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.Elvelix.Remix.DJ.Mp3.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(loaderReceiver != null)
			{
				localBroadcaster.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}
		if(updaterReceiver == null)
		{	// UPDATER receiver
			IntentFilter updaterFilter = new IntentFilter("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(updaterReceiver != null)
				localBroadcaster.registerReceiver(updaterReceiver, updaterFilter);
		}
	}

	/**
	 * Receivers are unregistered first, so the result of the final save below no longer reaches
	 * this instance.
	 */
	@Override
	public void onDestroy()
	{
		// unregister receivers
		if(downloaderReceiver != null)
		{	localBroadcaster.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(saverReceiver != null)
		{	localBroadcaster.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(loaderReceiver != null)
		{	localBroadcaster.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(updaterReceiver != null)
		{	localBroadcaster.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// savingFileName was just cleared above, so this save cannot be refused because of a save
		// still in flight under the same name.
		saveIfChanged();

		// The map may stay in the static cacheMaps table after this service ends. Its listeners
		// are detached so it no longer calls back into this service.
		if(cache != null)
		{
			cache.statusListener = null;
			cache.fileListener = null;
		}
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Needs an intent with a non-null action. START_NOT_STICKY means the system does not restart
	 * the service with a null intent after it is killed.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		final String action = intent.getAction();
		if(action.equals("com.Elvelix.Remix.DJ.Mp3.AudioCache.action.START"))
		{	// nothing to do
		}
		else if(action.equals("com.Elvelix.Remix.DJ.Mp3.AudioCache.action.SAVE_CACHE"))
		{	// save the cache
			String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");
			// An empty FILENAME falls back to the current cache name. If both are empty, saveCache
			// ignores the request.
			if((filename == null || filename.length() == 0) && currentCacheName != null && currentCacheName.length() > 0)
				filename = currentCacheName;

			final boolean onlyIfChanged = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.ONLY_IF_CHANGED", false);
			// With ONLY_IF_CHANGED set, the save is skipped unless something changed after the
			// last successful save.
			if(!onlyIfChanged || hasUnsavedChanges())
				saveCurrentCache(filename);
		}
		else if(action.equals("com.Elvelix.Remix.DJ.Mp3.AudioCache.action.LOAD_CACHE"))
		{	// load the cache (or the current cache, if none was specified)
			String filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME");

			// Same fallback as for saving: load the current cache by name when none is given.
			if(filename == null || filename.length() == 0)
			{	if(currentCacheName != null && currentCacheName.length() > 0)
					filename = currentCacheName;
			}

			loadCache(filename);
		}
		else if(!action.equals("com.Elvelix.Remix.DJ.Mp3.AudioCache.action.SET_ITEM"))
		{
			// SET_ITEM and START do nothing here, and actions this code does not know are ignored.
			// DOWNLOAD and DELETE are passed to the same API methods that bound clients call.
			if(action.equals("com.Elvelix.Remix.DJ.Mp3.AudioCache.action.DOWNLOAD"))
			{	// download file
				String fromUri = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI");
				boolean overwrite = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.OVERWRITE", false);
				boolean autoplay = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY", false);
				PendingIntent pendingIntent = intent.getParcelableExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY_INTENT");
				downloadItem(fromUri, overwrite, autoplay, pendingIntent);
			}
			else if(action.equals("com.Elvelix.Remix.DJ.Mp3.AudioCache.action.DELETE"))
			{	// delete file
				String fromUri = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI");
				deleteCache(fromUri);
			}
		}

		// The service is not restarted after being killed; callers must send their intents again.
		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true asks the system to call onRebind when clients bind again later.
		return true;
	}

	/**
	 * Returns true if there are unsaved changes in the cache(s).
     */
	private boolean hasUnsavedChanges()
	{
		// Both timestamps start at zero, so a fresh service reports no changes. For example, a
		// change at 1000 after a save at 900 gives true; a save at 1200 makes it false again.
		return lastChangeMillis > lastSavedMillis;
	}

	/**
	 * Saves the current cache, IF there are changes to cache.
	 */
	private void saveIfChanged()
	{	if(hasUnsavedChanges())
			saveCurrentCache(currentCacheName);
	}

	/**
	 * Saves whichever map is current under the given name, which need not be currentCacheName.
	 */
	private void saveCurrentCache(String filename)
	{
		saveCache(filename, cache);
	}

	/**
	 * Registers the map under the name so it can be found through findCache, then starts
	 * AudioCacheSaver as a foreground service with only the file name. The saver receiver gets the
	 * outcome.
	 */
	private void saveCache(String filename, AudioCacheMap cache)
	{
		if(filename == null || filename.length() <= 0 || cache == null)
			return; // do NOT save caches without names...
		// ...and caches that are already being saved
		if(filename.equals(savingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheSaver.class);

		// register the cache we're going to save
		registerCache(filename, cache);

		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME", filename);
		// Set before the service starts, so a repeated request for the same file is refused until
		// the saver reports back.
		savingFileName = filename;
		ContextCompat.startForegroundService(this, intent);
    }

	/**
	 * Starts AudioCacheLoader for the named file. The map only changes later, when the loader
	 * receiver gets LOADED for that name.
	 */
	void loadCache(String filename)
	{
        if(filename == null || filename.length() <= 0)
            return; // do NOT load caches without names
		// ...and do NOT reload caches that are already being loaded
		if(filename.equals(loadingFileName))
			return;

		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME", filename);
		loadingFileName = filename;
		startService(intent);

		if(filename.equals(nextCacheName))
			nextCacheName = "";
	}

	/**
	 * Makes the map registered under filename current; with merge set, the items of the old
	 * current map are copied into it. If nothing is registered, a new map is created, registered
	 * and then filled by a load.
	 */
	private void switchCache(String filename, boolean merge)
	{
		// find existing cache with this name
		AudioCacheMap existingCache = findCache(filename);
		if(existingCache == null)
		{	// no existing cache found. Create new cache.
			// With no registered map, a new cache becomes current at once, holding the current
			// items when merging, and is filled later by the loader's LOADED broadcast.
			final AudioCacheMap current = cache;
			cache = new AudioCacheMap(defaultCacheSize, cacheFileListener);
			if(merge && current != null)
				cache.mergeFrom(current);
			cache.statusListener = itemStatusListener;
			registerCache(filename, cache);
			// and load the cache from file
			loadCache(filename);
		}
		else
		{	// existing cache found, switch to this cache
			// Listeners are attached again because onDestroy of an earlier instance may have
			// cleared them on this registered map.
			existingCache.fileListener = cacheFileListener;
			existingCache.statusListener = itemStatusListener;
            
            // Skips merging when the registered map is already the current one, since a map would
            // otherwise be merged into itself.
            if(merge && cache != null && existingCache != cache)
            {   // merge current cache into the cache we're switching to
                existingCache.mergeFrom(cache);
            }
			cache = existingCache;
		}

		// Set in both branches, after the map has been switched. Later saves, downloads and LOADED
		// checks use this name.
		currentCacheName = filename;
	}

	/**
	 * Merges the current cache into the cache belonging to filename, makes
	 * that the current cache and deletes the file of filename.
	 *
	 * @param filename The filename of the cache to delete, after merging
	 *                 it with the current cache.
	 * @return true, if the merge and delete operation has been started;
	 *         false otherwise.
     */
	private boolean mergeAndDelete(String filename)
	{
        // The current name is refused, so its own file is never deleted here. A name with no
        // registered map also returns false.
        if(filename != null && filename.length() > 0 && !filename.equals(currentCacheName))
        {
            final AudioCacheMap otherCache = findCache(filename);
            if(otherCache != null)
            {
                otherCache.fileListener = cacheFileListener;
                otherCache.statusListener = itemStatusListener;

                // if cache != otherCache then merge cache into otherCache and make otherCache the new cache
                if(otherCache != cache && cache != null)
                    otherCache.mergeFrom(cache);
                cache = otherCache;
                // The merged map becomes current and stays under the current name. For example,
                // with current "A" and loaded "B", B's map takes in A's items, is registered as
                // "A", and B's file is deleted, flagged as not found and dropped from the table
                // below.
                registerCache(currentCacheName, cache);

                // getFileStreamPath resolves the name inside the app's private files directory.
                // The deletion runs asynchronously, and its result is not used.
                final File file = getFileStreamPath(filename);
                final String fullname = file.getAbsolutePath();
                if (file.exists())
                {
                    new DeleteFileTask(new DeleteFileTask.DeleteResultListener()
                    {
                        @Override
                        public void onResult(boolean result)
                        {
                            // the result of the deletion is ignored
                        }
                    })
                    .execute(new String[]{fullname});
                }

                // Flagging B keeps mergeCache from starting another merge load of a file that is
                // being deleted.
                markNotFound(this, filename);
				if(filename != null && filename.length() > 0 && cacheMaps != null)
					cacheMaps.remove(filename);
                return true;
            }
        }
        return false;
	}

	@Override
	public void mergeCache(String filename)
	{
		// filename must not be null, since length() is called on it. Empty names are ignored.
		if(filename.length() <= 0)
			return; // do NOT merge unnamed caches

		boolean fileNotFound = false;
		{
			SharedPreferences settings = (filename.length() > 0)
				? getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
				: null;
			if(settings != null)
			{	final String key = "notfound_" + filename;
				fileNotFound = settings.getBoolean(key, false);
			}
		}

		// Files already flagged as missing, and the current cache's own name, start no load.
		// Otherwise the loader runs in merge mode, and the loader receiver's LOADED branch calls
		// mergeAndDelete.
		if(!fileNotFound)
		{
			//// merge the cache => load the cache in merge mode
            if(!filename.equals(currentCacheName))
			{	Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME", filename);
				intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.MERGE_AND_DELETE", true);
				startService(intent);
			}
		}
	}

	@Override
	public void selectCache(String filename)
	{
        // There are three cases. If there is no named current cache yet, switch and keep the
        // current items. If a named cache is current, register and save it, then switch without
        // merging. If there is no map at all, just switch.
        if(filename.length() > 0)
        {
		    if(cache != null)
		    {
                if(filename.equals(currentCacheName))
                    return; // already the current cache

                if(currentCacheName == null || currentCacheName.length() <= 0)
                {	// no named current cache yet: switch and merge the current items into it
                    switchCache(filename, true);
                    return;
                }

                // update and save the current cache
                registerCache(currentCacheName, cache);
                // The save only starts the saver service. switchCache below replaces the current
                // map right away, while the saver works on the map registered under the old name.
                saveCurrentCache(currentCacheName);
		    }

		    // switch to the selected cache
		    switchCache(filename, false);
        }
	}

	/**
	 * Each broadcast method sends through LocalBroadcastManager with the default category, so only
	 * receivers in this process see it.
	 */
	void broadcastCancelled(String file)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME", file);
		localBroadcaster.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILENAME", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The FILE extra is left empty, so receivers cannot tell which item or cache failed.
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILE", "");
		localBroadcaster.sendBroadcast(intent);
	}

	/**
	 * Uses the same ERROR action as broadcastError, but fills FILE with the item or source name
	 * and adds the message text.
	 */
	void broadcastErrorMessage(String name, String msg)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.ERROR_MESSAGE", msg);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILE", name);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastAlreadyInCache(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	private void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI", fromUri);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH", toPath);
		localBroadcaster.sendBroadcast(intent);
	}

	@Override
	public String getCacheDirectory()
	{
		// Returns an empty string once onDestroy has cleared the map.
		return cache != null ? cache.getDirectory() : "";
	}

	/**
	 * Returns the part after the last '/', or after the last '\' when there is no '/'. For
	 * example, "/d/song.mp3" gives "song.mp3", "a\b" gives "b", a name with no separator is
	 * returned as is, and null gives "".
	 */
	private static String fileNameOf(String path)
	{
		if(path == null) return "";
		int i = path.lastIndexOf('/');
		if(i < 0) i = path.lastIndexOf('\\');
		return i >= 0 ? path.substring(i + 1) : path;
	}

	// receiver of local broadcasts sent by our FileDownloader service
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Applies FileDownloader events to the current map. An event is used when it was stamped with
	 * the current cache name or its source URI is already known to the current map. Only
	 * DOWNLOADED also forwards events from other caches to AudioCacheUpdater.
	 */
	public class FileDownloaderReceiver
	extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();

			final String source_audio_cache_filename = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUDIO_CACHE_FILENAME");
			boolean my_message = (source_audio_cache_filename != null && source_audio_cache_filename.equals(currentCacheName));
			if("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String from = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI");
				if(from != null && from.length() > 0)
				{
					// Events from other caches still update this map when it knows the same URI,
					// so an item shared by two caches shows its state in both.
					if(my_message || cache.isKnown(from))
					{
						final String to = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH");
						cache.setState(from, CacheItem.CacheState.DOWNLOADING);
						// Downloads seen here become tracked even when this instance did not start
						// them. Their finish still calls onDownloadFinished, which keeps the count
						// from going below zero.
						trackPending(from);

						broadcastDownloading(from, to);
					}
				}
			}

			if("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String from = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI");
				if(from != null && from.length() > 0)
				{
					if(my_message || cache.isKnown(from))
					{
						final String to = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH");
						// The flag is set before the state change, so the status listener and its
						// broadcast see the item already marked.
						cache.setFlag(from, true);
						cache.setState(from, CacheItem.CacheState.DOWNLOADED);
						final boolean autoplay = intent.getBooleanExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY", false);
						if(autoplay)
						{	PendingIntent pendingIntent = intent.getParcelableExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY_INTENT");
							if(pendingIntent != null)
							{
								try {
									pendingIntent.send();
								}
								catch(PendingIntent.CanceledException e)
								{}
							}
						}

						// Read before untrackPending removes the URI, since isPending would return
						// false afterwards.
						boolean is_pending = my_message || isPending(from);
						untrackPending(from);

						broadcastDownloaded(from, to);

						if(is_pending)
							onDownloadFinished();
					}

					// the download belongs to another cache: let that cache's file be updated
					if(!my_message)
					{	final String to = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH");
						// Runs for every download that is not stamped with the current name, even
						// when the current map also knew the URI. updateDownloaded does nothing
						// when the source name, URI or path is missing.
						updateDownloaded(source_audio_cache_filename, from, to, intent);
					}
				}
			}

			if("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				// update notification
				final String from = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI");
				if(from != null && from.length() > 0)
				{
					if(my_message || cache.isKnown(from))
					{
						// Shows bytes done out of the total on the shared builder, under the same
						// id that startForeground used. The foreground notification is therefore
						// updated in place, with the file's base name as text.
						final long downloaded = intent.getLongExtra("com.Elvelix.Remix.DJ.Mp3.extra.PROGRESS_BYTES", 0);
						final long total = intent.getLongExtra("com.Elvelix.Remix.DJ.Mp3.extra.TOTAL_BYTES", 0);
						String filename = "";
						final String to = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH");
						if(to != null)
							filename = fileNameOf(to);

						NotificationCompat.Builder builder = getNotificationBuilder();
						Notification note = builder.setContentText(filename).setProgress((int)total, (int)downloaded, false).build();
						notificationManager.notify(R.id.audio_download_notification, note);
					}
				}
			}

			if("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String from = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI");
				if(from != null && from.length() > 0)
				{
					if(my_message || cache.isKnown(from))
					{
						// The state change alone triggers a STATUS_CHANGE broadcast through the
						// status listener. No separate cancel broadcast is sent.
						cache.setState(from, CacheItem.CacheState.CANCELLED);

						boolean is_pending = my_message || isPending(from);
						if(is_pending)
						{
							untrackPending(from);
							onDownloadFinished();
						}
					}
				}
			}

			if("com.Elvelix.Remix.DJ.Mp3.FileDownloader.broadcast.ERROR".equals(action))
			{	// broadcast the error
				final String from = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI");
				if(from != null && from.length() > 0)
				{
					if(my_message || cache.isKnown(from))
					{
						cache.setState(from, CacheItem.CacheState.ERROR);

						// A non-empty message from the downloader is passed on with the URI.
						// Otherwise the generic error without a file name is sent.
						final String message = intent.getStringExtra("com.Elvelix.Remix.DJ.Mp3.extra.ERROR_MESSAGE");
						if(message != null && message.length() > 0)
							broadcastErrorMessage(from, message);
						else
							broadcastError();

						boolean is_pending = my_message || isPending(from);
						if(is_pending)
						{
							untrackPending(from);
							onDownloadFinished();
						}
					}
				}
			}
		}
	}

	/**
	 * Asks the AudioCacheUpdater service to mark the item as downloaded
	 * in the cache file it was requested for.
	 *
	 * The extras of the downloaded broadcast are passed on.
     */
	private void updateDownloaded(String source_audio_cache_filename, String filename, String path, Intent intent)
	{
		if(source_audio_cache_filename != null && !source_audio_cache_filename.isEmpty() &&
		   filename != null && !filename.isEmpty() &&
		   path != null && !path.isEmpty())
		{
			// The intent is explicit for AudioCacheUpdater with the SET_DOWNLOADED action. Its
			// outcome returns through the updater receiver.
			Intent service = new Intent("com.Elvelix.Remix.DJ.Mp3.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);

			if(intent != null)
				service.putExtras(intent.getExtras()); // let it receive all extras: to_path, autoplay etc

			// but make sure we set the key = filename we're passing here
			service.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUDIO_CACHE_FILENAME", source_audio_cache_filename);
			service.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.KEY", filename);
			service.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.PATH", path);
			// Started as a foreground service, like the saver.
			ContextCompat.startForegroundService(this, service); // let AudioCacheUpdater service do the job in a foreground service
		}
	}

	@Override
	public CacheItem getCacheItem(String filename)
	{
		// Each item accessor below works on the current map. Once onDestroy has cleared it, they
		// return empty results and the setters do nothing.
		return cache != null ? cache.getItem(filename) : CacheItem.empty();
	}

	@Override
	public boolean isItemKnown(String filename)
	{
		return cache != null ? cache.isKnown(filename) : false;
	}

	@Override
	public boolean isItemCached(String filename)
	{
		return cache != null ? cache.isCached(filename) : false;
	}

	@Override
	public String getItemPath(String filename)
	{
		return cache != null ? cache.getPath(filename) : "";
	}

	@Override
	public String getItemKey(String filename)
	{
		return cache != null ? cache.getKey(filename) : "";
	}

	@Override
	public void setItemPosition(String filename, int position)
	{
		if(cache != null) cache.setPosition(filename, position);
	}

	@Override
	public void setItemPositionState(String filename, int position, CacheItem.CacheState state)
	{
		if(cache != null) cache.setPositionState(filename, position, state);
	}

	@Override
	public void setItemFlag(String filename, boolean flag)
	{
		if(cache != null) cache.setFlag(filename, flag);
	}

	@Override
	public void setItemState(String filename, CacheItem.CacheState state)
	{
		if(cache != null) cache.setState(filename, state);
	}

	/**
	 * Sends the enum constant's name as STATUS. state must not be null, because name() is called
	 * on it.
	 */
	private void onCacheStatusChanged(String filename, CacheItem.CacheState state)
	{
		Intent intent = new Intent();
		intent.setAction("com.Elvelix.Remix.DJ.Mp3.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.STATUS", state.name());
		intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FILE", filename);
		localBroadcaster.sendBroadcast(intent);
	}

	private void trackPending(String filename)
	{
		// Created on first use. Being a set, it tracks a URI only once however often it is added.
		if(pendingDownloads == null) pendingDownloads = new ArraySet<>();
		pendingDownloads.add(filename);
	}

	private void untrackPending(String filename)
	{
		if(pendingDownloads != null)
		{
			pendingDownloads.remove(filename);
			if(pendingDownloads.isEmpty())
				pendingDownloads = null;
		}
	}

	/**
	 * Safe to call with a null name or when nothing is tracked; both give false.
	 */
	boolean isPending(String filename)
	{
		return pendingDownloads != null && filename != null && pendingDownloads.contains(filename);
	}

	/**
	 * Called when a tracked download has ended. Once no download is active
	 * any more, unsaved changes are saved and the service leaves the foreground.
	 */
	private void onDownloadFinished()
	{
		// Clamped at zero, because finishes can outnumber starts: downloads tracked from a
		// DOWNLOADING broadcast were never counted. For example, a count of 0 goes to -1 here and
		// is reset to 0, which still saves and stops the foreground.
		--activeDownloads;
		if(activeDownloads <= 0)
		{
			activeDownloads = 0;

			// save any unsaved changes
			saveIfChanged();

			// Passing true also removes the download notification.
			stopForeground(true);
		}
	}

	@Override
	public boolean download(String from)
	{
		// Plain download: no overwrite, no autoplay, no PendingIntent.
		return downloadItem(from, false, false, null);
	}

	@Override
	public boolean downloadItem(String from, boolean overwrite, boolean autoplay,
								PendingIntent pendingIntent)
	{
		// A URI that is already pending returns true without a second request or notification.
		if(!isPending(from))
		{	// starting a new (foreground) DOWNLOAD:
			// put the notification up, to bring this foreground service
			// to the foreground and to let the user know a download is in
			// progress.
			Notification note = getDownloadNotification();
			// The active-download count is raised here; the already-cached, no-network and
			// invalid-input returns below lower it again, as no finish broadcast will.
			showForegroundNotification(note);
		}
		else // file is in download queue already
		{
			return true;
		}

		// A null map or an empty URI falls through to the end, which undoes the count and returns
		// false.
		if(cache != null && from != null && from.length() > 0)
		{	if(!overwrite)
			{	// check if we already have CACHED this file once before, and if it is actually still there
				// A cached item is skipped only while its file still exists. If the file is gone,
				// the item is downloaded again to a new path.
				if(cache.isCached(from))
				{
					String toPath = cache.getPath(from);
					File file = new File(toPath);
					if(file.exists())
					{	// file is already downloaded, so we don't do it again
						cache.setState(from, CacheItem.CacheState.READY);
						broadcastAlreadyInCache(from, toPath);
						onDownloadFinished();
						return true;
					}
				}
			}

			// Without a network, the count raised above is undone and the call reports failure.
			if(!NetworkChecker.isAvailable())
			{
				onDownloadFinished();
				return false;
			}

			// QUEUED goes through the status listener, so the change is timestamped and broadcast
			// before the request starts.
			cache.setState(from, CacheItem.CacheState.QUEUED);
			final String cacheDirectory = cache.getDirectory();
			File dir = new File(cacheDirectory);
			// The result of mkdirs is not checked; an existing directory is fine.
			dir.mkdirs();

			// The new path is stored in the map first, and TO_PATH below reads it back from there.
			String toPath = cache.getNewPath(from);
			cache.setPath(from, toPath);

			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI", from);
			intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.TO_PATH", cache.getPath(from));
			intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY", autoplay);
			// Stamping the current cache name lets the downloader receiver tell this cache's
			// events from those of another cache.
			intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUDIO_CACHE_FILENAME", currentCacheName);
			intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.TIMESTAMP", System.currentTimeMillis());
			if(pendingIntent != null)
				intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUTOPLAY_INTENT", pendingIntent);
			// The overwrite parameter only decides whether the already-cached check above runs.
			// The downloader itself is sent false.
			intent.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.OVERWRITE", false);

			// unacceptable mime types
			ArrayList<String> mimeTypes = new ArrayList<String>();
			// A text/html response is listed as unacceptable for the downloader.
			mimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.Elvelix.Remix.DJ.Mp3.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

			startService(intent);
			// Tracked only after the request has been handed to FileDownloader. Later broadcasts
			// for this URI then count as pending.
			trackPending(from);
			return true;
		}
		onDownloadFinished();
		return false;
	}

	/**
	 * Each call counts one more active download. startForeground with the same id replaces the
	 * notification that is already shown.
	 */
	private void showForegroundNotification(Notification note)
	{
		++activeDownloads;
		startForeground(R.id.audio_download_notification, note);
	}

	private NotificationCompat.Builder getNotificationBuilder()
	{
		// Built on first use with the fixed title, icon and ongoing settings. Callers change only
		// the text and the progress.
		if(notificationBuilder == null)
		{
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
		}
		return notificationBuilder;
	}

	@Override
	public boolean deleteCache(String from)
	{	if(cache != null && from != null && from.length() > 0)
		{	if(NetworkChecker.isAvailable())
			{
				if(cache.isCached(from))
				{
					final String path = cache.getPath(from);
					if(path != null && path.length() > 0)
					{
						File file = new File(path);
						if(file.exists())
						{
							new DeleteFileTask(new DeleteFileTask.DeleteResultListener()
							{
								// The name and map are captured now, so the result is applied to
								// this item's map even if the current cache has changed in the
								// meantime.
								private String name = from;
								// the item's own map, kept should the cache switch or the service end
								private AudioCacheMap map = cache;

								@Override
								public void onResult(boolean result)
								{
									if(result)
									{
										// On success, the item loses its flag and returns to READY
										// before DELETED is broadcast.
										map.setFlag(name, false);
										map.setState(name, CacheItem.CacheState.READY);
										broadcastDeleted(name, path);
									}
									else // result false
									{
										broadcastErrorMessage(name, getString(R.string.unable_to_delete_file, path));
									}
								}
							})
							.execute(new String[]{path});
						}
						else
						{
							// The file is already missing, so the item is reset at once, with no
							// task and no DELETED broadcast.
							cache.setFlag(from, false);
							cache.setState(from, CacheItem.CacheState.READY);
						}
					}
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public void cancelDownload(String from)
	{
		if(cache != null && from != null && from.length() > 0)
		{
			CacheItem.CacheState state = cache.getState(from);
			// Only queued or running downloads get a cancel request. The outcome arrives as a
			// FileDownloader CANCELLED broadcast, which the downloader receiver handles.
			if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING)
			{
				final Intent service = new Intent("com.Elvelix.Remix.DJ.Mp3.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				service.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.FROM_URI", from);
				service.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.TIMESTAMP", System.currentTimeMillis());
				service.putExtra("com.Elvelix.Remix.DJ.Mp3.extra.AUDIO_CACHE_FILENAME", currentCacheName);
				startService(service);
			}
		}
	}
}
