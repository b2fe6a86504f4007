/*
 * On create the screen asks Audio627912_PlaylistManager to load the saved playlist. The manager's
 * local broadcasts then either show that playlist or cause an expansion from resource arrays when
 * nothing was loaded. While started the screen stays bound to AudioService, which plays a tapped
 * row from its position. On stop the playlist is handed back to the manager to be saved. A row's
 * menu opens a progress dialog whose preparation starts a fetch. Its callbacks fill the trackInfo
 * fields, end the request and open the info dialog, which refreshTrackInfoViews fills.
 */
package com.mivorio.dev936288.app1072780;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * The Archive screen: its playlist, loaded or expanded by Audio627912_PlaylistManager, played
 * through AudioService, with track info from the row menu.
 */
public class Audio627912 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * The same name is sent with load, expand and save requests, so all three work on one file.
     */
    private static final String PLAYLIST_FILENAME = "Audio627912_playlist.json";
    /**
     * Prefix for the manager's actions and broadcasts; the receiver matches on these exact
     * strings.
     */
    private static final String MANAGER = "com.mivorio.dev936288.app1072780.Audio627912.PlaylistManager.";
    /**
     * Extra keys are built from this prefix; unlike MANAGER it has no Audio627912 segment.
     */
    private static final String EXTRA = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.";
    /**
     * Managed dialog ids: onCreateDialog builds each once, and it is reused until removeDialog
     * drops it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Group of the track info menu entry; the entry's item id carries the row position.
     */
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Texts the info dialog shows; every track info path sets all of them before
     * refreshTrackInfoViews or showDialog.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set whenever the info dialog is opened; only its OK button clears it.
     */
    boolean showingTrackInfo;
    /** The last stream whose status page could not be read. */
    volatile String lastBadHtml;

    /**
     * Created with the activity on the main thread, so runnables posted to it run there.
     */
    private final Handler handler = new Handler();
    private Playlist playlist;
    private RecyclerView recyclerView;
    private AudioService audioService;
    private boolean serviceBound;
    /**
     * The running fetch, or null; cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * The row whose info was asked for; onPrepareDialog reads it and finishTrackInfoRequest sets
     * it to null.
     */
    private AudioItem trackInfoItem;
    /**
     * Null until DIALOG_TRACK_INFO is first created; until then refreshTrackInfoViews does
     * nothing.
     */
    private View trackInfoView;
    private LocalBroadcastManager broadcastManager;

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder; any other binder type makes this throw.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps pointing at the old service object.
            serviceBound = false;
        }
    };

    /** Shows the playlist the manager loaded or expanded; a playlist not loaded is expanded. */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ((MANAGER + "broadcast.PLAYLIST_LOADED").equals(action) || (MANAGER + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // The playlist comes from the manager's static slot, not from the intent, which
                // carries no data.
                playlist = Audio627912_PlaylistManager.getLoadedPlaylist();
                ((PlaylistAdapter) recyclerView.getAdapter()).setPlaylist(playlist);
            } else if ((MANAGER + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // With no saved playlist an empty seed is built and expanded; the later EXPANDED
                // broadcast shows it.
                expandPlaylist();
            }
        }
    };

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio627912_activity_title);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // playlist is still null here, so the list stays empty until a manager broadcast arrives.
        recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio627912));
        // A day-old saved playlist is shown as it is; an older or missing one is expanded again.
        if (!Audio627912_PlaylistManager.isLoadingOrExpanding(this)) {
            Intent load = new Intent(MANAGER + "action.LOAD", null, this, Audio627912_PlaylistManager.class);
            load.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
            // 86400000 ms is 24 × 60 × 60 × 1000, one day.
            load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
            startService(load);
        }
    }

    /**
     * Builds an empty AUTOMATIC playlist under a fixed cache key and stores it as the manager's
     * loaded playlist. Then it starts an expand that names the four resource arrays the tracks
     * come from and asks for a save afterwards.
     */
    private void expandPlaylist() {
        Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(this);
        seed.cacheKey = "Audio627912/playlist_1072780_936288_627912";
        seed.loadMode = Playlist.LoadMode.AUTOMATIC;
        // The seed records this activity's class name.
        seed.className = getClass().getName();
        Audio627912_PlaylistManager.setLoadedPlaylist(seed.build());
        Intent expand = new Intent(MANAGER + "action.EXPAND", null, this, Audio627912_PlaylistManager.class);
        expand.putExtra(EXTRA + "FILES_RES_ID", R.array.Audio627912_track_files);
        expand.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio627912_track_titles);
        expand.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio627912_track_descriptions);
        expand.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio627912_track_types);
        expand.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
        expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop unbinds and clears the flag, so each start binds once.
        if (!serviceBound) {
            bindService(new Intent("com.mivorio.dev936288.app1072780.audio.action.START", null, this, AudioService.class),
                    playerConnection, BIND_AUTO_CREATE);
        }
        IntentFilter filter = new IntentFilter(MANAGER + "broadcast.PLAYLIST_LOADED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        filter.addAction(MANAGER + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered here and unregistered in onStop; a broadcast sent while it is not registered
        // never reaches it.
        broadcastManager.registerReceiver(playlistReceiver, filter);
    }

    @Override
    public void onStop() {
        super.onStop();
        broadcastManager.unregisterReceiver(playlistReceiver);
        // Saves only when there is a playlist and the manager is not already saving or expanding.
        // The playlist goes into the manager's slot first because the save intent carries only the
        // file name.
        if (playlist != null && !Audio627912_PlaylistManager.isSavingOrExpanding(this)) {
            Audio627912_PlaylistManager.setLoadedPlaylist(playlist);
            Intent save = new Intent(MANAGER + "action.SAVE", null, this, Audio627912_PlaylistManager.class);
            save.putExtra(EXTRA + "FILENAME", PLAYLIST_FILENAME);
            startService(save);
        }
        // unbindService runs only while bound; unbinding a connection that is not bound throws.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
        }
    }

    @Override
    public void onDestroy() {
        // Any running fetch is cancelled before the activity goes away.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onItemClick(int position) {
        // Taps do nothing until the service is bound and a playlist is loaded, and for positions
        // outside the list.
        if (audioService != null && playlist != null && playlist.isValidIndex(position)) {
            // The service gets this playlist, starts at offset 0 without resuming, and the play
            // intent picks the track by index.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent play = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            play.putExtra("com.mivorio.dev936288.app1072780.extra.TRACK_INDEX", position);
            startService(play);
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // getItem may give null for the position, and then no menu entry is added.
        AudioItem item = playlist != null ? playlist.getItem(position) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The row position is used as the menu item id, which onContextItemSelected reads
            // back.
            menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // The item is looked up again by the position stored as the item id; a null item falls
        // through to the superclass.
        AudioItem item = playlist != null ? playlist.getItem(menuItem.getItemId()) : null;
        if (menuItem.getGroupId() == MENU_GROUP_TRACK_INFO && item != null) {
            trackInfoItem = item;
            // Showing the progress dialog calls onPrepareDialog, which starts the fetch for
            // trackInfoItem.
            showDialog(DIALOG_GETTING_TRACK_INFO);
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == DIALOG_TRACK_INFO) {
            // The inflated view is kept so refreshTrackInfoViews can fill it while this dialog
            // exists.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closing the dialog any other way, such as with back, leaves
                            // showingTrackInfo set.
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // A user cancel stops the task, ends the request and removes the dialog, so
                    // the next request builds a new one.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                    }
                    finishTrackInfoRequest(Audio627912.this);
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
            });
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Preparing the progress dialog starts the fetch: a live stream's status page, or the tags
     * of an asset or a remote file.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs on every showDialog. The info dialog's views are refreshed each time it reopens. A
        // progress dialog shown with trackInfoItem null, as after finishTrackInfoRequest, starts
        // no fetch.
        if (id == DIALOG_TRACK_INFO) {
            refreshTrackInfoViews(this);
        } else if (id == DIALOG_GETTING_TRACK_INFO && trackInfoItem != null) {
            final AudioItem item = trackInfoItem;
            // A live stream is queried through DataSource with the item's URL, and the answer
            // comes back through showTrackInfo.
            if (item.source.isLiveStream()) {
                trackInfoTask = new DataSource(new TrackInfoItemCallback(this, item));
                trackInfoTask.execute(item.url);
                return;
            }
            // The tag path wraps TrackInfoResultCallback. Found tags are shown. A null TrackInfo
            // instead ends the request and posts the error toast, so that callback's blank branch
            // is never reached from here.
            final ResultCallback tags = new TrackInfoResultCallback(this, item);
            ResultCallback callback = new ResultCallback() {
                @Override
                public void onTrackInfoResult(TrackInfo info) {
                    if (info != null) {
                        tags.onTrackInfoResult(info);
                    } else {
                        finishTrackInfoRequest(Audio627912.this);
                        // Posted through handler, so closing the dialog and the toast run on the
                        // main thread.
                        handler.post(new ShowTrackInfoErrorRunnable(Audio627912.this));
                    }
                }
            };
            if (item.isAsset()) {
                try {
                    // The asset path is the playlist folder, a slash and the URL; folder "a" and
                    // URL "b.mp3" give "a/b.mp3".
                    AssetFileDescriptor file = getAssets().openFd(playlist.folder + "/" + item.url);
                    trackInfoTask = new AssetTrackInfoTask(callback);
                    trackInfoTask.execute(file);
                } catch (IOException e) {
                    // An asset that cannot be opened shows the title and description with blank
                    // tags rather than the error toast.
                    handler.post(new ShowBlankTrackInfoRunnable(this, item));
                }
            } else {
                // Any other non-live item is read as a remote file by its URL.
                trackInfoTask = new RemoteTrackInfoTask(callback);
                trackInfoTask.execute(item.url);
            }
        }
    }

    /** Shows an item's track info with its stream status; AudioResult.empty() shows none. */
    void showTrackInfo(AudioItem item, AudioResult result) {
        removeDialog(DIALOG_GETTING_TRACK_INFO);
        clearTrackInfo(this);
        trackInfoTitle = item.title;
        // Compared by identity: only the exact instance empty() returns counts as no result.
        if (result != AudioResult.empty()) {
            String newline = System.getProperty("line.separator");
            // A non-empty song title is added after a blank line; "Show" and "Song" become "Show",
            // two line breaks, then "Song".
            if (result.getSongTitle().length() > 0) {
                trackInfoTitle += newline + newline + result.getSongTitle();
            }
            // Three lines: online when status is non-zero, otherwise offline; then the current and
            // unique listener counts; then the bitrate.
            trackInfoShoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline
                    + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline
                    + getString(R.string.metadata_bitrate, result.bitrate);
        }
        trackInfoDescription = item.description;
        // The views are filled now because an already created dialog keeps its views;
        // onPrepareDialog refreshes them again.
        refreshTrackInfoViews(this);
        showingTrackInfo = true;
        finishTrackInfoRequest(this);
        showDialog(DIALOG_TRACK_INFO);
    }

    /** Blanks the track info, so no field keeps a value of an earlier track. */
    static void clearTrackInfo(Audio627912 screen) {
        // Chained assignments set three fields to "" per line, all six in total.
        screen.trackInfoTitle = screen.trackInfoArtist = screen.trackInfoAlbum = "";
        screen.trackInfoYear = screen.trackInfoShoutcast = screen.trackInfoDescription = "";
    }

    /** Puts the track info into the dialog's views; a section without text is hidden. */
    static void refreshTrackInfoViews(Audio627912 screen) {
        View view = screen.trackInfoView;
        // Before the info dialog is first created there are no views to fill.
        if (view == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.title_text)).setText(screen.trackInfoTitle);
        // texts and sections pair by index: artist, album, year, shoutcast, description. Both
        // arrays must keep that order.
        String[] texts = {screen.trackInfoArtist, screen.trackInfoAlbum, screen.trackInfoYear, screen.trackInfoShoutcast, screen.trackInfoDescription};
        int[][] sections = {
                {R.id.artist_heading, R.id.artist_line, R.id.artist_text},
                {R.id.album_heading, R.id.album_line, R.id.album_text},
                {R.id.year_heading, R.id.year_line, R.id.year_text},
                {R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text},
                {R.id.description_heading, R.id.description_line, R.id.description_text}};
        for (int i = 0; i < sections.length; i++) {
            // A null or empty text hides the heading, line and text view of its section; the title
            // is always shown.
            boolean shown = texts[i] != null && texts[i].length() > 0;
            for (int viewId : sections[i]) {
                view.findViewById(viewId).setVisibility(shown ? View.VISIBLE : View.GONE);
            }
            ((TextView) view.findViewById(sections[i][2])).setText(texts[i]);
        }
    }

    /** Ends the running track-info request. */
    static void finishTrackInfoRequest(Audio627912 screen) {
        // Only drops the references; it does not cancel the task, which callers do first where
        // needed.
        screen.trackInfoTask = null;
        screen.trackInfoItem = null;
    }

    /**
     * Callback tied to one audio item; a result is shown as that item's track info.
     */
    static final class TrackInfoItemCallback implements DataSource.ItemCallback {

        TrackInfoItemCallback(Audio627912 outer, AudioItem item) {
            this.outer = outer;
            this.audioItem = item;
        }

        @Override
        public final void onResult(AudioResult result) {
            outer.showTrackInfo(audioItem, result);
        }

        final Audio627912 outer;

        final AudioItem audioItem;

        @Override
        public final void onError(String streamUrl, int errorCode) {
            // Only codes -3 and -1 keep the stream's address; other errors are dropped.
            if (errorCode == -3 || errorCode == -1) {
                // lastBadHtml is volatile, so the address written here is visible to other
                // threads.
                outer.lastBadHtml = streamUrl;
            }
        }
    }

    /**
     * Fills the fields from the tags, blank when trackInfo is null, then closes the progress
     * dialog and opens the info dialog. Unlike the blank runnable, it ends the request after the
     * fields are set.
     */
    static final class TrackInfoResultCallback implements ResultCallback {
        TrackInfoResultCallback(Audio627912 outer, AudioItem item) {
            this.outer = outer;
            this.audioItem = item;
        }

        @Override
        public final void onTrackInfoResult(TrackInfo trackInfo) {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            clearTrackInfo(outer);
            outer.trackInfoTitle = audioItem.title;
            if (trackInfo != null) {
                outer.trackInfoArtist = trackInfo.artist;
                outer.trackInfoAlbum = trackInfo.album;
                outer.trackInfoYear = trackInfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audioItem.description;
            refreshTrackInfoViews(outer);
            outer.showingTrackInfo = true;
            finishTrackInfoRequest(outer);
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        final Audio627912 outer;

        final AudioItem audioItem;
    }

    /**
     * Used when an asset cannot be opened: closes the progress dialog, ends the request before
     * filling the fields, and shows the title and description with blank tags.
     */
    static final class ShowBlankTrackInfoRunnable implements Runnable {
        ShowBlankTrackInfoRunnable(Audio627912 outer, AudioItem item) {
            this.outer = outer;
            this.audioItem = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            clearTrackInfo(outer);
            finishTrackInfoRequest(outer);
            outer.trackInfoTitle = audioItem.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = audioItem.description;
            refreshTrackInfoViews(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(DIALOG_TRACK_INFO);
        }

        final Audio627912 outer;

        final AudioItem audioItem;
    }

    /**
     * Closes the progress dialog and shows a long toast; callers end the request before posting
     * it, since nothing here does.
     */
    static final class ShowTrackInfoErrorRunnable implements Runnable {
        ShowTrackInfoErrorRunnable(Audio627912 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            outer.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }

        final Audio627912 outer;
    }
}
