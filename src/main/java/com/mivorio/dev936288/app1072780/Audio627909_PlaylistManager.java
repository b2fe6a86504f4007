/*
 * An IntentService that loads, expands and saves a playlist on its worker thread, driven by action
 * intents, and reports each outcome through local broadcasts. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so the static queries such as getStatus and
 * isLoadingOrExpanding can read progress from any context. A loaded or expanded playlist is kept
 * in a static field that later expand and save requests work from, so a load or setCurrentPlaylist
 * must come before them. Cancel intents act in onStartCommand on the main thread by flagging the
 * running loader and expander, which onHandleIntent checks afterwards.
 */
package com.mivorio.dev936288.app1072780;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio627909_PlaylistManager extends IntentService {

	static final String TAG = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager";
	/**
	 * Every ACTION_ and BROADCAST_ string below begins with this prefix, exposed through
	 * getActionPrefix.
	 */
	static final String ACTION_PREFIX = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.";

	static final String ACTION_LOAD = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.action.CANCEL";

	static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String BROADCAST_ERROR = "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.ERROR";

	static final String EXTRA_FILENAME = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_STATUS = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Key in the preferences file named TAG under which the status enum name is stored.
	 */
	static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so it outlives any one service instance; replaced on a successful load or expand, or
	 * through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Created in onCreate; every broadcast helper depends on it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcaster;
	
	public Audio627909_PlaylistManager() {
		super("Audio627909_PlaylistManager");
	}
	
	static Intent newLoadIntent(Context applicationContext, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, applicationContext, Audio627909_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist accept the file at any age, unlike the one-day default
		// onHandleIntent uses when this extra is absent.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is missing, stale, unreadable, cancelled or failed; status
	 * records which. A cancel without an exception leaves status as the caller set it.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Kept in a field so onStartCommand and onDestroy can mark it cancelled while load runs.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try {
				// Taken before the load, so age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);

				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					// For example, now 10,000 and timestamp 4,000 give an age of 6,000 ms,
					// accepted under the 86,400,000 default; a negative age from a future
					// timestamp counts as stale unless maxAgeMillis is 0 or less.
					long ageMilliSecs = now - playlistLoader.timestamp;
					if (maxAgeMillis <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMillis))
					{
						playlist = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService hears of the playlist here, before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(playlist);
					} 
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}

	static PlaylistStatus getStatus(ContextWrapper applicationContext) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// Mode 0 is private mode; with no stored key the result stays UNKNOWN.
		SharedPreferences preferences = applicationContext.getSharedPreferences(TAG, 0);
		if (preferences != null && preferences.contains(KEY_STATUS))
		{
			// valueOf throws IllegalArgumentException if the stored text is not an enum constant
			// name.
			result = PlaylistStatus.valueOf(preferences.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}

		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		// Setting SAVING first stops onDestroy from cancelling the loader while the file is
		// written.
		setStatus(PlaylistStatus.SAVING);
		playlistLoader = new Playlist.PlaylistLoader(playlist);

		if (playlistLoader == null )
		{
			return;
		}

		try {
			playlistLoader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Every status change goes through here so the field and the persisted copy stay equal.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(TAG, 0);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so a static getStatus call
				// made after this returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * The status extra comes from the field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the persisted status, which shows the last recorded step and not whether
	 * a service instance is alive.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = getStatus(applicationContext);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = getStatus(applicationContext);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; loads and expansions are cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
			{
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
		{
			return;
		}

		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Missing extra means a one-day limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);				
				broadcastError(filename, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

			// Build the broadcast intent we want to send
			if (cancelled || ((playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
				// Cancellation is checked before the result, so a playlist loaded just before a
				// cancel is discarded; cancelled is never reset, so it holds for the rest of this
				// service instance.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (loadedPlaylist != null) {
				if (loadedPlaylist != null)
				{
					// Send non-null load intent
					Intent loadIntent = new Intent();
					loadIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast so receivers calling getCurrentPlaylist get the
					// new playlist.
					currentPlaylist = loadedPlaylist;
					loadIntent.putExtra(EXTRA_FILENAME, filename);
					loadIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					broadcaster.sendBroadcast(loadIntent);
				}
			} else {
				// Send null load intent
				Intent loadIntent = new Intent();
				loadIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// The status, such as STALE or NOT_FOUND, tells receivers why nothing was loaded.
				loadIntent.putExtra(EXTRA_STATUS, status.name());
				loadIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(loadIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion builds on whatever load or earlier expand left in the static field.
			Playlist basePlaylist = currentPlaylist;
			if (basePlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String browsePlaylistId = basePlaylist.id;
			Playlist expandedPlaylist = null;
			// Each of the four array ids must be supplied; a missing one reads as 0, which is not
			// a valid resource id, and getStringArray throws for it.
			int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, in which case savePlaylist records ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			
			// A cancel that arrived before the expansion starts skips building entirely.
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, basePlaylist.id);
				return;
			}
			else if (basePlaylist != null)
			{
				Resources resources = getResources();
				if (resources != null)
				{
					playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title);
				
					if (playlistExpander != null)
					{
						String[] files = resources.getStringArray(filesId);
						String[] titles = resources.getStringArray(titlesId);
						String[] descriptions = resources.getStringArray(descriptionsId);
						String[] trackTypes = resources.getStringArray(trackTypesId);
	
						// Metadata not taken by the constructor is copied from the base playlist
						// so the expanded one keeps it.
						playlistExpander.description = basePlaylist.description;
						playlistExpander.imageUrl = basePlaylist.imageUrl;
						
						playlistExpander.titleTemplate = basePlaylist.titleTemplate;
						playlistExpander.authorTemplate = basePlaylist.authorTemplate;
						playlistExpander.className = basePlaylist.className;
	
						expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
					}				
				}
			}

			// A cancel during addTracks or build wins over any result.
			if (playlistExpander != null && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, browsePlaylistId);
			} else if (expandedPlaylist != null) {
				// Order: status, AudioService, then the static field and broadcast, and only
				// afterwards the optional save, which moves status on to SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null)
				{
					// Send non-null expplaylist intent
					Intent expPlaylistIntent = new Intent();
					expPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					expPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = expandedPlaylist;
					expPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcaster.sendBroadcast(expPlaylistIntent);
				}
				if (saveAfterExpanding)
				{
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, browsePlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			// savePlaylist sets SAVING again, or ERROR_SAVING when there is no current playlist or
			// no filename.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
		{
			cancelled = true;
			if (playlistLoader != null)
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			if (playlistExpander != null)
				playlistExpander.cancel();
			stopSelf();
		}
		// The cancel intent is still queued here; onHandleIntent has no branch for it and ignores
		// it.
		return super.onStartCommand(intent, flags, startId);
	}
}
