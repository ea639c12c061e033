/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a saved playlist file and accepts it
 * only if it is young enough, then publishes it in the static currentPlaylist. An expand builds a
 * full playlist from that current playlist plus four string-array resources, and can save the
 * result. A save writes the current playlist to a file. Each step records a PlaylistStatus both in
 * memory and in a private SharedPreferences file, so the static readStatus helpers can report
 * progress from any ContextWrapper, while a CANCEL intent acts at once on the main thread through
 * volatile fields that the worker checks after each long step.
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
 * A new PlaylistLoader or PlaylistExpander is created for each request and kept in a field, so
 * that cancellation and onDestroy, which run on the main thread, can reach the one the worker is
 * using.
 */
public class Audioplayer_1596697796_79732b3bcd_PlaylistManager extends IntentService {

	/**
	 * Actions
	 */
	public static final String ACTION_LOAD = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.action.LOAD"; 
	public static final String ACTION_SAVE = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.action.EXPAND";

	/**
	 * Broadcasts
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager.broadcast.ERROR";
	
	/**
	 * Extras
	 */
	public static final String EXTRA_FILENAME = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.FILENAME";
	/**
	 * Read only by ACTION_LOAD; a missing value falls back to DEFAULT_MAX_AGE_MILLISECS.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_STATUS = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.STATUS";
	public static final String EXTRA_PLAYLIST_ID = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only by ACTION_EXPAND together with EXTRA_FILENAME; the expanded playlist is then
	 * written to that file.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Elvelix.Remix.DJ.Mp3.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L; // 24 hrs
	/**
	 * Any value of zero or below switches the age test in loadPlaylist off, so a file of any age
	 * is accepted.
	 */
	public static final long ANY_AGE_MILLISECS = 0L; 

	/**
	 * Shared pref keys
	 */
	private static final String STATUS_PREF = "STATUS";
	private static final String PREF_FILE = "com.Elvelix.Remix.DJ.Mp3.Audioplayer_1596697796_79732b3bcd.PlaylistManager";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Written on the worker thread and read on the main thread by onDestroy, hence volatile;
	 * setStatus also persists every change.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by ACTION_CANCEL and never cleared in this class, so once set, later loads on this
	 * instance, and expands that have a current playlist, end as cancelled.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;

