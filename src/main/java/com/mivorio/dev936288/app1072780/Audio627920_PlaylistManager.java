/*
 * Runs playlist loading, expansion and saving one request at a time on the IntentService worker
 * thread, and reports each outcome as a local broadcast. onHandleIntent dispatches load, expand
 * and save actions to loadPlaylist, the PlaylistExpander and savePlaylist. Every step records a
 * PlaylistStatus through setStatus, which also writes it to private shared preferences, so the
 * static readStatus and is… helpers can query progress without a service instance. The static
 * lastPlaylist links the actions: a load or expansion stores its result, and a later expand or
 * save works on whatever it holds. A cancel intent handled in onStartCommand on the main thread
 * flags the loader and expander that the worker may be using.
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

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread and reports the results as local broadcasts.
 */
public class Audio627920_PlaylistManager extends IntentService {

    /**
     * Action and broadcast names all begin with the string getActionPrefix returns; the extra keys
     * below use a different prefix.
     */
    private static final String ACTION_LOAD_PLAYLIST = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND_PLAYLIST = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE_PLAYLIST = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL_LOAD_OR_EXPAND = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.action.CANCEL";

    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_ERROR = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

    private static final String EXTRA_FILENAME = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RESOURCE_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RESOURCE_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RESOURCE_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RESOURCE_ID = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    private static final String SHARED_PREFS_NAME = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager";
    private static final String SP_STATUS = "STATUS";

