package com.Elvelix.Remix.DJ.Mp3;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the playlist's tracks, downloads a tapped track into the audio cache and
 * shows the info of a long-pressed one.
 */
public class Audioplayer_1596697796_79732b3bcd extends Activity
{
	/**
	 * These names locate the saved playlist file and the cache file, so changing one leaves the
	 * file saved under the old name unused.
	 */
	static final String PLAYLIST_FILENAME = "playlist_79732b3bcd";
	static final String PLAYLIST_ID       = "79732b3bcd";
	static final String CACHE_FILENAME    = "audio_cache_79732b3bcd";

	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_PROGRESS   = 3;

	// track info shown by the info dialog, set by the info callbacks
	String  errorSource;
	String  infoTitle;
	String  infoArtist;
	String  infoAlbum;
	String  infoGenre;
	String  infoComment;
	String  infoPath;
	boolean showingInfo;
	private String infoText;

	private FetchTask fetchTask;
	private final List<AudioItem> tracks = new ArrayList<AudioItem>();
	private ArrayAdapter<String> trackNames;
	private CacheServiceApi cacheService;
	private final NetworkChecker networkChecker = new NetworkChecker();

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// NOT_LOADED means no saved playlist, so one is built from the resource arrays.
			if(Audioplayer_1596697796_79732b3bcd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED.equals(intent.getAction()))
				expandPlaylist();
			else // loaded or expanded
				showTracks(Audioplayer_1596697796_79732b3bcd_PlaylistManager.getCurrentPlaylist());
		}
	};

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		@SuppressWarnings("unchecked")
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The cast requires AudioCacheService's binder to be a ServiceBinder of
			// CacheServiceApi. This activity's cache is selected as soon as the service connects.
			cacheService = ((ServiceBinder<CacheServiceApi>)binder).getService();
			cacheService.selectCache(CACHE_FILENAME);
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		ListView list = findViewById(R.id.track_list);
		trackNames = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		list.setAdapter(trackNames);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// A tap before the service connects does nothing.
				if(cacheService != null)
					cacheService.download(tracks.get(position).path);
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
		{
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id)
			{
				showTrackInfo(tracks.get(position));
				return true;
			}
		});

		registerReceiver(networkChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

		IntentFilter filter = new IntentFilter(Audioplayer_1596697796_79732b3bcd_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
		filter.addAction(Audioplayer_1596697796_79732b3bcd_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		filter.addAction(Audioplayer_1596697796_79732b3bcd_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
		// The receiver is registered before the load starts, so the load's broadcast cannot arrive
		// unheard.
		startService(Audioplayer_1596697796_79732b3bcd_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));

		// cacheService stays null until onServiceConnected runs.
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
	}

	@Override
	protected void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
		unregisterReceiver(networkChecker);
		unbindService(cacheConnection);
		// A cancelled AsyncTask skips onPostExecute, so the fetch result never reaches a destroyed
		// activity.
		if(fetchTask != null)
			fetchTask.cancel(true);
		super.onDestroy();
	}

	/**
	 * No saved playlist: the collapsed playlist is expanded from the resource arrays and saved.
	 */
	private void expandPlaylist()
	{
		// The empty playlist is made current before the expand request is sent.
		Audioplayer_1596697796_79732b3bcd_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_ID, getString(R.string.playlist_name)));
		Intent intent = new Intent(Audioplayer_1596697796_79732b3bcd_PlaylistManager.ACTION_EXPAND, null, this, Audioplayer_1596697796_79732b3bcd_PlaylistManager.class);
		intent.putExtra(Audioplayer_1596697796_79732b3bcd_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
		intent.putExtra(Audioplayer_1596697796_79732b3bcd_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
		intent.putExtra(Audioplayer_1596697796_79732b3bcd_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
		intent.putExtra(Audioplayer_1596697796_79732b3bcd_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
		intent.putExtra(Audioplayer_1596697796_79732b3bcd_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
		intent.putExtra(Audioplayer_1596697796_79732b3bcd_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		startService(intent);
	}

	private void showTracks(Playlist playlist)
	{
		// Both lists are cleared and filled together, so a list position selects the same track in
		// tracks as in trackNames.
		tracks.clear();
		trackNames.clear();
		if(playlist != null)
		{	for(AudioItem track : playlist.tracks)
			{	tracks.add(track);
				trackNames.add(track.name);
			}
		}
	}

	/**
	 * Shows the progress dialog, then reads the track's tag (from its cached file when it has
	 * one); a stream has no tag to read.
	 */
	private void showTrackInfo(AudioItem item)
	{
		// The progress dialog is shown first. Every path below removes it: the stream runnable,
		// the info callback or the failure toast.
		showDialog(DIALOG_PROGRESS);
		if(AudioItem.TYPE_STREAM.equals(item.type))
		{	runOnUiThread(new ShowTrackInfoWithoutDetails(this, item));
			return;
		}
		// A cached track's tag is read from its local file. Otherwise the track's own path is
		// read, whether URL or file.
		final String source = cacheService != null && cacheService.isItemCached(item.path)
			? cacheService.getItemPath(item.path) : item.path;
		// Kept so that onDestroy can cancel it.
		fetchTask = new FetchTask(new TrackFetchListener(this, item));
		fetchTask.execute(source);
	}

	private void onTrackFetched(AudioItem item, FetchResult result)
	{
		// Null data means the fetch failed or read no bytes.
		if(result == null || result.data == null)
			runOnUiThread(new ShowTrackInfoFailure(this));
		else
			new TrackInfoCallback(this, item).onInfo(TrackInfo.fromTag(result.data));
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		// A dialog built here is reused by later showDialog calls until it is removed. The info
		// dialog therefore has to be removed before each show, or its old text comes back.
		if(id == DIALOG_TRACK_INFO)
		{	return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info)
				.setMessage(infoText)
				.setPositiveButton(android.R.string.ok, null)
				.create();
		}
		if(id == DIALOG_PROGRESS)
		{	ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.please_wait));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	/** Puts the info fields into the text of the info dialog. */
	private void updateInfoText()
	{
		// The format string takes five arguments in this order: title, artist, album, genre and
		// path.
		infoText = getString(R.string.track_info_text, infoTitle, infoArtist, infoAlbum, infoGenre, infoPath);
	}

	/**
	 * Listener that gets called with the result of a fetch for an audio item.
	 */
	static final class TrackFetchListener implements FetchTask.ResultListener
	{
		final Audioplayer_1596697796_79732b3bcd owner;

		final AudioItem item;

		TrackFetchListener(final Audioplayer_1596697796_79732b3bcd owner, final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onResult(final FetchResult result)
		{
			// The whole result, success or not, goes to the owner together with the item it was
			// fetched for.
			owner.onTrackFetched(item, result);
		}

		/**
		 * Called from doInBackground, so errorSource is written off the main thread.
		 */
		@Override
		public final void onStatus(final String source, final int statusCode)
		{
			// Only an error answer or an unreadable source records its source on the owner; other codes
			// are ignored here.
			if (statusCode == FetchTask.STATUS_ERROR_ANSWER || statusCode == FetchTask.STATUS_UNREADABLE)
			{
				// remember the source for these status codes
				owner.errorSource = source;
			}
		}
	}

	/**
	 * Callback that shows the track info dialog once the info for an item
	 * arrives; missing info leaves the fields empty.
	 */
	static final class TrackInfoCallback implements InfoCallback
	{
		final Audioplayer_1596697796_79732b3bcd owner;

		final AudioItem item;

		TrackInfoCallback(final Audioplayer_1596697796_79732b3bcd owner, final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void onInfo(final TrackInfo info)
		{
			// The progress dialog is removed before the info dialog is shown, so both are never on
			// screen together.
			owner.removeDialog(DIALOG_PROGRESS);
			// Removed so that showDialog below builds it anew with the current infoText.
			owner.removeDialog(DIALOG_TRACK_INFO);
			owner.infoTitle = item.name;
			// With no info, artist, album and genre are set to empty strings rather than null, so the
			// dialog always has text to show.
			if (info != null)
			{
				owner.infoArtist = info.artist;
				owner.infoAlbum = info.album;
				owner.infoGenre = info.genre;
			}
			else
			{
				owner.infoArtist = "";
				owner.infoAlbum = "";
				owner.infoGenre = "";
			}
			// The comment field is always cleared, so text from a previously shown item never carries
			// over.
			owner.infoComment = "";
			owner.infoPath = item.path;
			owner.updateInfoText();
			// The flag is set before the info dialog is shown, so code run while the dialog is built
			// already sees it as showing.
			owner.showingInfo = true;
			// Cleared so that onDestroy does not cancel a task that has already finished.
			owner.fetchTask = null;
			owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Shows the track info dialog for an item without any fetched details.
	 */
	static final class ShowTrackInfoWithoutDetails implements Runnable
	{
		final Audioplayer_1596697796_79732b3bcd owner;

		final AudioItem item;

		ShowTrackInfoWithoutDetails(final Audioplayer_1596697796_79732b3bcd owner, final AudioItem item)
		{
			this.owner = owner;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// This follows the same steps as the info callback, with every detail field left empty.
			// Only item.name and item.path are used.
			owner.removeDialog(DIALOG_PROGRESS);
			// Same reason as in TrackInfoCallback: the old info dialog would otherwise be shown
			// again with stale text.
			owner.removeDialog(DIALOG_TRACK_INFO);
			owner.fetchTask = null;
			owner.infoTitle = item.name;
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
			// Clearing every field keeps values from an earlier item out of the dialog.
			owner.infoComment = "";
			owner.infoPath = item.path;
			owner.updateInfoText();
			owner.showingInfo = true;
			owner.showDialog(DIALOG_TRACK_INFO);
		}
	}

	/**
	 * Closes the progress dialog and tells the user that the track info
	 * could not be fetched.
	 */
	static final class ShowTrackInfoFailure implements Runnable
	{
		final Audioplayer_1596697796_79732b3bcd owner;

		ShowTrackInfoFailure(final Audioplayer_1596697796_79732b3bcd owner)
		{
			this.owner = owner;
		}

		@Override
		public final void run()
		{
			// The progress dialog is removed before the toast, so only the failure message remains. The toast
			// uses the long duration.
			owner.removeDialog(DIALOG_PROGRESS);
			// The info fields and any built info dialog are left as they were.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