	/**
	 * Static, so it outlives this service instance: successful loads and expands publish here, and
	 * later EXPAND and SAVE intents and getCurrentPlaylist callers read it.
	 */
	private static Playlist currentPlaylist;

    
    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Audioplayer_1596697796_79732b3bcd_PlaylistManager() {
        super(Audioplayer_1596697796_79732b3bcd_PlaylistManager.class.getSimpleName());
    }

    
    @Override
    public void onCreate() {
    	super.onCreate();
    	// Local broadcasts stay inside this app process; every result below is sent through this
    	// manager.
    	broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    
    @Override
    public void onDestroy() {
    	
    	if(status != PlaylistStatus.SAVING) {	// A save in progress is left to finish
            if(playlistLoader != null) {
            	if(playlistLoader.isLoading() || playlistLoader.isSaving()) {
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
    	}
    	
    	// Unlike the loader above, an expansion is cancelled even while saving, because
    	// savePlaylist works through the loader, not the expander.
    	if(playlistExpander != null) {
    		if(playlistExpander.isPreparing() || playlistExpander.isBuilding()) {
    			playlistExpander.cancel();
    		}
    	}
    	
    	super.onDestroy();
    }
    

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so CANCEL takes
        // effect while a load or expand is still running on the worker instead of waiting behind
        // it; super still queues the intent, but onHandleIntent has no branch for it.
        if(intent != null) {
            final String action = intent.getAction();

        	if(ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if(playlistLoader != null) {
                	// Stop loading in progress
                	playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if(playlistExpander != null) {
                	// Stop expansion in progress
                	playlistExpander.cancel();
                }
                stopSelf();
            }

        }
        
        return super.onStartCommand(intent, flags, startId);
    }

    
    @Override
    protected void onHandleIntent(Intent intent) {
        
        if(intent != null) {
            final String action = intent.getAction();
            
            if(ACTION_LOAD.equals(action)) {
            	// Status goes to LOADING first, so isLoadingOrExpanding reports true from the
            	// start of the request, including the filename check below.
            	setStatus(PlaylistStatus.LOADING);

            	String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            	long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

            	// A missing or empty filename is reported through BROADCAST_ERROR with
            	// ERROR_LOADING, not through BROADCAST_PLAYLIST_NOT_LOADED.
            	if(playlistFilename == null || "".equals(playlistFilename)) {
            		setStatus(PlaylistStatus.ERROR_LOADING);
            		broadcastError(playlistFilename, null);
            		return;
            	}

            	Playlist playlist = 
            			loadPlaylist(playlistFilename, maxAgeMillisecs);
            	
            	// Checked before the result is used, so a playlist that finished loading as a
            	// cancel arrived is neither stored in currentPlaylist nor announced; the status
            	// set inside loadPlaylist is overwritten with CANCELLED_LOADING.
            	if(cancelled || 
            			playlistLoader != null && playlistLoader.isCancelled() ||
            				playlistExpander != null && playlistExpander.isCancelled()) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(playlistFilename, null);
            		return;
            	}

            	// Status stays FRESH as set by loadPlaylist; currentPlaylist is replaced before
            	// the broadcast so receivers can fetch it with getCurrentPlaylist.
            	if(playlist != null) {
                    
                	// Playlist successfully loaded...
        			
        				
        			Intent loadedIntent = new Intent();
        		
        			loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
        			loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        			currentPlaylist = playlist;
        			loadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
        			loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);

        			broadcastManager.sendBroadcast(loadedIntent);
        			
                    return;
            	}
            	else {	// Error occurred during load / playlist not found / playlist stale
            		
                	Intent loadFailedIntent = new Intent();
                	
            		// EXTRA_STATUS carries the reason left by loadPlaylist, such as NOT_FOUND,
            		// STALE or ERROR_LOADING, so receivers can tell a stale file from a missing
            		// one.
            		loadFailedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            		loadFailedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		loadFailedIntent.putExtra(EXTRA_STATUS, status.name());
            		loadFailedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
            		
            		broadcastManager.sendBroadcast(loadFailedIntent);

                    return;
            	}
            } else if(ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// The static is read once so the whole expansion works on one playlist even if
            	// setCurrentPlaylist changes it meanwhile.
            	Playlist collapsedPlaylist = currentPlaylist;
            	String playlistId = null;
            	if(collapsedPlaylist != null) {
            		playlistId = collapsedPlaylist.id;
            		// A missing resource id defaults to ID_NULL (0), which makes getStringArray throw rather
            		// than return an empty array.
            		int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, Resources.ID_NULL);
            		int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, Resources.ID_NULL);
            		int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, Resources.ID_NULL);
            		int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, Resources.ID_NULL);
            		String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
            		// An empty filename turns saving off; a null one with the flag set still
            		// reaches savePlaylist, which ends with ERROR_SAVING.
            		boolean saveAfterExpanding = !"".equals(playlistFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false); 
                	
                	// Checked before the four resource arrays are read, so a cancel that arrived
                	// earlier skips the build entirely.
                	if(cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, collapsedPlaylist.id);
                		return;
                	}
            		else if(collapsedPlaylist != null) {
                		Resources resources = getResources();
                		if(resources != null) {
                			// Stored in the field before building so a CANCEL or onDestroy on the
                			// main thread can stop this build.
                			playlistExpander =
        							new Playlist.PlaylistExpander(collapsedPlaylist.id, collapsedPlaylist.name);
                			if (playlistExpander != null) {
	                			String[] files = resources.getStringArray(filesResId);
	                			String[] titles = resources.getStringArray(titlesResId);
	                			String[] descriptions = resources.getStringArray(descriptionsResId);
	                			String[] trackTypes = resources.getStringArray(trackTypesResId);
	                			// Only id and name go to the constructor; the other fields are
	                			// copied here so the expanded playlist keeps the collapsed one's
	                			// metadata.
	                			playlistExpander.description = collapsedPlaylist.description;
	                			playlistExpander.category = collapsedPlaylist.category;
	                			playlistExpander.coverImage = collapsedPlaylist.coverImage;
	                			playlistExpander.sortOrder = collapsedPlaylist.sortOrder;
	                			playlist = playlistExpander
	                				.addTracks(files, titles, descriptions, trackTypes)
	                				.build();
                			}
                		}
            		}
            		