    /**
     * 24 hours in milliseconds, used only when a load intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it survives between service instances and is shared with other components through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist lastPlaylist;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * writes these fields on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;

    private volatile Playlist.PlaylistLoader loader;

    public Audio627920_PlaylistManager() {
        super("Audio627920_PlaylistManager");
    }

    /**
     * Intents built here never apply the age check, because they pass 0 instead of falling back to
     * DEFAULT_MAX_AGE_MILLISECS.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, Audio627920_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);

        // A max age of 0 disables the age check when loading
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the loaded playlist only when it is fresh enough; otherwise returns null and leaves
     * the reason in status (STALE, NOT_FOUND or ERROR_LOADING).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // kept in a field so the load can be cancelled
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return null;
        }
        Playlist result = null;
        try {
            // The time is taken before reading, so the age is measured against the moment the load
            // began.
            final long now = System.currentTimeMillis();
            loader.load(this, filename);

            // A cancelled load returns null without setting a status, so the status stays LOADING
            // unless onHandleIntent handles the cancel; unreadable content is an ERROR_LOADING.
            if (loader.isCancelled() || loader.hasFailed()) {
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                return null;
            }

            // Example: with maxAgeMillis 86400000 and a timestamp two hours old, age is 7200000
            // and the playlist is FRESH; a timestamp later than now gives a negative age and
            // counts as STALE unless the check is disabled.
            long age = now - loader.timestamp;
            if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                result = loader.getPlaylist(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the playlist before onHandleIntent broadcasts it or
                // stores it in lastPlaylist.
                AudioService.onPlaylistLoaded(result);
            } else {
                result = null;
                setStatus(PlaylistStatus.STALE);
            }
            return result;
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the status last written by writeStatus, or UNKNOWN when none was stored; Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref = contextWrapper.getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null && sharedPref.contains(SP_STATUS)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(SP_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    public static String getActionPrefix() {
        return "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        lastPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename is refused with ERROR_SAVING and an error
     * broadcast that carries only the filename, if any.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);

        // kept in a field so the save can be cancelled
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader == null) {
            return;
        }
        try {

            // SAVED and the saved broadcast follow only when save returns without an IOException.
            loader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Keeps the in-memory status and the shared-preferences copy together; broadcasts read the
     * field, so setStatus must come before broadcastError.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(SP_STATUS, status);
    }

    private void broadcastSaved(String filename) {
        Intent saved = new Intent();
        saved.setAction(BROADCAST_PLAYLIST_SAVED);
        saved.addCategory(Intent.CATEGORY_DEFAULT);
        saved.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(saved);
    }

    /**
     * commit writes synchronously on the calling thread, so a readStatus issued after setStatus
     * returns sees the new value.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences sharedPref = getSharedPreferences(
                SHARED_PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor sharedEditor = sharedPref.edit();
            if (sharedEditor != null) {
                sharedEditor.putString(key, status.name());
                sharedEditor.commit();
            }
        }
    }

    /**
     * The current status name goes into every error broadcast so receivers can tell which step
     * failed; filename and playlist id are added only when not null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction(BROADCAST_PLAYLIST_ERROR);
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            error.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            error.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(error);
    }

    static Playlist getCurrentPlaylist() {
        return lastPlaylist;
    }

    /**
     * These checks use the persisted status, so they can be called from outside the service and
     * reflect the last status written.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // interrupt file reading or writing if possible
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving())) {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            // Load: the status is LOADING until loadPlaylist or a cancel replaces it, which is
            // what isLoadingOrExpanding reports meanwhile.
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);

                // Missing max-age extra falls back to 24 hours; createLoadIntent always sends 0,
                // which disables the age check.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                    // The load may take long enough that the user cancels before
                    // it completes. When this happens just don't proceed.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    if (playlist != null) {
                        if (playlist != null) {
                            Intent load = new Intent();
                            load.setAction(BROADCAST_PLAYLIST_LOADED);
                            load.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the input for a later expand or save
                            // action.
                            lastPlaylist = playlist;
                            load.putExtra(EXTRA_FILENAME, filename);
                            load.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(load);
                        }
                    } else {
                        Intent load = new Intent();
                        load.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        load.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here tells receivers why nothing loaded: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        load.putExtra(EXTRA_STATUS, status.name());
                        load.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(load);
                    }
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expand: works on lastPlaylist, so a load or setCurrentPlaylist must have
                // supplied a playlist first; with none, the request ends as ERROR_EXPANDING
                // without a playlist id.
                setStatus(PlaylistStatus.EXPANDING);

                Playlist playlistCollapsed = lastPlaylist;
                String playlistId = null;
                int filesResId = 0;
                int titlesResId = 0;
                int descriptionsResId = 0;
                int trackTypeResId = 0;
                final Resources resources;
                Playlist playlistExpanded = null;
                String filename = null;
                boolean saveAfterExpanding = false;

                if (playlistCollapsed != null) {

                    playlistId = playlistCollapsed.id;

                    // Each resource id defaults to 0 when absent; getStringArray with id 0 throws
                    // Resources.NotFoundException, so callers must pass all four arrays.
                    filesResId = intent.getIntExtra(EXTRA_FILES_RESOURCE_ID, 0);
                    titlesResId = intent.getIntExtra(EXTRA_TITLES_RESOURCE_ID, 0);
                    descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESOURCE_ID, 0);
                    trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RESOURCE_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns the save off; a null filename still lets the extra
                    // enable it, and savePlaylist then ends with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);


                    // A cancel that came before expansion started stops here, before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistCollapsed.id);
                        return;
                    } else if (playlistCollapsed != null) {
                        resources = getResources();

                        if (resources != null) {
                            // The expander is stored in the field before building so
                            // onStartCommand or onDestroy can cancel it while tracks are added.
                            expander = new Playlist.PlaylistExpander(playlistCollapsed.id, playlistCollapsed.name);

                            if (expander != null) {

                                String[] tracks = resources.getStringArray(filesResId);
                                String[] trackTitles = resources.getStringArray(titlesResId);
                                String[] trackDescriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypeResId);

                                // The expanded playlist keeps the collapsed playlist's id, name
                                // and descriptive fields and gains the tracks built from the four
                                // parallel resource arrays.
                                expander.title = playlistCollapsed.title;
                                expander.author = playlistCollapsed.author;
                                expander.description = playlistCollapsed.description;
                                expander.imageUrl = playlistCollapsed.imageUrl;
                                expander.className = playlistCollapsed.className;
                                playlistExpanded = expander.addTracks(tracks, trackTitles, trackDescriptions, trackTypes).build();
                            }

                        }
                    }

                    // The expansion may take long enough that the user cancels before
                    // it completes. When this happens just don't proceed.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlistExpanded != null) {
                        // EXPANDED is written and AudioService notified before lastPlaylist is
                        // replaced and the broadcast is sent.
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlistExpanded);
                        if (playlistExpanded != null) {
                            Intent expanded = new Intent();
                            expanded.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expanded.addCategory(Intent.CATEGORY_DEFAULT);
                            lastPlaylist = playlistExpanded;
                            expanded.putExtra(EXTRA_PLAYLIST_ID, playlistExpanded.id);

                            broadcastManager.sendBroadcast(expanded);
                        }

                        // Saving reuses savePlaylist, so the status moves on from EXPANDED to
                        // SAVING and then SAVED or ERROR_SAVING, each reported by its own
                        // broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(playlistExpanded, filename);
                            return;
                        }

                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = lastPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL_LOAD_OR_EXPAND.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marks the shared loader so loadPlaylist, and the check after it in
                    // onHandleIntent, see the load as cancelled.
                    loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent matches no branch for it
        // and does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

}
