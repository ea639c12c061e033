/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the rest of the app through local broadcasts. Every step records a
 * PlaylistStatus both in a field and in a private preference file, so the static query methods can
 * read the last status without a service instance. The static loadedPlaylist links the actions. A
 * load fills it, an expand reads it and replaces it with the expanded result, and a save writes it
 * out, so expand and save need a prior load or a setLoadedPlaylist call. Cancel requests are
 * handled in onStartCommand on the main thread by setting volatile flags that the worker thread
 * checks.
 */
package com.Elvelix.Remix.DJ.Mp3;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audioplayer_1596691759_1d9779d159_PlaylistManager extends IntentService {
  // Actions for Intents
  private static final String ACTION_LOAD =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.action.EXPAND";
  private static final String ACTION_CANCEL =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.action.CANCEL";
  private static final String ACTION_SAVE =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.action.SAVE";

  // These broadcasts will be sent to listeners.
  public static final String BROADCAST_PLAYLIST_LOADED =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_ERROR =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager.broadcast.ERROR";

  // Extra data parameters for Intents
  private static final String EXTRA_FILENAME =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.FILENAME";
  /**
   * Ignored when the filename extra is the empty string; a null filename still honours it, and the
   * save then fails with ERROR_SAVING.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_MAX_AGE =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * This and the next three extras name string-array resources that the expand action reads and
   * passes together to addTracks.
   */
  private static final String EXTRA_FILES_RES_ID =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Carries a PlaylistStatus constant name in the error and not-loaded broadcasts.
   */
  private static final String EXTRA_STATUS =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID =
    "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Preference file that holds the status under PREFS_STATUS. The service writes it and the static
   * readers read it.
   */
  private static final String PREFS_NAME =
    "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596691759_1d9779d159.PlaylistManager";
  private static final String PREFS_STATUS = "STATUS";

  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile. It
   * is only ever set to true, so it stays set for the rest of this service instance.
   */
  private volatile boolean cancelled;
  /**
   * Holds the current expander and loader so that onStartCommand and onDestroy can cancel them
   * from another thread.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * In-memory copy of the last status passed to setStatus; broadcastError and the not-loaded
   * broadcast read it.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;
  /**
   * Static so it outlives the service instance, which stops once its queue is empty. Load, expand
   * and setLoadedPlaylist write it; expand and save read it.
   */
  private static Playlist loadedPlaylist;

  /**
   * Creates an Intent to load a playlist.
   *
   * @see android.app.IntentService
   */
  static Intent createLoadIntent(final Context context, final String filename)
  {
    // An explicit intent that targets this service, so it is delivered through onStartCommand and
    // onHandleIntent.
    final Intent i = new Intent(ACTION_LOAD, null, context,
      Audioplayer_1596691759_1d9779d159_PlaylistManager.class);
    i.putExtra(EXTRA_FILENAME, filename);
    // loadPlaylist applies its age test only when this value is greater than 0.
    i.putExtra(EXTRA_MAX_AGE, Audioplayer_1596697796_79732b3bcd_PlaylistManager.ANY_AGE_MILLISECS);
    return i;
  }

  // If maxAgeMillisecs is not greater than 0, then it's assumed that
  // you don't want the age of the locally stored file to matter.
  private Playlist loadPlaylist(final String filename,
    final long maxAgeMillisecs)
  {
    Playlist playlist = null;

    try {
      loader = new Playlist.PlaylistLoader();

      if (loader != null) {
        // The time is taken before loading, so time spent reading the file does not add to the
        // computed age.
        final long now = System.currentTimeMillis();
        loader.load(this, filename);
            
        // A cancelled or failed load leaves the playlist null, with status CANCELLED_LOADING or
        // ERROR_LOADING.
        if (!cancelled && !loader.isCancelled() && !loader.hasFailed()) {
          // For example, with a max age of 3600000 and a file saved two hours earlier, the age is
          // 7200000, which exceeds the limit, so the result is STALE. A negative age, from a saved
          // time later than now, is treated as stale too.
          final long ageMillisecs = now - loader.savedTimeMillis;
          if (maxAgeMillisecs > 0 &&
            (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            playlist = null;
            setStatus(PlaylistStatus.STALE);
          } else {
            // Only a fresh, successful load notifies AudioService. Stale, failed or cancelled
            // loads do not.
            playlist = loader.createPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
        } else {
          // When the loader reports both failure and cancellation, the failure wins and the status
          // becomes ERROR_LOADING.
          setStatus(loader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
        }
      }
    }
    catch (final FileNotFoundException e) {
        // FileNotFoundException is a subclass of IOException, so this handler must stay ahead of
        // the general one for a missing file to report NOT_FOUND instead of ERROR_LOADING.
        playlist = null;
      setStatus(PlaylistStatus.NOT_FOUND);
    }
    catch (final IOException e) {
      e.printStackTrace();
      playlist = null;
      setStatus(PlaylistStatus.ERROR_LOADING);
    }
    return playlist;
  }

  static PlaylistStatus readStatus(final ContextWrapper context)
  {
    // Returns UNKNOWN when no status was ever written. valueOf throws IllegalArgumentException if
    // the stored text is not the name of a current constant.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    final SharedPreferences settings =
      context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (settings != null) {
      if (settings.contains(PREFS_STATUS)) {
        status = PlaylistStatus.valueOf(settings.getString(PREFS_STATUS,
          PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }
    
  public static String getPrefsName() {
      // Appends a trailing dot to the preference name, so the result differs from the file name
      // that readStatus and saveStatus open.
      return PREFS_NAME + ".";
  }

  static void setLoadedPlaylist(final Playlist playlist)
  {
    // Replaces the playlist used by later expand and save requests, without changing the status or
    // sending a broadcast.
    loadedPlaylist = playlist;
  }

  private void savePlaylist(final Playlist playlist, final String filename)
  {
    boolean error = false;
    // A null playlist, or a null or empty filename, skips the save and ends in ERROR_SAVING plus
    // an error broadcast, whose filename may be null.
    if (playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // Replaces the loader field, so a cancel or onDestroy during the save reaches this loader
      // and not an earlier one.
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          // SAVED and the saved broadcast follow only a save that returned without an IOException.
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved(filename);
        }
        catch (final IOException e) {
          e.printStackTrace();
          error = true;
        }
      } else {
        error = true;
      }
    } else {
      error = true;
    }
    if (error) {
      // The status must be set before broadcastError, because that method reads the status field
      // for the broadcast.
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
  }

  private void setStatus(final PlaylistStatus status)
  {
    // The field is updated first and then persisted. Because the write uses commit, the new value
    // is on disk before the worker thread continues.
    this.status = status;
    saveStatus(PREFS_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename)
  {
    final Intent savedIntent = new Intent();
    savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    savedIntent.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(savedIntent);
  }

  private void saveStatus(final String pref, final PlaylistStatus status)
  {
    final SharedPreferences settings =
      this.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    if (settings != null) {
      final SharedPreferences.Editor editor = settings.edit();
      if (editor != null) {
        editor.putString(pref, status.name());
        // commit writes synchronously on the worker thread, and its boolean result is ignored.
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename, final String id)
  {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PLAYLIST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status the caller set last, so every caller runs setStatus before calling
    // this.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (id != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    }
    broadcastManager.sendBroadcast(intent);
  }

  static Playlist getLoadedPlaylist()
  {
    return loadedPlaylist;
  }

  static boolean isExpanding(final ContextWrapper context)
  {
    // These helpers read the persisted status, not a service field, so they report the last value
    // written even when the service is not running.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.LOADING ||
      status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(final ContextWrapper context)
  {
    final PlaylistStatus status = readStatus(context);
    return status == PlaylistStatus.SAVING ||
      status == PlaylistStatus.EXPANDING;
  }

  public Audioplayer_1596691759_1d9779d159_PlaylistManager() {
    // The name is given to the IntentService worker thread.
    super("Audioplayer_1596691759_1d9779d159_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    // Created here, before any intent is handled, so every broadcast helper can use
    // broadcastManager without a null check.
    super.onCreate();

        /*
         * Get the Android local broadcast manager (a broadcast manager
         * that limits the scope of the message to within your app)
		 */
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // While the status is SAVING the loader is left alone. Otherwise, a loader that is still
    // loading or saving is marked CANCELLED.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null && (loader.isLoading() || loader.isSaving())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // An expander is cancelled only while it is preparing or building.
    if (expander != null && (expander.isPreparing() || expander.isBuilding())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * @param intent the Intent passed into startService().
   */
  @Override
  protected void onHandleIntent(final Intent intent)
  {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        // LOADING is persisted before any work starts, so isLoadingOrExpanding reports true for
        // the whole load.
        setStatus(PlaylistStatus.LOADING);
        Playlist playlist = null;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // With no max-age extra the default is 24 hours; createLoadIntent always passes 0, which
        // disables the age check.
        final long maxAgeMillisecs =
          intent.getLongExtra(EXTRA_MAX_AGE, Audioplayer_1596697796_79732b3bcd_PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        // A null or empty filename ends in ERROR_LOADING and an error broadcast, without calling
        // loadPlaylist.
        if (filename != null && !"".equals(filename)) {
          playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after the load returns. The expander test also covers an
          // expander left over from an earlier expand in this same service instance.
          if (cancelled || (loader != null && loader.isCancelled()) ||
            (expander != null && expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        if (playlist != null) {
          final Intent loadCompleteIntent = new Intent();
          loadCompleteIntent
            .setAction(BROADCAST_PLAYLIST_LOADED);
          loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Stored before the broadcast is sent, so a receiver that calls getLoadedPlaylist gets
          // this playlist.
          loadedPlaylist = playlist;
          loadCompleteIntent.putExtra(EXTRA_FILENAME,
            filename);
          loadCompleteIntent.putExtra(EXTRA_PLAYLIST_ID,
            playlist.id);
          broadcastManager.sendBroadcast(loadCompleteIntent);
        } else {
          final Intent loadCompleteIntent = new Intent();
          loadCompleteIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
          loadCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
          // Status here is STALE, NOT_FOUND or ERROR_LOADING as set by loadPlaylist.
          loadCompleteIntent.putExtra(EXTRA_STATUS, status.name());
          loadCompleteIntent.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(loadCompleteIntent);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        // A local copy, so a concurrent setLoadedPlaylist cannot switch playlists partway through
        // the expansion.
        final Playlist playlist = loadedPlaylist;
        if (playlist != null) {
          final String playlistId = playlist.id;
          final Resources resources = this.getResources();
          // Each resource id defaults to ID_NULL (0) when absent; getStringArray(ID_NULL) then throws
          // Resources.NotFoundException.
          final int filesId =
            intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
          final int titlesId =
            intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
          final int descriptionsId =
            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
          final int trackTypesId =
            intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
          final String filename =
            intent.getStringExtra(EXTRA_FILENAME);
          final boolean saveAfterExpanding =
            "".equals(filename) ? false : intent.getBooleanExtra(
              EXTRA_SAVE_AFTER_EXPANDING, false);
          // A cancel that arrived before the expansion started ends it here with
          // CANCELLED_EXPANDING, before any resources are read.
          if (cancelled) {
            expandedPlaylist = null;
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          } else {
            if (playlist != null) {
              if (resources != null) {
                expander =
                  new Playlist.PlaylistExpander(
                    playlist.id, playlist.name);
                if (expander != null) {
                  final String[] files =
                    resources.getStringArray(filesId);
                  final String[] displayNames =
                    resources.getStringArray(titlesId);
                  final String[] descriptions =
                    resources
                      .getStringArray(descriptionsId);
                  final String[] types =
                    resources
                      .getStringArray(trackTypesId);
                  // The expander is built from only the id and name, so the remaining metadata is
                  // copied over from the loaded playlist.
                  expander.description = playlist.description;
                  expander.category = playlist.category;
                  expander.coverImage = playlist.coverImage;
                  expander.sortOrder = playlist.sortOrder;
                  expandedPlaylist =
                    expander.addTracks(files, displayNames,
                      descriptions, types).build();
                }

              }
            }
          }
          // A cancel during the build wins even if build returned a playlist: the status is
          // CANCELLED_EXPANDING and loadedPlaylist is left unchanged.
          if (expander != null && expander.isCancelled()) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } else {

            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              AudioService.onPlaylistExpanded(playlist);
              final Intent expandCompleteIntent = new Intent();
              expandCompleteIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandCompleteIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast and before any save, so receivers and savePlaylist
              // both see the expanded playlist.
              loadedPlaylist = expandedPlaylist;
              expandCompleteIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              broadcastManager.sendBroadcast(expandCompleteIntent);
              // The save runs after the expanded broadcast, so the status moves from EXPANDED to
              // SAVING and then to SAVED or ERROR_SAVING.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
              return;
            }
          }
        } else {
          // With no loaded playlist there is no id to report, so the error broadcast carries
          // neither a filename nor an id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again when its arguments are valid. Setting it here means
        // invalid arguments also pass through SAVING before ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        final Playlist playlist = loadedPlaylist;
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(playlist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancelling is handled in onStartCommand.
      }
    }
  }

  @Override
  public int onStartCommand(final Intent intent, final int flags,
    final int startId)
  {
    // Runs on the main thread as each start request arrives, before it is queued. This lets a
    // cancel reach a load or expand already running on the worker thread.
    final String action = intent != null ? intent.getAction() : null;
    if (intent != null && ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stopSelf without a start id asks the service to stop regardless of other queued starts.
        // The cancel intent is still passed to super, and onHandleIntent treats it as a no-op.
        stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
