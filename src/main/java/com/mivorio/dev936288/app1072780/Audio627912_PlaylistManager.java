/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread, one queued
 * intent at a time, and reports each outcome through local broadcasts. onHandleIntent dispatches
 * on the action: load reads a file through a Playlist.PlaylistLoader, expand builds a new playlist
 * from the loaded one plus four string-array resources, and save writes the loaded playlist to a
 * file. Each step records a PlaylistStatus both in a field and in private SharedPreferences, so
 * the static readStatus helpers can report progress without a service instance. The static
 * loadedPlaylist is shared between intents: load and expand replace it, while expand and save read
 * it. Cancel intents are caught in onStartCommand on the main thread, so they can interrupt work
 * already running on the worker.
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

public class Audio627912_PlaylistManager extends IntentService {


    /**
     * Prefixes every action and broadcast name and also names the preferences file; the extra
     * names use their own prefix, which lacks the Audio627912 part.
     */
    private static final String PLAYLIST_MANANGER_IDENTIFIER = "com.mivorio.dev936288.app1072780.Audio627912.PlaylistManager";

    // Actions
    private static final String ACTION_LOAD = PLAYLIST_MANANGER_IDENTIFIER + ".action.LOAD";
    private static final String ACTION_SAVE = PLAYLIST_MANANGER_IDENTIFIER + ".action.SAVE";
    private static final String ACTION_EXPAND = PLAYLIST_MANANGER_IDENTIFIER + ".action.EXPAND";
    private static final String ACTION_CANCEL = PLAYLIST_MANANGER_IDENTIFIER + ".action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_PLAYLIST_LOADED = PLAYLIST_MANANGER_IDENTIFIER + ".broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PLAYLIST_MANANGER_IDENTIFIER + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PLAYLIST_MANANGER_IDENTIFIER + ".broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PLAYLIST_MANANGER_IDENTIFIER + ".broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = PLAYLIST_MANANGER_IDENTIFIER + ".broadcast.ERROR";

    // Extra parameters
    private static final String EXTRA_PARAM_PREFIX = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.";
    private static final String EXTRA_PARAM_FILENAME = EXTRA_PARAM_PREFIX + "FILENAME";
    private static final String EXTRA_PARAM_MAX_AGE_MILLISECS = EXTRA_PARAM_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_PARAM_FILES_RES_ID = EXTRA_PARAM_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_PARAM_TITLES_RES_ID = EXTRA_PARAM_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_PARAM_DESCRIPTIONS_RES_ID = EXTRA_PARAM_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_PARAM_TRACK_TYPES_RES_ID = EXTRA_PARAM_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_PARAM_SAVE_AFTER_EXPANDING = EXTRA_PARAM_PREFIX + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PARAM_STATUS = EXTRA_PARAM_PREFIX + "STATUS";
    private static final String EXTRA_PARAM_PLAYLIST_ID = EXTRA_PARAM_PREFIX + "PLAYLIST_ID";

