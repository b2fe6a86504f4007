/*
 * Runs playlist work on the IntentService worker thread: loading a playlist file, expanding the
 * current playlist with tracks from string-array resources, and saving a playlist to a file. Each
 * step records a PlaylistStatus both in a field and in shared preferences, so the static helpers
 * can report progress to other components. Results go out as local broadcasts and, for loads and
 * expansions, as AudioService callbacks. The last loaded or expanded playlist is kept in a static
 * field that SAVE and EXPAND read. A CANCEL intent is acted on in onStartCommand, so it can flag
 * work already running.
 */
package com.mivorio.dev936288.app1072780;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio625028_PlaylistManager extends IntentService {
	
	/**
	 * Returned by getExtraPrefix; the action and extra keys in this class are written out as
	 * literal strings and are not built from it.
	 */
	private static String extraPrefix = "com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager."; // Basic fixed string for this class
	/**
	 * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
	 * worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so the playlist outlives this service instance and is shared with the static
	 * accessors and later EXPAND and SAVE intents.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Kept in a field so onStartCommand and onDestroy can reach the loader that a load or save is
	 * using.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader = null;
	private volatile Playlist.PlaylistExpander playlistExpander = null;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Set only by a CANCEL intent and never reset within this instance, so every later LOAD or
	 * EXPAND handled by the same instance sees it set.
	 */
	private volatile boolean cancelled = false;
	
	public Audio625028_PlaylistManager() {
		super("Audio625028_PlaylistManager");
	}
	
	public static String getExtraPrefix() {
		return extraPrefix;
	}
	
	/**
	 * Reads the status from shared preferences, not from the field, so it works without a running
	 * instance; it stays UNKNOWN when nothing has been saved yet. valueOf throws if the stored
	 * name matches no constant.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	SharedPreferences sharedPreferences = context.getSharedPreferences("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager", Context.MODE_PRIVATE);
    	if (sharedPreferences != null) {
    		if (sharedPreferences.contains("STATUS")) {
    			String s = sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name());
    			status = PlaylistStatus.valueOf(s);
    		}
    	}
    	return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);		
	}
	
	/**
	 * The maximum age works out to 0, and loadPlaylistFile skips the freshness check for values of
	 * 0 or less.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.LOAD", null, context, Audio625028_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.MAX_AGE_MILLISECS", (long) ((24 * 60 * 60 * 1000) * 0.0));		
		return intent;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a load or save is otherwise marked cancelled, and
		// a running or pending expansion is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving())) {
				playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	/**
	 * commit writes synchronously, so readStatus in any component sees the new status as soon as
	 * this returns.
	 */
	private void saveStatus(String key, PlaylistStatus value)
	{
    	SharedPreferences sharedPref = getSharedPreferences("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager", Context.MODE_PRIVATE);
	    if (sharedPref != null) {
	    	SharedPreferences.Editor editor = sharedPref.edit();
	    	if (editor != null) {
			    editor.putString(key, value.name());
			    editor.commit();
	    	}
	    }
	}
	
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * The current status name is attached so receivers can tell which step failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	    if (intent != null) {
	        final String action = intent.getAction();
	        if("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.CANCEL".equals(action)) {
	        	cancelled = true;
	        	if (playlistLoader != null) {
	        		playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
	        	}
	        	if (playlistExpander != null) {
	        		playlistExpander.cancel();
	        	}
	        	stopSelf();
	        }
	    }
	    return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	    if (intent == null) {
	    	return;
	    }

	    final String action = intent.getAction();
        Intent broadcastIntent;
	    
	    if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.LOAD".equals(action)) {
	    	// The status is persisted before any work, so isLoadingOrExpanding reports true for
	    	// the whole load.
	    	setStatus(PlaylistStatus.LOADING);
	        final String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME");
	        // One day is used when the extra is absent; createLoadIntent always sends 0.
	        final long maxAgeMillisecs = intent.getLongExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000);

	        if (fileName == null || "".equals(fileName)) {
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        	broadcastError(fileName, null);
	        	return;
	        }

	        Playlist playlist = loadPlaylistFile(fileName, maxAgeMillisecs);
            // A cancel takes precedence over a loaded result, because loadPlaylistFile returns
            // null on cancel without changing the status.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
            	setStatus(PlaylistStatus.CANCELLED_LOADING);
		        broadcastError(fileName, null);
		        return;
            }
            else if (playlist != null) {
            	if (playlist != null) {
            		Intent modelUpdatedIntent = new Intent();
            		modelUpdatedIntent.setAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    modelUpdatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            		currentPlaylist = playlist;
                    // Extras
            		modelUpdatedIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME", fileName);
                    modelUpdatedIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                    localBroadcastManager.sendBroadcast(modelUpdatedIntent);
            	}
            }
            else {
		        broadcastIntent = new Intent();
		        broadcastIntent.setAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        // The status is whatever loadPlaylistFile left: STALE, NOT_FOUND or ERROR_LOADING.
		        broadcastIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.STATUS", status.name());
		        broadcastIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME", fileName);
		        localBroadcastManager.sendBroadcast(broadcastIntent);
	        }
            return;
	    }
	    else if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.EXPAND".equals(action)) {
	    	setStatus(PlaylistStatus.EXPANDING);
	        Playlist playlist = currentPlaylist;
	        if (playlist != null)
	        {
	        	String playlistId = playlist.id;
	            // Each resource id defaults to 0 when the extra is missing, and all four arrays
	            // are passed to the expander together.
	            int filesResId = intent.getIntExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILES_RES_ID", 0);
	            int titlesResId = intent.getIntExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.TITLES_RES_ID", 0);
	            int descriptionsResId = intent.getIntExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            int trackTypesResId = intent.getIntExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            String saveAfterExpanding = intent.getStringExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME");
	            // A null filename passes the empty-string test; savePlaylist then rejects it with
	            // ERROR_SAVING.
	            boolean doSaveAfterExpanding = (!"".equals(saveAfterExpanding) && intent.getBooleanExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)); 
	            
	            Playlist expandedPlaylist = null;
	            // This is checked only once before expansion; a cancel that arrives during the
	            // expansion is caught by the expander check below.
	            if (cancelled) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	            	broadcastError(null, playlist.id);
	            	return;
	            }
	            else {
		            if (playlist != null) {
		                Resources resources = getResources(); 
		                if (resources != null) {
		                	playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		                	if (playlistExpander != null) {
		                		String[] files = resources.getStringArray(filesResId);
		            			String[] titles = resources.getStringArray(titlesResId);
		            			String[] descriptions = resources.getStringArray(descriptionsResId);
		            			String[] trackTypes = resources.getStringArray(trackTypesResId);

		            			// The expander takes the source playlist's attributes, settings,
		            			// metadata, extras and class name, so the built playlist carries
		            			// them along with the new tracks.
		            			playlistExpander.attributes = playlist.attributes;
		            			playlistExpander.settings = playlist.settings;
		            			playlistExpander.metadata = playlist.metadata;
		            			playlistExpander.extras = playlist.extras;
		            			playlistExpander.className = playlist.className;
					                
		            			expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
		                	}
		                }
	                }
	            }
	            if (playlistExpander != null && playlistExpander.isCancelled()) {
	            	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
			        broadcastError(null, playlistId);
			        return;
	            }
	            if (expandedPlaylist != null) {
	            	setStatus(PlaylistStatus.EXPANDED);
	            	// AudioService is notified first; the static current playlist is then replaced
	            	// and the broadcast sent.
	            	AudioService.onPlaylistExpanded(expandedPlaylist);
	                if (expandedPlaylist != null) {
            			Intent modelUpdatedIntent = new Intent();
            			modelUpdatedIntent.setAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		                modelUpdatedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            			currentPlaylist = expandedPlaylist;
		                // Extras
		                modelUpdatedIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		                localBroadcastManager.sendBroadcast(modelUpdatedIntent);
	                }
	                // The save runs after the EXPANDED broadcast, so its SAVING and SAVED or
	                // ERROR_SAVING statuses follow EXPANDED.
	                if (doSaveAfterExpanding) {
	                	savePlaylist(expandedPlaylist, saveAfterExpanding);
	                }
	            }
	            else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
			        broadcastError(null, playlistId);
	            }
	            return;
	        }
	        // Reached only when no playlist has been loaded or expanded, so the error carries
	        // neither filename nor id.
	        setStatus(PlaylistStatus.ERROR_EXPANDING);
	        broadcastError(null, null);
	        return;
	    }
	    else if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.SAVE".equals(action)) {
	    	// savePlaylist sets SAVING again itself, or ERROR_SAVING when no playlist is current
	    	// or the filename is empty.
	    	setStatus(PlaylistStatus.SAVING);
	    	String filename = intent.getStringExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME");
		    savePlaylist(currentPlaylist, filename);		    	
	    	return;
	    }
	    else if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.CANCEL".equals(action)) {
	    	return;
	    }
	}
	
	private Playlist loadPlaylistFile(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;
        // Replaces the field before loading, so a CANCEL arriving during the load marks this
        // loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
        	return playlist;
        }
        try {
        	// The clock is read before loading, so the time the load takes does not count toward
        	// the age.
        	long now = System.currentTimeMillis();
			playlistLoader.load(this, fileName);
			// Returns null; unreadable content is an ERROR_LOADING, a cancel is left to the caller.
			if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
				if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				return playlist;
			}
			// Example: with a one-day maximum of 86,400,000 ms, a file stamped two days ago has
			// age 172,800,000 and is reported STALE. A timestamp in the future gives a negative
			// age and is also STALE.
			long ageMillisecs = now - playlistLoader.timestamp;
		    // Ensure max age has not been exceeded
		    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
		    	setStatus(PlaylistStatus.STALE);
	            return playlist;
		    }
	        // Get the Playlist.
			playlist = playlistLoader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);
			// AudioService gets the playlist here, before onHandleIntent stores it in the static
			// field and broadcasts it.
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
			return playlist;
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
			return playlist;
		}
        return playlist;
	}
	
	private void savePlaylist(Playlist savePlaylist, String saveFilename) {
		if (savePlaylist == null || saveFilename == null || "".equals(saveFilename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(saveFilename, null);
	        return;
		}
		
    	setStatus(PlaylistStatus.SAVING);
		// A new loader wrapping the playlist replaces the field, so onStartCommand can still reach
		// it, while onDestroy leaves it alone because the status is SAVING.
		playlistLoader = new Playlist.PlaylistLoader(savePlaylist);
        if (playlistLoader == null) {
        	return;
        }
        try {
			playlistLoader.save(this, saveFilename);
			setStatus(PlaylistStatus.SAVED);
	        broadcastSaved(saveFilename);
		} catch (IOException e) {
			e.printStackTrace();
    		setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(saveFilename, null);
		}
	}
	
	/**
	 * Sent only after a successful save, with the target filename so receivers can match it to
	 * their request.
	 */
	private void broadcastSaved(String saveFilename) {
		Intent modelSavedIntent = new Intent();
		modelSavedIntent.setAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_SAVED");
        modelSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        modelSavedIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME", saveFilename);
        localBroadcastManager.sendBroadcast(modelSavedIntent);
	}
}