                	// Tested before the result, so a cancelled expansion is reported as
                	// CANCELLED_EXPANDING whether or not build returned a playlist.
                	if (playlistExpander != null && playlistExpander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, collapsedPlaylist.id);
                    	return;
                	}
                	
                	if(playlist != null) {
                		setStatus(PlaylistStatus.EXPANDED);

                		// AudioService is handed the collapsed playlist, before currentPlaylist is
                		// replaced by the expanded one.
                		AudioService.onPlaylistExpanded(collapsedPlaylist);
            				
            			Intent expandedIntent = new Intent();
            			
            			expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            			expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = playlist;
            				
            			expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            			broadcastManager.sendBroadcast(expandedIntent);
            	
            			// The save runs after the EXPANDED broadcast, so receivers see that first
            			// and then either SAVED or an error from savePlaylist.
            			if(saveAfterExpanding) {
            				savePlaylist(playlist, playlistFilename);
            			}
                	}
                	else {	// Error occurred expanding
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);

                	}
            		
            	} else {	// Playlist not loaded & unable to expand
            		
            		// With no current playlist there is nothing to expand, so the error carries
            		// neither a filename nor an id.
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if(ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	
    			// Saves whatever currentPlaylist holds; if nothing has been loaded or set it is
    			// null and savePlaylist reports ERROR_SAVING.
    			Playlist playlist = 
    				currentPlaylist;
            	
            	String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
        		savePlaylist(playlist, playlistFilename);
            }
        }
    }
    
    
    /**
     * ANY_AGE_MILLISECS disables the freshness test, so this intent accepts a saved file of any
     * age; an ACTION_LOAD intent built without the extra falls back to the 24 hour limit.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
		Intent loadPlaylistIntent = 
			new Intent(ACTION_LOAD, null, context, Audioplayer_1596697796_79732b3bcd_PlaylistManager.class);
			
		loadPlaylistIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		loadPlaylistIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, ANY_AGE_MILLISECS);
		
		return loadPlaylistIntent;
    }
    

    /**
     * Returns the playlist only when the file loads, no cancel is seen and the age test passes;
     * every other outcome returns null with the reason left in status.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
    	
		playlistLoader =
			new Playlist.PlaylistLoader();
		
		if(playlistLoader != null) {

			try {
				// Captured before loading, so time spent reading the file does not count towards
				// the playlist's age.
				long now = System.currentTimeMillis();			
				playlistLoader.load(this, playlistFilename);
				
				if(cancelled || playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					setStatus(playlistLoader.hasFailed() ? PlaylistStatus.ERROR_LOADING : PlaylistStatus.CANCELLED_LOADING);
					return null;
				}
				
				// Example: saved at 1,000 with now at 90,000,000 gives an age of 89,999,000 ms,
				// over the 86,400,000 default, so STALE; with maxAgeMillisecs 0 the same file is
				// accepted. A saved time later than now gives a negative age, which passes only
				// when the limit is zero or below.
				long ageMillisecs = now - playlistLoader.savedTimeMillis;
				
				if(maxAgeMillisecs <= 0 || (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
				
					Playlist playlist = 
						playlistLoader.createPlaylist(this);
					
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told here, before onHandleIntent checks for a cancel, so it
					// can receive a playlist that is then not published.
					AudioService.onPlaylistLoaded(playlist);
					
					return playlist;
				}
				
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			catch(FileNotFoundException e) {	// File not found
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return null;
    }

    
    /**
     * Used both by ACTION_SAVE and after an expand; it ends by sending either
     * BROADCAST_PLAYLIST_SAVED or BROADCAST_ERROR.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
    	

		if(playlist == null || playlistFilename == null || "".equals(playlistFilename)) {	// Playlist or filename is null
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(playlistFilename, null);
			return;
		}
		else {
			// Set again here because the expand path arrives with status EXPANDED; SAVING is what
			// makes onDestroy leave the loader running.
			setStatus(PlaylistStatus.SAVING);
		}
		
		// Replaces any loader left from an earlier load, so a CANCEL now targets this save.
		playlistLoader =
			new Playlist.PlaylistLoader(playlist);
		
		if(playlistLoader == null) {
			return;
		}
		

		try {
			playlistLoader.save(this, playlistFilename);
			setStatus(PlaylistStatus.SAVED);
			
			broadcastPlaylistSaved(playlistFilename);
			
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(playlistFilename, null);
    }
    
    
    private void broadcastPlaylistSaved(String playlistFilename) {
    	

    	Intent savedIntent = new Intent();
	
    	savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
    	savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	savedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    	
    	broadcastManager.sendBroadcast(savedIntent);
    }

    
    /**
     * The status is read at send time, so callers must call setStatus first; a null filename or id
     * is left out of the intent.
     */
    private void broadcastError(String playlistFilename, String playlistId)    	{

    	Intent errorIntent = new Intent();
	
    	errorIntent.setAction(BROADCAST_ERROR);
    	errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
    	
    	errorIntent.putExtra(EXTRA_STATUS, status.name());
    	
    	if(playlistFilename != null) {
    		errorIntent.putExtra(EXTRA_FILENAME, playlistFilename);
    	}
    	
    	if(playlistId != null) {
    		errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    	}
    	
    	broadcastManager.sendBroadcast(errorIntent);
    }

    
    /**
     * Keeps the in-memory field and the persisted copy equal; broadcastError reads the field and
     * the static readers read the preference.
     */
    private void setStatus(PlaylistStatus status) {
    	
    	this.status = status;
    	writeStatusPref(STATUS_PREF, status);
    }

    
    private void writeStatusPref(String key, PlaylistStatus status) {
    	
    	SharedPreferences sharedPrefs =
    			getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    
    	if(sharedPrefs != null) {
    		
    		SharedPreferences.Editor prefsEditor = sharedPrefs.edit();
    		if(prefsEditor != null) {
    			prefsEditor.putString(key, status.name());
    			// commit writes synchronously, so the new status is stored before any broadcast
    			// that follows is sent, and a receiver that calls readStatus sees it.
    			prefsEditor.commit();
    		}
    	}
    }
    

    /**
     * Reads only the persisted value, so it needs no running service instance; the value outlives
     * the instance that wrote it and changes only on the next setStatus.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	
    	SharedPreferences sharedPrefs =
    			contextWrapper.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    
    	// An absent key leaves the result as UNKNOWN.
    	if(sharedPrefs != null && sharedPrefs.contains(STATUS_PREF)) {
    		status = 
				PlaylistStatus.valueOf(sharedPrefs.getString(STATUS_PREF, status.name()));
    	}

    	return status;
    }
    

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus playlistStatus = 
    		readStatus(contextWrapper);
    	
    	return 
			playlistStatus == PlaylistStatus.LOADING ||
			playlistStatus == PlaylistStatus.EXPANDING;
    }
    

    /**
     * EXPANDING counts here as well as in isLoadingOrExpanding, since an expand may end with a
     * save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    	
    	PlaylistStatus playlistStatus =
    		readStatus(contextWrapper);
    	
    	return 
			playlistStatus == PlaylistStatus.SAVING ||
			playlistStatus == PlaylistStatus.EXPANDING;
    }
    

    static boolean isExpanding(ContextWrapper contextWrapper) {
    	
    	return
    		readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }
    

    /**
     * Returns the shared static; setCurrentPlaylist lets callers replace it, which changes what
     * the next EXPAND or SAVE intent works on.
     */
    static Playlist getCurrentPlaylist() {
    	return currentPlaylist;
    }

    
    static void setCurrentPlaylist(Playlist playlist) {
    	currentPlaylist = playlist;
    }
    

	/**
	 * Returns the preferences file name with a dot appended.
	 */
	public static String getPackagePrefix() {
		
		return PREF_FILE + ".";
	}
}