    /**
     * The preferences file holds a single key, PREF_STATUS, storing the enum constant's name.
     */
    private static final String PREFS_NAME = PLAYLIST_MANANGER_IDENTIFIER;
    private static final String PREF_STATUS = "STATUS";
    /**
     * These fields are volatile because onStartCommand and onDestroy read and change them on the
     * main thread while onHandleIntent runs on the worker thread.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; checked after a load finishes and before an expansion starts.
     */
    private volatile boolean cancelRequested;
    private volatile Playlist.PlaylistLoader store;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the last loaded or expanded playlist outlives a single service instance for as
     * long as the process lives.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio627912_PlaylistManager() {
        super("Audio627912_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, which applies only when the
     * age limit is above 0.
     */
    static Intent createLoadIntent(Context ctx, String fileName) {
        Intent msgIntent = new Intent(ACTION_LOAD, null, ctx, Audio627912_PlaylistManager.class);
        msgIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        msgIntent.putExtra(EXTRA_PARAM_MAX_AGE_MILLISECS, 0L);
        return msgIntent;
    }

    /**
     * Keeps the loader in the store field so a cancel or onDestroy can mark it cancelled mid-load;
     * returns a playlist only on the FRESH path, otherwise null.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();
        if (store == null) return null;
        Playlist pl = null;
        try {
            long loadStartMillis = System.currentTimeMillis();
            store.load(this, fileName);
            // On cancel this returns null without setting a status, so the status stays LOADING;
            // unreadable content is an ERROR_LOADING.
            if (!store.isCancelled() && !store.hasFailed()) {
                // Example: load starts at 1,000,000 ms and the stored timestamp is 400,000, so the
                // age is 600,000; with a 86,400,000 limit it is fresh. A negative age, meaning a
                // timestamp later than the load start, also counts as stale.
                long ageMillis = loadStartMillis - store.timestamp;
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                pl = store.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService is told about the playlist before onHandleIntent broadcasts
                // PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(pl);
            } else if (store.hasFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return pl;
    }


    /**
     * Returns UNKNOWN when no status has been stored yet; valueOf throws IllegalArgumentException
     * if the stored string names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper wrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }


    /**
     * Every action and broadcast string starts with this prefix, so receivers can match them by
     * prefix.
     */
    public static String getActionPrefix() {
        return PLAYLIST_MANANGER_IDENTIFIER + ".";
    }

    /**
     * Replaces the playlist that later expand and save intents will operate on.
     */
    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * A null playlist, or a null or empty file name, skips saving and goes straight to
     * ERROR_SAVING. On success it returns early; an IOException falls through to the same error
     * path.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist != null) && (fileName != null) &&
                !("".equals(fileName))) {
            setStatus(PlaylistStatus.SAVING);
            store = new Playlist.PlaylistLoader(playlist);
            if (store == null) return;
            try {
                store.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(fileName);
                return;
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }


    /**
     * The field feeds broadcastError and the not-loaded broadcast; the persisted copy serves the
     * static status helpers.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        // Persist the status so that readStatus() can query it.
        writeStatus(PREF_STATUS, newStatus);
    }

    private void broadcastSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the status is stored before the caller goes on to
     * broadcast.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences.Editor editor;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && ((editor = prefs.edit()) != null)) {
            editor.putString(key, status.name());
            editor.commit();
        }
    }

    /**
     * The current status name goes into every error broadcast, so receivers can tell which
     * operation failed and why; the file name and playlist id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PARAM_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_PARAM_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PARAM_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These helpers read the persisted status, so they show the last value written even when no
     * service instance is running.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast method uses it; they must not run before onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left alone; only a loader that is still loading or saving is
        // marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if ((store != null) &&
                    (store.isLoading() || store.isSaving())) {
                store.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;

            }
        }
        if ((expander != null) &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Status goes to LOADING before the file name is checked, so an empty name moves
            // LOADING to ERROR_LOADING.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                // The one-day default, 24*60*60*1000 = 86,400,000 ms, applies only when the extra
                // is absent; createLoadIntent always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_PARAM_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // pl may be null if there was an error loading the playlist,
                    // or the max age is exceeded.
                    Playlist pl = loadPlaylist(fileName, maxAge);
                    // Cancellation is checked first, so a cancel reports CANCELLED_LOADING even if
                    // a playlist was returned.
                    if (cancelRequested ||
                            ((store != null) && store.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (pl != null) {
                        if (pl != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The static playlist is set before the broadcast, so a receiver
                            // calling getLoadedPlaylist sees the new playlist.
                            loadedPlaylist = pl;
                            successIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                            successIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                    } else {
                        Intent failIntent = new Intent();
                        failIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        failIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status shows why nothing was loaded: STALE, NOT_FOUND,
                        // ERROR_LOADING, or LOADING if the loader was cancelled.
                        failIntent.putExtra(EXTRA_PARAM_STATUS, status.name());
                        failIntent.putExtra(EXTRA_PARAM_FILENAME, fileName);
                        broadcastManager.sendBroadcast(failIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // Expansion reads the shared loadedPlaylist, so a load must have succeeded, or
                // setLoadedPlaylist been called, before this action.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist pl = null;
                Playlist inputPlaylist = loadedPlaylist;
                if (inputPlaylist != null) {
                    String plId = inputPlaylist.id;
                    // Each missing resource id defaults to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_PARAM_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_PARAM_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_PARAM_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_PARAM_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_PARAM_FILENAME);
                    // A null file name passes the empty-string test, so saveAfter can be true;
                    // savePlaylist then rejects the name and reports ERROR_SAVING.
                    final boolean saveAfter = ("".equals(fileName) == false) && intent.getBooleanExtra(EXTRA_PARAM_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before expansion starts skips building entirely.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, inputPlaylist.id);
                        return;
                    } else if (inputPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Stored in the field before building, so a cancel from onStartCommand
                            // can reach the expander while addTracks runs; the playlist metadata
                            // is copied from the input.
                            expander = new Playlist.PlaylistExpander(inputPlaylist.id, inputPlaylist.title);
                            if (expander != null) {
                                String[] urls = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                expander.author = inputPlaylist.author;
                                expander.imageUrl = inputPlaylist.imageUrl;
                                expander.description = inputPlaylist.description;
                                expander.websiteUrl = inputPlaylist.websiteUrl;
                                expander.className = inputPlaylist.className;
                                pl = expander.addTracks(urls, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expander takes precedence over any playlist it produced.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, plId);
                    } else if (pl != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(pl);
                        if (pl != null) {
                            Intent successIntent = new Intent();
                            successIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            successIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the loaded one, and the same object
                            // is what gets saved below.
                            loadedPlaylist = pl;
                            successIntent.putExtra(EXTRA_PARAM_PLAYLIST_ID, pl.id);
                            broadcastManager.sendBroadcast(successIntent);
                        }
                        // savePlaylist sets its own status, so after a save the stored status
                        // becomes SAVED or ERROR_SAVING rather than EXPANDED.
                        if (saveAfter) {
                            savePlaylist(pl, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, plId);
                    }
                } else {
                    // With no loaded playlist, the error broadcast carries neither a file name nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its arguments are valid, or replaces it with
                // ERROR_SAVING when they are not.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(loadedPlaylist,
                        intent.getStringExtra(EXTRA_PARAM_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand().
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while another
     * intent is being handled. The cancel intent is still passed to super, and onHandleIntent
     * ignores it when it is dequeued.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
            cancelRequested = true;
            if (store != null) {
                store.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // Stopping the service leads to onDestroy, which cancels any pending or running
            // expander.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
