/*
 * Displays an audio playlist with play, pause, previous, next, shuffle, repeat and seek controls,
 * and drives a bound AudioService by sending it start intents while following its progress through
 * local broadcasts. The playlist is either built at once from bundled string-array resources or,
 * when those resources must be expanded, requested from the Audio627920_PlaylistManager service,
 * whose load, expand, save and error broadcasts reach PlaylistManagerReceiver and replace the
 * playlist shown. Shuffle and repeat modes are kept in SharedPreferences and applied to both the
 * activity's playlist and the service's. Long-press menu actions set a track as ringtone,
 * notification or alarm sound after a write-settings and storage permission round trip, share it,
 * fetch and show its track info in a managed dialog, or manage its cached download. onStart binds
 * the audio and cache services and registers the receivers and onStop undoes all of this, so the
 * service fields may be null or stale at any time.
 */
package com.mivorio.dev936288.app1072780;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the player buttons and as PlaylistAdapter's item-click and
 * context-menu listener; the positions the adapter passes in are used directly as playlist
 * indexes.
 */
public class Audio627920 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Cache file the cache service is switched to as soon as it connects; entries from the
     * activity-specific "Audio627920_cache.dat" file are then merged into it and that file is
     * deleted.
     */
    public static final String DEFAULT_CACHE_FILENAME = "audio_cache.dat";

    /**
     * File name given to the playlist manager by the load, expand and save requests alike, so all
     * three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Audio627920_playlist.json";

    /**
     * SharedPreferences file that holds the shuffle and repeat modes; the list position and player
     * state go to the separate per-activity file from getPreferences(0).
     */
    private static final String PREF_FILENAME = "com.mivorio.dev936288.app1072780.AudioActivity";
    /**
     * Keys written by saveListPosition; restoreListPosition reads back the list index to scroll
     * the list on the next setup.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    private static final String PREF_PLAYER_STATE = "playerState";
    /**
     * Mode keys hold enum constant names; getSavedShuffleMode and getSavedRepeatMode parse them
     * with valueOf, so a stored name that matches no constant throws IllegalArgumentException.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /** Intent extra key for the track from which to start playback. */
    public static final String EXTRA_TRACK = "AutoPlayTrack";
    /** Intent extra key that indicates this activity was launched from a notification. */
    public static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * Bundle keys under which onSaveInstanceState stores the track info dialog contents, a pending
     * info request, the displayed status text and the refresh-action flags, all read back in
     * onCreate.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_TRACK_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_SHOUTCAST_METADATA = "TrackInfoShoutcast";
    private static final String STATE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_DISPLAYED_TEXT = "StatusText";

    /**
     * Local broadcast actions from the audio service; onStart registers AudioServiceReceiver for
     * all five and onStop unregisters it.
     */
    private static final String ACTION_PLAYER_STATE_CHANGED = "com.mivorio.dev936288.app1072780.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev936288.app1072780.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "com.mivorio.dev936288.app1072780.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "com.mivorio.dev936288.app1072780.broadcast.TRACK_CHANGED";
    private static final String ACTION_PLAYER_ERROR = "com.mivorio.dev936288.app1072780.broadcast.ERROR";

    /**
     * Outcome broadcasts from SetRingtoneService; SetRingtoneReceiver takes them but does nothing
     * with either.
     */
    private static final String ACTION_RINGTONE_SET = "com.mivorio.dev936288.app1072780.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "com.mivorio.dev936288.app1072780.SetRingtoneService.ERROR";

    /**
     * Result broadcasts from the playlist manager that PlaylistManagerReceiver dispatches on.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.broadcast.ERROR";

    /**
     * Start-service action used to queue a cache download when the cache service is not bound.
     */
    private static final String ACTION_CACHE_DOWNLOAD = "com.mivorio.dev936288.app1072780.AudioCache.action.DOWNLOAD";

    /**
     * Intent extra keys shared with the playlist manager, audio service and cache service;
     * EXTRA_TRACK_INDEX carries the playlist index to play.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_TRACK_INDEX = "com.mivorio.dev936288.app1072780.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev936288.app1072780.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "com.mivorio.dev936288.app1072780.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "com.mivorio.dev936288.app1072780.extra.AUTOPLAY";

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is decided by the shared static parentChecker with the
        // key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627920_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Managed dialog ids: onCreateDialog builds each dialog once, and onPrepareDialog fills in the
     * info sheet or starts the fetch behind the loading dialog each time it is shown.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_TRACK_LOADING = 3;

    /**
     * Ringtone type codes sent to SetRingtoneService; they differ from the CONTEXT_GROUP_* codes
     * (alarm is group 3 but type 4), so checkPermissionAndSetRingtone maps one to the other and a
     * group must never be passed as a type.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION = 2;
    private static final int RINGTONE_TYPE_ALARM = 4;
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume the
     * ringtone flow.
     */
    private static final int REQUEST_WRITE_SETTINGS_PERMISSION = 50;

    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private static boolean flagEnabled = true;

    /**
     * Label id resolved once in onCreate and used as the fallback share text; -1 means not
     * resolved yet.
     */
    int defaultLabelId = -1;

    /**
     * Non-null from onServiceConnected until onDestroy clears it; onServiceDisconnected leaves it
     * in place and clears only audioServiceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Set when the cache connection completes; the context-menu cache actions fall back to
     * start-service intents while it is null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheServiceBound;

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Cancelled and dropped in onStop so the background pass does not outlive the visible
     * activity.
     */
    private CacheSyncTask cacheSyncTask;

    private View trackInfoView;
    /**
     * Track info dialog contents; showTrackInfo writes them, onCreate restores them from the
     * bundle, and onPrepareDialog hides any section whose value is null or empty.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null while a request is pending, saved to the bundle
     * so a recreated activity repeats the request, and cleared when the request ends.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info fetch; cancelled when the loading dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask currentTask;
    /**
     * Stream URL that hasNewHtml compares against: a live stream whose URL equals it gets an empty
     * result at once instead of a new fetch.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources must be expanded by the playlist manager; decides whether
     * onStop saves the playlist and whether onRestart reloads or expands it.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service exist; setupRecycler and
     * onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /** Menu item to enable to the refresh progress bar when enabled. */
    private MenuItem refreshMenuItem;
    /** Indicates that starting of the progress indicator must be postponed until the
     * refresh menu item is available. */
    private boolean refreshProgressPending;
    /** Indicates whether we need to show the refresh menu item; may be true even if refreshMenuItem
     * is not yet available. */
    private boolean needRefreshAction;
    /** Indicates whether a sheet with track info is currently being displayed. */
    boolean showingTrackInfo;

    /**
     * Current playlist; onServiceConnected may swap it for the service's own instance when both
     * hold the same tracks, so index and player state are then shared.
     */
    private Playlist playlist;

    private AudioCacheApi audioCacheApi;

    /**
     * View references looked up lazily; onStop nulls trackTitleView and seekBar so they are looked
     * up again after the activity becomes visible.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Ringtone request awaiting a permission or settings result: the context group and playlist
     * index, with -1 meaning none; each exit path of the flow resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * One Toast reused by showToast, so a newer message replaces the text of the one on screen.
     */
    private Toast toast = null;

    /**
     * Control colours used until applyThemeColors replaces them; baseColor tints active controls
     * and accentColor inactive indicators.
     */
    private int baseColor = 0xDFFFFFFF, accentColor = 0xDFFFFFFF;

    /**
     * audioServiceBinding marks a bind in flight so onStart and playTrack do not request a second
     * one; onStop resets both flags.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;

    /**
     * Feature switches for the context-menu entries and the share toolbar action, checked both
     * when building the menus and when handling a selection.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Visibility phase flipped on each tick of progressBlinker.
     */
    private boolean blinkVisible = false;
    /**
     * Created while the activity is constructed, so runnables posted from the track info callbacks
     * run on that thread.
     */
    private final Handler handler = new Handler();

    private int toolbarColor;
    private String statusText;

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Playlist index from EXTRA_TRACK to start once ready; -1 means none, and it is reset after
     * use so it is honoured once.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the "listening to" text from a track's title, optional album, artist and year, and
     * its URL for remote tracks; a track with no title falls back to its URL alone, and a null
     * item gives an empty title.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            String name = item.title;
            if (name != null && name.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Details are added in the order album, artist, year, joined by ", ", only when at
                // least one is non-empty; for example title "Song", no album, artist "Band" and
                // year "1999" give "Song (Band, 1999)".
                if (hasAlbum || hasArtist || hasYear) {
                    name += " (";
                    if (hasAlbum) {
                        name += album;
                        if (hasArtist) {
                            name += ", " + artist;
                            if (hasYear) {
                                name += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        name += artist;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        name += year;
                    }

                    name += ")";
                }

                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.url;
                }

                title = name;
            }
            else {
                // Without a title the URL is used alone and any album, artist or year is left out;
                // with neither, the title stays empty.
                String location = item.url;
                if (location != null && location.length() > 0) {
                    title = item.url;
                }
            }
        }

        // Even an empty title is passed through the listening_to format string.
        return getString(R.string.listening_to, title);
    }

    /**
     * Remembers the group and index first, because when storage permission is lacking the flow
     * ends here and onRequestPermissionsResult finishes it with pendingItemIndex; the group
     * doubles as the permission request code.
     */
    private void checkPermissionAndSetRingtone(int contextGroup, int itemIndex) {
        pendingRequestCode = contextGroup;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, a confirm dialog explains the request first;
            // OK asks for the permission, while Cancel or dismissing the dialog abandons the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel is wired to this same listener by showConfirmDialog, so
                                // any button other than the positive one clears the pending
                                // request.
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio627920.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            }
            else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE}, contextGroup);
            }
            // Stops here so that setting the sound waits for the permission result.
            return;
        }

        // Permission already held: the group maps to a ringtone type (groups 1, 2, 3 to types 1,
        // 2, 4) and the sound is set right away.
        switch(contextGroup) {
            case CONTEXT_GROUP_RINGTONE:
                setRingtoneForItem(itemIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case CONTEXT_GROUP_NOTIFICATION:
                setRingtoneForItem(itemIndex, RINGTONE_TYPE_NOTIFICATION);
                break;
            case CONTEXT_GROUP_ALARM:
                setRingtoneForItem(itemIndex, RINGTONE_TYPE_ALARM);
                break;
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager to load the saved playlist file, refusing one older than maxAge
     * milliseconds; the outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which
     * triggers expandPlaylist.
     */
    private void loadPlaylistService(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.action.LOAD", null, this,
                Audio627920_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Clears the track info fields, so that none keeps a value from an earlier track.
     */
    void resetTrackInfo() {
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Clears both the task and the item so a new request can start and onSaveInstanceState no
     * longer saves the finished one.
     */
    void finishTrackInfoRequest() {
        currentTask = null;
        pendingTrackItem = null;
    }

    /**
     * Ends the info request at once, then builds and shows the info sheet through the handler,
     * which runs on the thread that created the activity.
     */
    void showTrackInfo(final AudioItem track, final AudioResult result) {
        currentTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_LOADING);

                    // Format the result and add additional information from track
                    String title;
                    String details;

                    // AudioResult.empty() is matched by reference; any other non-null result is
                    // taken as stream metadata, and a non-empty song title is put below the track
                    // title after a blank line, e.g. "Radio X", blank line, "Tune".
                    if (result != null && result != AudioResult.empty()) {
                        String separator = System.getProperty("line.separator");

                        String audioTitle = result.getSongTitle();
                        if (audioTitle.length() > 0) {
                            title = track.title + separator + separator + audioTitle;
                        }
                        else {
                            title = track.title;
                        }

                        StringBuilder sb = new StringBuilder();
                        // The stream details are five lines: online or offline status (online when
                        // status is non-zero), current and unique listeners, peak listeners,
                        // maximum listeners and bitrate.
                        sb.append(getString(result.status != 0 ?
                                    R.string.metadata_status_online :
                                    R.string.metadata_status_offline))
                          .append(separator).append(getString(
                                R.string.metadata_current_listeners,
                                result.currentListeners,
                                result.uniqueListeners))
                          .append(separator).append(getString(
                                R.string.metadata_peak_listeners,
                                result.peakListeners))
                          .append(separator).append(getString(
                                R.string.metadata_max_listeners,
                                result.maxListeners))
                          .append(separator).append(getString(
                                R.string.metadata_bitrate,
                                result.bitrate));
                        details = sb.toString();
                    }
                    else {
                        title = track.title;
                        details = "";
                    }

                    // The stream details go into the Shoutcast section, and artist, album and year
                    // are emptied so onPrepareDialog hides those sections rather than showing
                    // values from a previous track.
                    trackInfoTitle = title;
                    trackInfoShoutcast = details;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = track.description;

                    // A fresh sheet opens scrolled to the top; showingTrackInfo lets
                    // onPrepareDialog fill it and onSaveInstanceState save it.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Tints the shuffle indicator: sequential mode shows the shuffle icon in the inactive accent
     * colour and shuffle mode the base colour; nothing happens if the layout has no indicator.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button == null) {
            return;
        }

        int icon = R.drawable.ic_shuffle_black_24dp;

        switch (shuffleMode) {
            case SEQUENTIAL:
                button.setImageDrawable(getResources().getDrawable(icon));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, updates the
     * indicator, saves the mode and shows the message if one is given; a null or empty message
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist activePlaylist = playlist;
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;
            // Turning shuffle on reorders the playlist right away; going back to sequential only
            // changes the mode field here.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                activePlaylist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Shuffle the service's playlist unless it already has the order of ours.
                boolean sameOrder = activePlaylist != null &&
                        servicePlaylist.hasSameOrder(activePlaylist);
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator follows the requested mode even when neither playlist exists.
        updateShuffleIndicator(shuffleMode);

        // Save the shuffle mode so we can restore its state if we get a different playlist
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                // Saved by enum name; getShuffleMode gives this saved value priority over the
                // playlist's own mode, so it carries over to a newly loaded playlist.
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat icon in the accent colour when off and in the base colour when repeating
     * all tracks, and the repeat-one icon in the base colour when repeating one track.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button == null) {
            return;
        }

        switch (repeatMode) {
            case OFF:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                break;

            case ALL_TRACKS:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                break;

            case ONE_TRACK:
                button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                button.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
                break;
        }
    }

    /**
     * Sets the repeat mode on the service through its setter and on the activity's playlist
     * directly, then updates the indicator, saves the mode and shows the optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        // Save the repeat mode so we can restore its state if we get a different playlist.
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons report to okListener, which must check the button id, while back or a touch
     * outside goes to cancelListener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener okListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create();
        dialog.show();
    }

    /**
     * The service's playing flag counts only while it plays this activity's playlist, so another
     * playlist playing leaves Play shown here; exactly one of Play and Pause is visible when both
     * views exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null URL or for the URL that last returned bad HTML, in which cases the track
     * gets an empty info result without a fetch.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /** Returns true if the cached file with the given name exists. */
    private boolean isCachedFileAvailable(String fileName) {
        // The cache service maps the name to a path; a missing service or a null or empty name
        // counts as not available.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Stores the request, then asks the user to grant write-settings access on the system screen
     * for this package; onActivityResult checks again and continues the ringtone flow, while
     * Cancel or dismissing the dialog drops it.
     */
    private void requestWriteSettingsPermission(int contextGroup, int itemIndex) {
        pendingRequestCode = contextGroup;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev936288.app1072780"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /** Makes the service use the given playlist, keeping the service's current track and state. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service holds a different playlist that is not the same as newPlaylist, the
        // method returns and the service keeps its own; otherwise the current track and player
        // state carry over, and a service with no playlist receives newPlaylist with no
        // carry-over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an item and
                    // then by URL; e.g. if the service plays "b.mp3" at index 1 and the new list
                    // has it at 3, index 3 is selected.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.isSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUrl(currentTrack.url);
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // An index not found leaves the new playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes over the service's current player state so the UI reads
                // it correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            // Playback of the handed-over list starts from position 0.
            audioService.startPosition = 0;
        }
    }

    /**
     * Reuses one Toast so quick successive messages replace each other; null or empty messages are
     * ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * With -1 the base colour comes from the text colour of the toolbar theme and otherwise stays
     * as it was; any other value is used as the base colour directly. The accent becomes the
     * theme's inactive shade of the base, falling back to the base itself when no toolbar theme is
     * set.
     */
    private void applyThemeColors(int themePrimaryColor) {
        if (themePrimaryColor == -1) {
            // Derive the color from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                baseColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            baseColor = themePrimaryColor;
        }
        accentColor = baseColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), baseColor);
        }

        // The playback controls, track title and time labels get the base colour; the shuffle and
        // repeat indicators get the accent colour.
        ImageView imageView = (ImageView)findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView)findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(baseColor);
        }

        tv = (TextView)findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(baseColor);
        }

        imageView = (ImageView)findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView)findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        tv = (TextView)findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(baseColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * track is not a live stream and, for the ringtone type, the device is a phone; each failure
     * shows its own toast, and otherwise SetRingtoneService receives the item, the playlist folder
     * and the type.
     */
    private void setRingtoneForItem(int index, int type) {
        if (!isExternalStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        Playlist curPlaylist = playlist;
        if (curPlaylist != null) {
            AudioItem item = null;
            if (curPlaylist.isValidIndex(index)) {
                item = curPlaylist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String message = getString(
                            R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(type));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // The phone check applies only to the ringtone type; notification and alarm sounds
                // skip it.
                if (type != RINGTONE_TYPE_RINGTONE || isCellularAvailable()) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev936288.app1072780.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev936288.app1072780.SetRingtoneService.AUDIO_FOLDER",
                            curPlaylist.folder);
                    intent.putExtra("com.mivorio.dev936288.app1072780.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(intent);
                }
                else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Moves the playlist to the index, reads the track from the adapter (adapter positions equal
     * playlist indexes), hands the playlist to the service and sends it the play action with that
     * index; nothing is played while audioService is null or the adapter has no such track.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem)adapter.getItem(index) : null;
        if (track != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                // A track chosen here starts from its beginning rather than resuming a saved
                // position.
                audioService.setResumePlayback(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra(EXTRA_TRACK_INDEX, index);
                startService(intent);

                // Dropping the view reference makes the next setTrackTitle look the view up again.
                trackTitleView = null;

                // If not bound yet, the same intent is used to bind and onServiceConnected
                // refreshes the UI; otherwise the UI is refreshed now.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * statusText is stored even when the view is absent, because it is saved in the bundle and
     * compared with the no_track text by the other status updates.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gives the adapter the current playlist, creating the adapter on first use, restores the
     * saved scroll position, then handles any pending automatic play once both the playlist and
     * the service exist.
     */
    private void setupRecycler() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio627920));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the last position we saved away.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // A requested track is played when the service is stopped, or paused on another
            // playlist; if the service is busy with this playlist the request is dropped, and
            // either way it is cleared.
            if (autoPlayTrack >= 0) {
                boolean isServiceLocal = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(autoPlayTrack);
                }
                else if (audioService.isPaused()) {
                    if (!isServiceLocal) {
                        playTrack(autoPlayTrack);
                    }
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean isServiceLocal = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped()) {
                    playTrack(0);
                }
                else if (audioService.isPaused() && !isServiceLocal) {
                    playTrack(0);
                }
            }
            // Cleared only when both playlist and service exist; otherwise the request waits for
            // onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * On connect, takes the service from the binder's reference, refreshes the UI and, if the
     * service is paused on this playlist, starts the blinking time label, then reconciles the two
     * playlists and starts any pending autoplay.
     */
    private final ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            audioServiceBound = true;

            updatePlayerUi();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.State.Paused) {
                    if (progressBlinker != null) {
                        progressBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                // Use the service's playlist if it holds ours; otherwise give it ours.
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this playlist; a service holding the same
                // tracks lends its own playlist object, so both share index and state, and the
                // adapter is pointed at it. A service playing a different playlist is left
                // untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Unlike setupRecycler, a pending request here plays regardless of the service's
                // state.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are refreshed only after the playlist may have been replaced, so they
            // show the modes that now apply.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioServiceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to DEFAULT_CACHE_FILENAME and merges the
     * activity-specific cache file into it.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.switchCache(DEFAULT_CACHE_FILENAME);
            audioCacheService.mergeAndDeleteCache("Audio627920_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            audioCacheApi = null;
        }
    };

    /**
     * Returns the display label for a ringtone type; any value other than the three RINGTONE_TYPE
     * constants throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RINGTONE_TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RINGTONE_TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RINGTONE_TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Registers an empty automatic playlist carrying the current modes and this class name with
     * the manager, then asks it to fill the playlist from the track resource arrays and save it
     * afterwards; the refresh spinner stays on until a PLAYLIST_EXPANDED or ERROR_EXPANDING
     * broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), Audio627920_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // Same cache key as the playlist built directly in onCreate, so both paths identify the
        // same list.
        expander.cacheKey = "Audio627920/playlist_1072780_936288_627920";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();

        Audio627920_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627920_track_files);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627920_track_titles);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627920_track_descriptions);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627920_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        showRefreshAction();
    }

    /**
     * Opens the mode preferences file; it is separate from the file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREF_FILENAME, Context.MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode returns OFF when nothing is stored, so the playlist, service and default
     * fallbacks below are reached only when no preferences object is available.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = getSavedRepeatMode();
        if (repeatMode != null) {
            return repeatMode;
        }

        if (playlist != null) {
            repeatMode = playlist.repeatMode;
        }
        else if (audioService != null) {
            repeatMode = audioService.getRepeatMode();
        }
        else {
            repeatMode = Playlist.RepeatMode.OFF;
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: the saved mode, defaulting to SEQUENTIAL, comes first, then the
     * playlist, then the service.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
        if (shuffleMode != null) {
            return shuffleMode;
        }

        if (playlist != null) {
            shuffleMode = playlist.shuffleMode;
        }
        else if (audioService != null) {
            shuffleMode = audioService.getShuffleMode();
        }
        else {
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Parses the stored enum name, defaulting to OFF when none is stored; an unknown name throws
     * IllegalArgumentException from valueOf.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String value = pref.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences pref = getPrefs();
        if (pref != null) {
            String value = pref.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(value);
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the first index saved by saveListPosition, or to 0 when none is stored; without a
     * layout manager nothing happens.
     */
    private void restoreListPosition() {
        SharedPreferences savedState = getPreferences(0);
        if (savedState != null) {
            int firstVisibleIndex = savedState.getInt(PREF_LIST_INDEX, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(firstVisibleIndex);
            }
        }
    }

    /**
     * Records the first fully visible row, storing 0 when RecyclerView reports NO_POSITION (for
     * example an empty list), together with the playlist's player state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // Record the current position within the list.
            int firstVisibleIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleIndex == RecyclerView.NO_POSITION) {
                firstVisibleIndex = 0;
            }

            SharedPreferences savedState = getPreferences(0);
            if (savedState != null) {
                SharedPreferences.Editor outState = savedState.edit();
                if (outState != null) {
                    outState.putInt(PREF_LIST_INDEX, firstVisibleIndex);
                    if (playlist != null) {
                        outState.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                        outState.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    outState.commit();
                }
            }
        }
    }

    /**
     * Compares playlist contents with isSameAs rather than by identity; the receivers, seek bar
     * and Play/Pause buttons all rely on this check to ignore a service playing another list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from API 23; earlier platforms grant writing settings
     * without a runtime step.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = android.provider.Settings.System.canWrite(this);
        }
        else {
            // On older platforms, there was no permission so we'll just show we have it.
            result = true;
        }
        return result;
    }

    /**
     * Treats the device as a phone unless its telephony service reports PHONE_TYPE_NONE; a device
     * without a TelephonyManager counts as a phone.
     */
    private boolean isCellularAvailable() {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return telMgr == null ||
                telMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /** Returns true if the external storage/SD card is available. */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the spinner request is kept in refreshProgressPending and
     * onCreateOptionsMenu shows it later.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshProgressPending = false;
        }
        else {
            refreshProgressPending = true;
        }
    }

    /**
     * Also clears a pending request so a later menu build does not show the spinner.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshProgressPending = false;
    }

    /** Updates the display of the player elements such as seek bar and current time
     * depending on the state of the service. The seek bar listener is set while the
     * service plays this playlist.
     */
    private void updatePlayerUi() {
        // Looked up on every call because onStop drops the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        // With no service, or a service playing another playlist, the seek bar is disabled and
        // reset, the idle texts are shown, blinking stops and the list redraws, then the method
        // returns without setting a seek listener.
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            // Disable the seek bar
            seekBar.setEnabled(false);

            // Reset the UI to show we're not playing anything
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);

            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));

            stopProgressBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }

            return;
        }
        // Enable the seek bar
        seekBar.setEnabled(true);

        if (audioService.isTrackLoaded()) {
            // Update the seek bar maximum value
            int maxPos = audioService.getDuration();
            seekBar.setMax(maxPos);

            // Show the service's title if no track title is displayed yet.
            if (trackTitleView == null || statusText == null ||
                    statusText.equals(getString(R.string.no_track))) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }

            // Update the seek bar progress
            int curTime = audioService.getCurrentPosition();
            // A position of -1 means the service has none to report, so the bar and label show
            // zero.
            if (curTime != -1) {
                seekBar.setProgress(curTime);
                setCurrentTime(TimeFormat.format(curTime));
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }

            maxPos = audioService.getDuration();
            setTotalTime(maxPos != -1 ? TimeFormat.format(maxPos) : "0:00");

            if (audioService.isPlaying()) {
                // Starts the once-a-second progressUpdater loop, which keeps going only while the
                // service plays.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }

        // Set event listeners
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek, so progress set by the updater and receivers does not feed
                // back into the service; the service is sought only while it plays this playlist,
                // though the label moves either way.
                if (fromUser && audioService != null) {
                    if (isPlayingCurrentPlaylist()) {
                        audioService.seekTo(progress);
                    }
                    setCurrentTime(TimeFormat.format(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Reached only when the service plays this playlist, so the buttons follow its playing
        // flag.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Hands the playlist to the manager, then asks it to write PLAYLIST_FILENAME; the
     * PLAYLIST_SAVED broadcast that follows is ignored.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio627920.PlaylistManager.action.SAVE", null,
                this, Audio627920_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);

        Audio627920_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Needs the time label to have been looked up; leaves it visible so blinking cannot stop on
     * the hidden phase.
     */
    private void stopProgressBlink() {
        if (progressBlinker != null && currentTimeView != null) {
            progressBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each tick flips the current time label between visible and invisible.
     */
    private Blinker progressBlinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Blink the currentTimeView text
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second while it plays; after onStop sets seekBar to null,
     * the next tick does nothing and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int current = audioService.getCurrentPosition();
                if (current != -1) {
                    seekBar.setProgress(current);
                    setCurrentTime(TimeFormat.format(current));
                } else {
                    seekBar.setProgress(current);
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receivers for the audio service, ringtone service and playlist manager are registered
        // through this manager in onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio627920_activity_title);

        // Set up the stub containing the music control buttons.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // The control bar layout is inflated into the stub before the buttons are looked up; with
        // View.NO_ID the inflated root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);

            View rootView = stub.inflate();
            if (rootView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }


        // The recycler is expected in the layout; later code calls recyclerView.getAdapter()
        // without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultLabelId == -1) {
            defaultLabelId = AppLabel.getDefaultLabelId(this);
        }

        showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        // After recreation the dialog contents, pending request, status text and refresh flags
        // come back from the bundle.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);

            // A saved pending track means a fetch was running; the recreated loading dialog calls
            // onPrepareDialog, which starts the fetch again for this item.
            pendingTrackItem = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            gettingTrackInfo = pendingTrackItem != null;

            // Restore dialog contents
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_SHOUTCAST_METADATA);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(STATE_DISPLAYED_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshProgressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_IS_EXPANDABLE);
        }

        // Check whether we were called with the extra indicating that we should
        // automatically open a track, and if so, get the track ID.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent names no track.
            autoPlayTrack = intent.getIntExtra(EXTRA_TRACK, -1);
        }
        autoPlayPending = false;

        // When the manager is idle this activity picks the playlist source; when it is busy the
        // playlist arrives later through PlaylistManagerReceiver.
        if (!Audio627920_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio627920_track_types,
                    R.array.Audio627920_track_files);
            if (playlistExpandable) {
                // The refresh action is kept in the menu for expandable playlists.
                needRefreshAction = true;

                // Reload the saved playlist; while track info is shown or requested,
                // any age of the saved playlist is refused.
                long maxAgeMillis;
                if (showingTrackInfo || gettingTrackInfo) {
                    maxAgeMillis = 0;
                }
                else {
                    maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistService(maxAgeMillis);
            }
            else {
                // A playlist that needs no expansion is built straight from the resource arrays
                // with the saved modes and attached at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio627920/playlist_1072780_936288_627920";
                Playlist.PlaylistExpander tracks = expander.addTracks(this,
                        R.array.Audio627920_track_files,
                        R.array.Audio627920_track_titles,
                        R.array.Audio627920_track_descriptions,
                        R.array.Audio627920_track_types);
                tracks.loadMode = Playlist.LoadMode.AUTOMATIC;
                tracks.shuffleMode = getShuffleMode();
                tracks.repeatMode = getRepeatMode();
                tracks.className = getClass().getName();
                playlist = tracks.build();
                setupRecycler();
            }
        }
        else {
            // Only a fresh start recomputes expandability; after recreation the value restored
            // from the bundle is kept.
            if (savedInstanceState == null) {
                // The playlist manager is already busy; show the refresh action if the
                // playlist is expandable.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio627920_track_types,
                        R.array.Audio627920_track_files);
                needRefreshAction = playlistExpandable;
            }

            // An expansion already running shows the spinner right away.
            if (Audio627920_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Make volume control works properly even when there's no active audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Records the current display rotation in lastRotation.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Derives the control colours from the toolbar theme until onToolbarSwatchReady supplies a
        // swatch colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);

                // Whether closed with OK or cancelled, the sheet clears showingTrackInfo so it is
                // not shown again after recreation.
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                               @Override
                               public void onClick(DialogInterface dialog, int which) {
                                   showingTrackInfo = false;
                               }
                           })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   showingTrackInfo = false;
                               }
                           })
                        .create();
                break;

            case DIALOG_TRACK_LOADING:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the loading dialog cancels the running fetch and drops the pending
                // request; with no task running, nothing happens.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_TRACK_LOADING);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // The info sheet is filled only while showingTrackInfo is set; each section's heading,
        // divider and text are shown when its value is non-empty and hidden otherwise, and an
        // empty title shows track_has_no_title.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position of the info sheet
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the sheet is laid out and the text
                            // has its full height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                return;
            }
        }
        else if (id == DIALOG_TRACK_LOADING) {
            final AudioItem track = pendingTrackItem;
            if (track != null) {
                // Live streams take their metadata from the stream URL through DataSource, unless
                // that URL last returned bad HTML, in which case an empty result is shown at once.
                if (track.source.isLiveStream()) {
                    if (hasNewHtml(track.url)) {
                        pendingTrackItem = track;
                        DataSource task = new DataSource(new TrackInfoItemCallback(this, track));
                        currentTask = task;
                        task.execute(new String[]{track.url});
                        return;
                    }
                    showTrackInfo(track, AudioResult.empty());
                    return;
                }

                pendingTrackItem = track;
                // Other tracks have their tags read; a null result ends the request and posts the
                // error message instead of showing a sheet.
                final ResultCallback tagsCallback = new TrackInfoResultCallback(this, track);
                ResultCallback listener = new ResultCallback() {
                    @Override
                    public void onTrackInfoResult(TrackInfo info) {
                        // Tags that could not be read end the request with the error toast.
                        if (info != null) {
                            tagsCallback.onTrackInfoResult(info);
                        } else {
                            finishTrackInfoRequest();
                            handler.post(new ShowTrackInfoErrorRunnable(Audio627920.this));
                        }
                    }
                };
                // Bundled tracks are read from assets, under folder when one is set. For
                // example, folder "music" and file "a.mp3" give "music/a.mp3".
                if (track.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    currentTask = task;
                    try {
                        String fileName = track.url;
                        String folder = playlist != null ? playlist.folder : null;
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ShowBlankTrackInfoRunnable(this, track));
                        }
                        return;
                    }
                }
                // Tracks that are not assets have their tags read from their URL.
                RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                currentTask = task;
                task.execute(new String[]{track.url});
                return;
            }

            // With no pending track there is nothing to fetch, so the loading dialog is removed
            // through the handler.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_LOADING);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is shown as a toolbar icon when enabled and removed from the menu otherwise.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only while a refresh may be needed, and a spinner requested
        // before the menu existed is shown now.
        if (needRefreshAction) {
            // Show a placeholder until we need the progress bar or until we know we won't
            // need to show the progress bar.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops a running info fetch and the blinker, and drops the service reference, before the
        // activity goes away.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Unhandled items fall through to the superclass; the repeat items count as unhandled
        // without a playlist, and the shuffle items are reported unhandled even after setting the
        // mode.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved first so the expanded list can return to it.
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            null);
                }
                else {
                    handled = false;
                }
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                break;
            }
            // A track loaded in the service is described by its now-playing text plus its URL when
            // remote; otherwise the playlist's current item is described, and an empty result
            // falls back to the app label.
            case R.id.share: {
                // Get the status text to display and share it
                String shareText = "";
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentTrack.url;
                    }
                }
                else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem currentTrack = playlist.getCurrentItem();
                        shareText = describeTrack(currentTrack);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabel.getLabel(this, defaultLabelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the current shuffle and repeat modes; repeat
        // defaults to off.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemID = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = subMenu.findItem(itemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                int itemID = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        itemID = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemID = R.id.repeat_mode_single;
                        break;
                }
                menuItem = subMenu.findItem(itemID);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // The request code is the context group; when the first result is granted the stored item
        // gets its sound, and a denial does nothing.
        switch (requestCode) {
            case CONTEXT_GROUP_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RINGTONE_TYPE_NOTIFICATION);
                }
                // Do nothing if the user denied permission.
                break;
            case CONTEXT_GROUP_ALARM:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RINGTONE_TYPE_ALARM);
                }
                // Do nothing if the user denied permission.
                break;
            case CONTEXT_GROUP_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingItemIndex, RINGTONE_TYPE_RINGTONE);
                }
                // Do nothing if the user denied permission.
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared for every request code, granted or not.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen, access is checked again; when granted, a stored
        // request goes on to the storage permission check, and otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When the playlist is expandable, the manager's stored status decides: EXPANDED repeats
        // the expansion and SAVED reloads the saved file, accepting one up to a day old.
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Audio627920_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistService(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Call up to the superclass
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is saved on every pause so setupRecycler can restore it.
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        // Save the current view state
        super.onSaveInstanceState(saveState);

        // Remember a pending track info request
        if (pendingTrackItem != null) {
            saveState.putParcelable(STATE_GETTING_TRACK_INFO, pendingTrackItem);
        }

        saveState.putString(STATE_LAST_BAD_HTML, lastBadHtml);

        saveState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is read from the open sheet; with no sheet open none is saved, and
        // onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int scrollY = scrollView.getScrollY();
                trackInfoScrollY = scrollY;

                saveState.putInt(STATE_TRACK_INFO_SCROLL_Y, scrollY);
            }
        }

        saveState.putString(STATE_TRACK_TITLE, trackInfoTitle);
        saveState.putString(STATE_TRACK_ALBUM, trackInfoAlbum);
        saveState.putString(STATE_TRACK_ARTIST, trackInfoArtist);
        saveState.putString(STATE_TRACK_YEAR, trackInfoYear);
        saveState.putString(STATE_TRACK_SHOUTCAST_METADATA, trackInfoShoutcast);
        saveState.putString(STATE_TRACK_DESCRIPTION, trackInfoDescription);

        saveState.putBoolean(STATE_START_PROGRESS, refreshProgressPending);
        saveState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        saveState.putBoolean(STATE_IS_EXPANDABLE, playlistExpandable);

        saveState.putString(STATE_DISPLAYED_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action unless a bind is active or in flight; onServiceConnected
        // completes the UI setup.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent playIntent = new Intent("com.mivorio.dev936288.app1072780.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev936288.app1072780.AudioCache.action.START",
                    null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null, so repeated starts
        // do not register it twice; onStop unregisters and clears them.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYER_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_PLAYER_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Runs before the service connects on a first start, so the idle state shows until
        // onServiceConnected refreshes it.
        updatePlayerUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is already saving or expanding it.
        if (playlistExpandable && !Audio627920_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropped so later calls look the views up again, which also lets the progressUpdater loop
        // end.
        trackTitleView = null;
        seekBar = null;

        // Hiding clears any pending spinner request as well.
        hideRefreshAction();
    }

    @Override protected void onUserLeaveHint() {
    }

    /**
     * A swatch base colour of -1 leaves the control bar background unchanged; the swatch accent
     * colour then becomes the base control colour, with -1 falling back to the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int baseColor, int accentColor) {
        if (baseColor != -1) {
            toolbarColor = baseColor;

            LinearLayout layout =
                    (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(accentColor);
    }

    /**
     * Each entry carries the playlist index as its item id and the action as its group id, and
     * onContextItemSelected reads both back; the track info entry needs a non-null item, and the
     * ringtone entry also needs a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);

                    contextMenu.add(CONTEXT_GROUP_TRACK_INFO, index,
                            0, R.string.audio_context_menu_track_info);
                }
                else {
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled && isCellularAvailable()) {
                    contextMenu.add(CONTEXT_GROUP_RINGTONE,
                            index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationMenuEnabled) {
                    contextMenu.add(
                            CONTEXT_GROUP_NOTIFICATION, index, 0,
                            R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled) {
                    contextMenu.add(
                            CONTEXT_GROUP_ALARM, index, 0,
                            R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled) {
                    contextMenu.add(CONTEXT_GROUP_SHARE,
                            index, 0,
                            R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Context-menu group ids; the ringtone, notification and alarm groups also serve as permission
     * request codes in onRequestPermissionsResult.
     */
    private static final int CONTEXT_GROUP_RINGTONE = 1;
    private static final int CONTEXT_GROUP_NOTIFICATION = 2;
    private static final int CONTEXT_GROUP_ALARM = 3;
    private static final int CONTEXT_GROUP_SHARE = 4;
    private static final int CONTEXT_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int CONTEXT_GROUP_CACHE_ITEM = 12;
    private static final int CONTEXT_GROUP_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_GROUP_PLAY = 14;
    private static final int CONTEXT_GROUP_PLAY_STREAM = 15;
    private static final int CONTEXT_GROUP_PAUSE = 16;
    private static final int CONTEXT_GROUP_STOP_COMPLETELY = 17;
    private static final int CONTEXT_GROUP_STOP_AND_RESET_POSITION = 18;
    private static final int CONTEXT_GROUP_DELETE_ITEM = 19;

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index; -1 goes to the superclass.
        int index = item.getItemId();
        Intent intent;

        if (index != -1) {
            switch (item.getGroupId()) {
                // The sound-setting groups need write-settings access first and storage permission
                // second; either step can pause the flow until the user answers.
                case CONTEXT_GROUP_RINGTONE:
                    if (ringtoneMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_GROUP_RINGTONE, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_RINGTONE, index);
                        }
                    }
                    break;

                case CONTEXT_GROUP_NOTIFICATION:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_GROUP_NOTIFICATION, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_NOTIFICATION, index);
                        }
                    }
                    break;

                case CONTEXT_GROUP_ALARM:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSetRingtone(CONTEXT_GROUP_ALARM, index);
                        } else {
                            requestWriteSettingsPermission(CONTEXT_GROUP_ALARM, index);
                        }
                    }
                    break;

                // Storing the track and showing the loading dialog starts the fetch in
                // onPrepareDialog.
                case CONTEXT_GROUP_TRACK_INFO:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            // Show the track information, or retrieve it first if needed.
                            pendingTrackItem = track;
                            showDialog(DIALOG_TRACK_LOADING);
                        }
                    }
                    break;

                case CONTEXT_GROUP_SHARE:
                    if (shareMenuEnabled) {
                        AudioItem track = null;

                        intent = null;
                        String errorMessage = "";
                        if (playlist != null) {
                            track = playlist.getItem(index);
                            if (track != null) {
                                String shareText = describeTrack(track);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppLabel.getLabel(this, defaultLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                errorMessage =
                                        getString(R.string.error_could_not_get_selected_item);
                            }
                        }
                        else {
                            errorMessage =
                                    getString(R.string.error_no_playlist);
                        }

                        if (errorMessage.length() > 0) {
                            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;

                // Cancelling a download needs the cache service to be bound.
                case CONTEXT_GROUP_DOWNLOAD_CANCEL:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.url);
                        }
                    }
                    break;

                // Only cacheable tracks that are not live streams are downloaded, directly through
                // the bound cache service or by a start intent when it is not bound.
                case CONTEXT_GROUP_CACHE_ITEM: {
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent(ACTION_CACHE_DOWNLOAD, null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, track.url);
                                intent.putExtra(EXTRA_AUTOPLAY, false);

                                startService(intent);
                            }
                            else {
                                audioCacheService.startDownload(track.url);
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached copy through the bound service, or by a DELETE start intent
                // when it is not bound.
                case CONTEXT_GROUP_DELETE_ITEM:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.mivorio.dev936288.app1072780.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, track.url);

                                startService(intent);
                            }
                            else {
                                audioCacheService.deleteItem(track.url);
                            }
                        }
                    }
                    break;

                // Queues a download whose completion fires a PendingIntent that makes the audio
                // service play this index; the play intent carries the playlist id, the manager's
                // action prefix, the title and a second PendingIntent that reloads the saved
                // playlist, each PendingIntent with its own request code from RequestCodes.next().
                case CONTEXT_GROUP_DOWNLOAD_AND_PLAY:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(index);
                        if (track != null && track.isCacheable() && !track.source.isLiveStream()) {
                            // Download the track and let the cache service start playback
                            // through the pending intent once the download completes.
                            int autoplayRequestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = track.title;

                            Intent playIntent = new Intent("com.mivorio.dev936288.app1072780.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra(EXTRA_TRACK_INDEX, index);
                            playIntent.putExtra(EXTRA_PLAYER_TYPE, 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio627920_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio627920_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            RequestCodes.next(),
                                            loadIntent,
                                            0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this,
                                    autoplayRequestCode, playIntent,
                                    0);
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(track.url,
                                            false, true, autoplayIntent);
                                } else {
                                    intent = new Intent(ACTION_CACHE_DOWNLOAD,
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra(EXTRA_FROM_URI,
                                            track.url);
                                    intent.putExtra(EXTRA_AUTOPLAY, true);
                                    intent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(intent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                // Both play groups start the track through playTrack.
                case CONTEXT_GROUP_PLAY:
                case CONTEXT_GROUP_PLAY_STREAM:
                    playTrack(index);

                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pauses only when the index is the current track of the playlist the service is
                // playing.
                case CONTEXT_GROUP_PAUSE: {
                    if (audioService != null) {
                        boolean currentPlaylist = playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean currentPlaying = false;

                        if (currentPlaylist) {
                            currentPlaying = playlist.isCurrentIndex(index);
                        }

                        if (currentPlaying) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                // Stops only when the index is the current track of the playlist the service is
                // playing.
                case CONTEXT_GROUP_STOP_COMPLETELY: {
                    if (audioService != null) {
                        boolean result = playlist != null &&
                                playlist.isSameAs(audioService.getPlaylist());
                        if (result) {
                            if (playlist.isCurrentIndex(index)) {

                                audioService.startPosition = 0;
                                audioService.setResumePlayback(false);
                                intent = new Intent(audioService.getStopAction(), null,
                                        this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                    break;
                }

                // For the playing track the service seeks to 0 and the cached progress is reset;
                // for any other track only the cached progress is reset, which needs a bound cache
                // service; the list redraws only if something was reset.
                case CONTEXT_GROUP_STOP_AND_RESET_POSITION: {
                    if (audioService != null && playlist != null) {
                        boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                        boolean currentPlaying = false;
                        boolean updated = false;

                        if (currentPlaylist) {
                            if (playlist.isCurrentIndex(index)) {
                                currentPlaying = true;
                            }
                        }
                        if (currentPlaying) {

                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            }
                            updated = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(index), 0);
                            updated = true;
                        }

                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                default:
                    return super.onContextItemSelected(item);
            }

            // Every group handled above reports the selection as consumed, even when it did
            // nothing.
            return true;
        }
        else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                // Play gives the service the current playlist and starts from its current index,
                // or 0 without a playlist; nothing happens until the service has connected.
                if (audioService != null) {
                    // Make sure the service knows the latest list of items
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    // Restart picks up where we left off
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                    intent.putExtra(EXTRA_PLAYER_TYPE, 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as Previous: the service advances when playing this playlist,
                // otherwise only the local index moves.
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles the repeat mode OFF to ONE_TRACK to ALL_TRACKS and back to OFF,
                // announcing each change.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Registered in onStart; every broadcast is ignored unless the service is playing this
     * activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Do nothing unless the service is associated with this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if (ACTION_PLAYER_STATE_CHANGED.equals(action)) {
                String stateValue = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.STATE");
                // The state extra must be the name of an AudioService.State constant; a null or
                // unknown value makes valueOf throw.
                AudioService.State state = AudioService.State.valueOf(stateValue);
                switch (state) {
                    // Stopped resets the progress, shows Play, stops blinking and blanks the
                    // title, except that a no_track title is kept.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopProgressBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing shows the service's now-playing text and Pause while the position
                    // stays at zero.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopProgressBlink();
                        break;

                    // Paused shows Play and blinks the current time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (progressBlinker != null) {
                            progressBlinker.start();
                        }
                        break;
                }
                // Redraws the rows for every state change so the list can mark the current track's
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int curTime = intent.getIntExtra(
                            "com.mivorio.dev936288.app1072780.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(curTime);
                    setCurrentTime(TimeFormat.format(curTime));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev936288.app1072780.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while the service is stopped, a non-empty text is
                // blanked unless no_track is already displayed.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped) {
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
                // Nothing to do for a track change.
            } else if (ACTION_PLAYER_ERROR.equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Adopts playlists the manager loads or expands: each takes the manager's current playlist,
     * applies the current modes, syncs it with the service and rebinds the list, while a failed
     * load starts an expansion instead.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Computed before the playlist is replaced, so it asks whether the service had no
                // playlist or held the previous one; only then is the new one pushed to the
                // service.
                boolean syncPlaylistWithService =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist curPlaylist = Audio627920_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved back and the player UI refreshed; the expanded
                    // case below does neither.
                    savePlaylist();
                    if (syncPlaylistWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.State.Paused) {
                            if (progressBlinker != null) {
                                progressBlinker.start();
                            }
                        }
                    }
                }
            } else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                expandPlaylist();
            } else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                boolean syncPlaylistWithService =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                        audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist curPlaylist = Audio627920_PlaylistManager.getCurrentPlaylist();
                if (curPlaylist != null) {
                    playlist = curPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    setupRecycler();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (syncPlaylistWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner started by expandPlaylist ends here, whether or not a playlist was
                // available.
                hideRefreshAction();
            } else if (ACTION_PLAYLIST_SAVED.equals(action)) {
                // Nothing to do once the playlist is saved.
            } else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // Only ERROR_EXPANDING is acted on, by hiding the spinner; the status extra must
                // name a PlaylistStatus constant or valueOf throws.
                String statusName = intent.getStringExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives both ringtone outcomes and takes no action on either.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
                // Nothing to do once the ringtone is set.
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
                // Errors are not reported here.
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background: cached flags
     * follow whether the file is present while Wi-Fi is connected, queued downloads start while
     * connected, stale playing statuses become STOPPED, and the current track gets its live
     * status; the result says whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Outer activity the task reads; doInBackground dereferences it without a check, so it
         * must be set before the task runs.
         */
        Audio627920 audio;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean usedMetaData = false;

            if (audio.playlist != null && audio.audioCacheService != null) {
                boolean wifiConnected = ConnectivityChecker.isWifiConnected();
                boolean cellConnected = ConnectivityChecker.isConnected();

                if (audio.audioService != null) {
                    // Get the track the service is playing if it plays this list.
                    boolean playingCurrentPlaylist = audio.playlist.isSameAs(audio.audioService.getPlaylist());
                    // When the service plays another playlist, items are compared against
                    // AudioItem.empty() instead of its current item.
                    AudioItem currentTrack = playingCurrentPlaylist ?
                            audio.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = audio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;
                            boolean isCurrentItem = item.matches(currentTrack);

                            if (audio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);

                                // Clear or set the cached flag depending on whether the cached
                                // file is still available.
                                if (cacheItem.cached) {
                                    // A cached flag is cleared when Wi-Fi is off or the file is
                                    // gone; e.g. with Wi-Fi off the flag is cleared even though
                                    // the file exists.
                                    if (!(wifiConnected && audio.isCachedFileAvailable(cacheItem.fileName))) {
                                        audio.audioCacheService.setItemFlag(url, false);
                                        usedMetaData = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    if (wifiConnected && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                    usedMetaData = true;
                                }

                                // Start queued downloads when cellular connectivity exists.
                                CacheItem.CacheStatus status = cacheItem.status;
                                // cacheItem.status is read from the record fetched before the flag
                                // updates above; a queued item starts downloading when a
                                // connection exists and it is cacheable and not a live stream.
                                if (cellConnected && status == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        audio.audioCacheService.startDownload(item.url);
                                    }
                                }
                                else if ((status == CacheItem.CacheStatus.PLAYING ||
                                        status == CacheItem.CacheStatus.STREAMING) &&
                                        (!playingCurrentPlaylist || !isCurrentItem)) {
                                    // Only the track being played may keep a playing status.
                                    audio.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
                                    usedMetaData = true;
                                }
                            }

                            if (playingCurrentPlaylist && isCurrentItem) {
                                // Always update the status of a track that we're now playing.
                                CacheItem.CacheStatus playStatus;
                                if (audio.audioService.isPlaying()) {
                                    if (audio.audioService.isStreaming()) {
                                        playStatus = CacheItem.CacheStatus.STREAMING;
                                    }
                                    else {
                                        playStatus = CacheItem.CacheStatus.PLAYING;
                                    }
                                }
                                else if (audio.audioService.isPaused()) {
                                    playStatus = CacheItem.CacheStatus.PAUSED;
                                }
                                else {
                                    // A current track that is neither playing nor paused keeps its
                                    // status unchanged.
                                    continue;
                                }
                                audio.audioCacheService.setItemStatus(url, playStatus);
                                usedMetaData = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the cached flags and DOWNLOADED records are
                    // reconciled; playing statuses are left alone.
                    int trackCount = audio.playlist.size();
                    for (int i = 0; i < trackCount && !isCancelled(); i++) {
                        AudioItem item = audio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.url;

                            if (audio.audioCacheService.hasItem(url)) {
                                CacheItem cacheItem = audio.audioCacheService.getItem(url);

                                if (cacheItem.cached) {
                                    if (wifiConnected && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    audio.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && audio.isCachedFileAvailable(cacheItem.fileName)) {
                                        audio.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        audio.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
                                    }
                                }
                                usedMetaData = true;
                            }
                        }
                    }
                }
            }

            return usedMetaData;
        }

        @Override
        protected void onPostExecute(Boolean usedMetaData) {
            // Redraws the list only when the pass finished and changed at least one record.
            if (!isCancelled()) {
                if (usedMetaData) {
                    if (audio.recyclerView != null) {
                        RecyclerView.Adapter adapter = audio.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
