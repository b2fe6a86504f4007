/*
 * Shows one fixed playlist of audio tracks as a list with playback controls, and adds per-track
 * actions such as track info, setting a track as ringtone, notification or alarm sound, sharing,
 * and cache control. On start the activity binds to AudioService and AudioCacheService and
 * registers three local broadcast receivers; on stop it saves the playlist, unbinds and
 * unregisters them. The playlist is built in memory or loaded and expanded by
 * Audio627909_PlaylistManager, whose broadcasts replace the playlist field and push it to the
 * player through syncServicePlaylist. The fields playlist, audioService and cacheService are
 * shared by every handler, and each handler null-checks them because services connect
 * asynchronously. Setting a sound needs two steps in order: write-settings access, then storage
 * permission, with the request carried in pendingRequestCode and pendingTrackIndex.
 */
package com.mivorio.dev936288.app1072780;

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
import android.media.RingtoneManager;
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

public class Audio627909 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * These three codes serve twice: as permission request codes passed to requestPermissions, and
     * as the pendingRequestCode values that requestStoragePermissionFor and
     * onRequestPermissionsResult map to the RingtoneManager types RINGTONE, NOTIFICATION and
     * ALARM. A new sound kind needs a new code here plus a case in both switches.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION = 2;
    private static final int REQUEST_CODE_ALARM = 3;
    /**
     * Activity-result code for the system write-settings screen; onActivityResult reacts only to
     * this value, so it must stay distinct from the three permission codes above.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. Showing
     * DIALOG_GETTING_TRACK_INFO starts the lookup in onPrepareDialog; its result later replaces it
     * with DIALOG_TRACK_INFO through showTrackInfo.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context-menu group ids. onContextItemSelected switches on the group id and reads the menu
     * item id as the track index, so every entry added for a track must use the track position as
     * its item id.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_ONLY = 12;
    private static final int MENU_GROUP_CANCEL_CACHE = 13;
    private static final int MENU_GROUP_NO_CACHE = 14;
    private static final int MENU_GROUP_NO_DOWNLOAD_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;

    private static boolean analyticsEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Background colour taken from the toolbar swatch in onToolbarSwatchReady and painted onto the
     * music controls.
     */
    private int toolbarColor;
    /**
     * Last text handed to setTrackTitle. It is saved in instance state, and several handlers
     * compare it with the no_track string to decide whether the title may be replaced or cleared.
     */
    private String statusText;
    // Hold a reference to the audio service once it's ready
    private AudioService audioService;
    // Broadcast receiver for receiving status updates from the audio service
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from cacheConnection.onServiceConnected until onStop unbinds or the service
     * disconnects; onStart binds the cache service only while this is false.
     */
    private boolean cacheServiceBound;
    // Hold a reference to the cache service once it's ready
    private AudioCacheService cacheService;
    // Broadcast receiver for receiving status updates from the SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    // Broadcast receiver for receiving status updates from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Local broadcast manager obtained in onCreate; onStart and onStop use it to register and
     * unregister the receivers, so it must be set before the first onStart.
     */
    private LocalBroadcastManager broadcastManager;
    // Cache management task
    private PlaylistCacheTask cacheTask;
    // View to display track info
    private View trackInfoView;
    // Scroll position of track info
    int trackInfoScrollY;
    // Cached track info
    String trackInfoTitle;
    /**
     * These fields are filled by showTrackInfo or restored from instance state, and
     * onPrepareDialog hides each section of the info dialog whose field is null or empty.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    // Cached item we are getting track info for
    AudioItem pendingInfoItem;
    // Pending AsyncTask
    TrackInfoTask pendingTask;
    // Last stream URI for which track info could not be read
    volatile String lastBadHtml;
    /**
     * True when the track resources can be expanded into a playlist that is stored on disk. It
     * chooses between loading the saved file and building the list in memory, and it gates the
     * save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    // True if playlist is loading or expanding and should trigger autoplay after
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    // Recycler view for items
    protected RecyclerView recyclerView;
    // Layout manager for items
    protected LinearLayoutManager layoutManager;
    // Refresh menu item
    private MenuItem refreshMenuItem;
    // True if progress circle should be shown instead of menu item
    private boolean progressPending;
    // True if refresh menu item is visible (not necessarily showing progress circle)
    private boolean needRefresh;
    // True if showing track information dialog
    boolean showingTrackInfo;
    // Playlist associated with this activity
    private Playlist playlist;
    private AudioCacheApi audioCacheApi;
    /**
     * Views are looked up lazily by the setters below; onStop nulls seekBar and trackTitleView so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate sets it from AppLabel.
     */
    int defaultLabelId = -1;
    /**
     * -1 in both means no set-as-sound request is waiting. They survive the trip to the
     * write-settings screen and the permission dialog, and every path that ends the request sets
     * both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    // Current player type
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is reused so a new message replaces the visible text instead of queueing a second
     * toast.
     */
    private Toast toast = null;
    /**
     * primaryColor paints the active controls and indicatorColor the inactive shuffle and repeat
     * icons; both keep these start values until applyThemeColors runs.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int indicatorColor = 0xDFFFFFFF;
    // True if service is bound, false otherwise
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop. It stops onStart from binding a second time while
     * the first connection is still pending, and it lets onStop unbind even if onServiceConnected
     * never ran.
     */
    private boolean bindPending = false;
    /**
     * Flags that decide which context-menu entries onCreateItemContextMenu adds and which of them
     * onContextItemSelected acts on; all start true and nothing in this class clears them.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Toggled on each blink tick to alternate the current-time text between visible and invisible.
     */
    private boolean blinkVisible = false;
    // Code to run on UI thread
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent. Whichever of
     * onServiceConnected or refreshAdapter first has both a playlist and the service consumes it
     * and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection to AudioService. Binding is started by onStart or playTrackAt, and this callback
     * is where the activity's playlist and the player's playlist are reconciled.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder must be a ServiceBinder; the service comes from its serviceReference and
            // may be null, which is why the code below checks audioService again.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed before the playlist sync so they reflect whatever the
            // service is already doing.
            updatePlaybackUi();
            // If the service is paused on this same playlist, the blinking time display is resumed
            // to signal the pause.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
                    AudioService.State.Paused) {
                if (blinkTask != null)
                    blinkTask.start();
            }

            // Sync the new playlist with this one
            if (playlist != null && audioService != null) {
                // If the service already holds a non-empty list that isSameAs ours, the activity
                // adopts the service's instance so both share one current index and player state;
                // if the service holds nothing or an empty list, it is given ours. When it plays a
                // different list, neither side changes.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0) {
                    if (playlist.isSameAs(oldPlaylist)) {
                        // Update the current playlist
                        playlist = oldPlaylist;
                        // Playback will start from the beginning of a track instead of resuming a
                        // stored position.
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                } else {
                    // Nothing currently playing
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                }
                // An explicit AutoPlayTrack index takes priority over autoPlayPending, which plays
                // from track 0. Both are cleared so refreshAdapter does not start playback a
                // second time.
                if (autoPlayTrack >= 0) // Auto-play at index
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Update the UI
            updateShuffleIndicator(getEffectiveShuffleMode());
            updateRepeatIndicator(getEffectiveRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection to AudioCacheService, bound in onStart and unbound in onStop.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            // Two calls in a fixed order: the service is switched to the audio_cache.dat key
            // first, then the file named for this activity is handed to mergeAndDeleteCache.
            String cacheKey = "audio_cache.dat";
            cacheService.switchCache(cacheKey);
            cacheService.mergeAndDeleteCache("Audio627909_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // The cache API is dropped on disconnect, while cacheService keeps its last reference.
            audioCacheApi = null;
        }
    };

    /**
     * Each run toggles the current-time view; blinkTask.start is called when the player pauses on
     * this playlist, and stopBlink stops it and leaves the time visible.
     */
    private Blinker blinkTask = new Blinker(
            new Runnable() {

                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        if (blinkVisible)
                            currentTimeView.setVisibility(View.VISIBLE);
                        else
                            currentTimeView.setVisibility(View.INVISIBLE);
                        // The flag flips after the visibility is applied, so the next tick shows
                        // the opposite state.
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    // Handler to update UI timer, progress, etc.
    private Runnable progressUpdater = new Runnable() {

        @Override
        public final void run() {
            if (audioService != null
                    && seekBar != null) {
                int seekPos = audioService.getCurrentPosition();
                // A position of -1 means the player reports none, and the time text falls back to
                // 0:00.
                if (seekPos != -1) {
                    seekBar.setProgress(seekPos);
                    String timeText = TimeFormat.format(seekPos);
                    setCurrentTimeText(timeText);
                } else {
                    seekBar.setProgress(seekPos);
                    String timeText = "0:00";
                    setCurrentTimeText(timeText);
                }
                // The loop reschedules itself only while playing, so it ends by itself after a
                // pause or stop; updatePlaybackUi posts it again when playback resumes.
                if (audioService.isPlaying()) {
                    // Update progress every second
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for one item. With title "Song", album "A", artist "B" and no year the
     * label is "Song (A, B)"; with only artist "B" and year "1999" it is "Song (B, 1999)". A
     * remote item gets a space and its URL appended. With no title the URL alone is used, and a
     * null item leaves the label empty. The result is always passed through the listening_to
     * string.
     */
    private String buildTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String albumName = item.album;
                String artistName = item.artist;
                String yearText = item.year;
                boolean gotAlbum = false;
                boolean gotArtist = false;
                boolean gotYear = false;
                if (albumName != null && albumName.length() > 0)
                    gotAlbum = true;
                if (artistName != null && artistName.length() > 0)
                    gotArtist = true;
                if (yearText != null && yearText.length() > 0)
                    gotYear = true;
                trackLabel = item.title;
                if (gotAlbum || gotArtist || gotYear) {
                    trackLabel += " (";
                    if (gotAlbum) {
                        trackLabel += albumName;
                        if (gotArtist)
                            trackLabel += ", " + artistName;
                        if (gotYear)
                            trackLabel += ", " + yearText;
                    } else if (gotArtist) {
                        trackLabel += artistName;
                        if (gotYear)
                            trackLabel += ", " + yearText;
                    } else if (gotYear)
                        trackLabel += yearText;
                    trackLabel += ")";
                }
                if (item.isRemote())
                    trackLabel = (trackLabel.length() > 0 ? trackLabel + " " : trackLabel) + item.url;
            } else if (item.url != null && item.url.length() > 0)
                trackLabel = item.url;
        }

        return getString(R.string.listening_to, trackLabel);
    }

    /**
     * Second step of the set-as-sound flow, after write-settings access. The request code and
     * track index are stored first so that an asynchronous permission grant can finish the job in
     * onRequestPermissionsResult.
     */
    private void requestStoragePermissionFor(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Storage permission is checked at runtime; only when it is missing does the flow wait on
        // a dialog or the system prompt.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the confirm dialog is shown first and the
            // system prompt runs only from its OK button, using pendingRequestCode stored above.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio627909.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel and any other button end the flow, so both pending
                                    // values go back to -1.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or outside touch also drops the
                                // pending request.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The request code is the sound kind; onRequestPermissionsResult uses it with
            // pendingTrackIndex to finish once the user answers.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    requestCode);
            return;
        }
        // Permission is already granted, so the sound is set at once and the pending values are
        // cleared below.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio627909_PlaylistManager to load the saved playlist file, passing how old the file
     * may be. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second
     * one makes PlaylistManagerReceiver expand the playlist from resources. Callers pass one day,
     * or 0 when track info must survive recreation.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Attempt to load the playlist
        Intent loadIntent = new Intent("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.action.LOAD",
                null, this, Audio627909_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME",
                "Audio627909_playlist.json");
        loadIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Clears the track info fields, so that none keeps a value from an earlier track.
     */
    void clearTrackInfo() {
        // A chained assignment sets all six fields to the empty string; onPrepareDialog treats
        // empty and null the same way.
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void resetTrackInfoScroll() {
        // A 0 makes the posted scroll in onPrepareDialog start the description at the top.
        trackInfoScrollY = 0;
    }

    /**
     * Clearing both stops onSaveInstanceState from storing the item, so a recreated activity does
     * not restart the lookup.
     */
    void finishTrackInfoRequest() {
        pendingTask = null;
        pendingInfoItem = null;
    }

    /**
     * Called from lookup callbacks that may run off the UI thread; the pending fields are cleared
     * at once, and all view and dialog work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        pendingTask = null;
        pendingInfoItem = null;
        if (uiHandler != null)
            uiHandler.post(new Runnable() {

                @Override
                public final void run() {
                    // The progress dialog is removed, not dismissed, so the next lookup gets a
                    // freshly created one.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String info;
                    // AudioResult.empty() is compared by reference and is the marker for a stream
                    // whose status could not be read.
                    if (result != null && result != AudioResult.empty()) {
                        String newLine = System.getProperty("line.separator");
                        if (result.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + result.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // A status of 0 selects the offline text; the listener counts and bitrate
                        // follow, each on its own line.
                        info = getString(result.status != 0 ? R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, result.currentListeners,
                                        result.uniqueListeners) + newLine +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newLine +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newLine +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        info = "";
                    }
                    trackInfoShoutcast = info;
                    // Stream results carry no artist, album or year, so those sections are blanked
                    // and hidden in the dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
    }

    /**
     * SEQUENTIAL shows the shuffle icon in the inactive colour, SHUFFLE keeps the current icon in
     * the primary colour, and any other value resets to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton view = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, stores it under
     * PLAYLIST_MODE, and shows the message if one is given. The stored value is what
     * getEffectiveShuffleMode reads first, so it decides the mode shown after a restart.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist playingList = null;
        if (audioService != null)
            playingList = audioService.getPlaylist();
        if (playingList != null) {
            playingList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled again only when hasSameOrder reports that it does
                // not already match the activity's order.
                boolean shuffledAlready = playlist != null && playingList.hasSameOrder(playlist);
                if (!shuffledAlready)
                    playingList.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences sp = getPrefs();
        SharedPreferences.Editor spe;
        if (sp != null) {
            spe = sp.edit();
            if (spe != null) {
                spe.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so a following getEffectiveShuffleMode sees the new
                // value.
                spe.commit();
            }
        }
        // Options-menu callers pass null, so only the toolbar indicator toggle shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * OFF shows the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the primary colour; the tint applied last is the one that
     * shows.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        int color;
        ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sends the mode to the service and the playlist, redraws the indicator, and stores it under
     * REPEAT_MODE, which getEffectiveRepeatMode reads first.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);
        SharedPreferences sp = getPrefs();
        SharedPreferences.Editor spe;
        if (sp != null) {
            spe = sp.edit();
            if (spe != null) {
                spe.putString("REPEAT_MODE", repeatMode.name());
                spe.commit();
            }
        }
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener is attached to OK and Cancel; callers tell them apart by the which
     * argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create()
                .show();
    }

    /**
     * Exactly one of play and pause is visible, and pause is shown only when the player is playing
     * this activity's playlist.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean isPlaying = playing && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cacheFileExists(String fileName) {
        // False when the cache service is not bound or the name is empty; otherwise the path from
        // getItemPath is checked on disk.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getItemPath(fileName)).exists();
    }

    private boolean shouldRefreshTrackInfo(String uri) {
        // A stream whose lookup last failed is skipped; lastBadHtml survives recreation in
        // instance state. A null URI never triggers a lookup.
        return (uri != null && !uri.equals(lastBadHtml));
    }

    /**
     * First step of the set-as-sound flow when the app may not change system settings. OK opens
     * the system write-settings screen for this app's package; the result comes back to
     * onActivityResult, which continues with requestStoragePermissionFor only if access was
     * granted.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev936288.app1072780"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    // Keeps the service's playlist in step with a newly loaded or expanded one
    private void syncServicePlaylist(Playlist newList) {
        // Callers pass the activity's own playlist after replacing it, so oldList below is
        // compared against that new list.
        if (audioService != null && newList != null) {
            Playlist oldList = audioService.getPlaylist();
            if (oldList != null) {
                Playlist.prepare();
                // When isIdenticalTo says the service still holds the activity's list, no index
                // work is done. Otherwise the new list must be isSameAs the service's list, or the
                // service is left untouched.
                if (!oldList.isIdenticalTo(playlist)) {
                    if (!oldList.isSameAs(newList)) {
                        // Give up
                        return;
                    }
                    // The service's current index is kept only if its item still matches the item
                    // being played; otherwise the playing item is looked up in the new list by
                    // identity, then by URL. Example: the service plays the track at index 3 and
                    // the new list holds it at index 5, so index 5 is used.
                    int currentIndex = oldList.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.isSame(oldList.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        // Get index of currently playing item from the player, if any
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newList.indexOf(audioItem);
                            if (currentIndex == -1)
                                currentIndex = newList.indexOfUrl(audioItem.url);
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range is not applied, and the new list keeps
                    // its own current index.
                    if (newList.isValidIndex(currentIndex))
                        newList.setCurrentIndex(currentIndex);
                }
                // Player state is copied so the list rows show the right state for the current
                // track.
                newList.playerState = audioService.getState();
            }
            // The new list is handed over even when the service had none, and playback will start
            // at the beginning of a track.
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message) {
        if (message == null || message.length() == 0)
            return;
        if (toast == null) {
            // The toast is made once with empty text; later calls only replace the text.
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Colours the control bar. A defaultColor of -1 means no explicit colour: the text colour of
     * the toolbar theme is used if the theme defines one, else the previous primary colour stays.
     * The inactive colour is derived from the primary one through the toolbar theme, and equals it
     * when there is no theme. onCreate passes -1 and onToolbarSwatchReady passes the title text
     * colour.
     */
    private void applyThemeColors(int defaultColor) {
        if (defaultColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            primaryColor = defaultColor;
        }

        indicatorColor = primaryColor;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.pause);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
            textView.setTextColor(primaryColor);
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
            textView.setTextColor(primaryColor);
        view = (ImageView) findViewById(R.id.prev);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.next);
        if (view != null)
            view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null)
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null)
            view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
            textView.setTextColor(primaryColor);
    }

    /**
     * Checks run in this order, each showing a long toast and returning on failure: external
     * storage mounted, playlist present, valid track, not a live stream, and for ringtones only, a
     * phone radio present. The work is then handed to SetRingtoneService with the item, the
     * playlist folder and the type.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            // getRingtoneTypeName throws for types other than the three RingtoneManager constants
            // used in this class.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        Playlist useList = playlist;
        if (useList == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (useList.isValidIndex(trackIndex))
            item = useList.getItem(trackIndex);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (item.source.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Notification and alarm sounds skip this check; only the ringtone type needs a
        // telephony-capable device.
        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                    Toast.LENGTH_LONG).show();
            return;
        }
        Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
        ringtoneIntent
                .putExtra(
                        "com.mivorio.dev936288.app1072780.SetRingtoneService.AUDIO_ITEM",
                        item);
        ringtoneIntent
                .putExtra(
                        "com.mivorio.dev936288.app1072780.SetRingtoneService.AUDIO_FOLDER",
                        useList.folder);
        ringtoneIntent
                .putExtra(
                        "com.mivorio.dev936288.app1072780.SetRingtoneService.RINGTONE_TYPE",
                        type);
        startService(ringtoneIntent);
    }

    private void setTotalTimeText(String timeText) {
        // The view is looked up on first use and again after onStop clears references.
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(timeText);
    }

    /**
     * Selects and plays one track. The playlist's current index moves even when the adapter item
     * or the service is missing and nothing is played.
     */
    private void playTrackAt(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Playback starts only when the adapter has an item at that position and the service
        // reference exists.
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            // The track index goes to the service as an intent extra; the service was given the
            // playlist just above.
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.mivorio.dev936288.app1072780.extra.TRACK_INDEX", position);
            startService(playerIntent);
            // Clearing the cached title view makes updatePlaybackUi replace the title with the
            // service's now-playing text.
            trackTitleView = null;
            // If the service is not bound yet, binding starts with the same intent and the UI is
            // refreshed later from onServiceConnected.
            if (!serviceBound) {
                bindPending = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(timeText);
    }

    /**
     * Builds "Audio", adds "_" because the name is non-empty, appends "event", then lowercases,
     * giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        String className = "Audio";
        if (className.length() > 0)
            className += "_";
        className += "event";
        className = className.toLowerCase();
        return className;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);

            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);

            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is missing, so saved state and later
        // comparisons still see the latest title.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    // Expand, or expand & save, the playlist.
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio627909_PlaylistManager.class);
        // The expander carries the cache key, the stored modes and this class name, and is handed
        // to the manager as its current playlist before the EXPAND service starts. The track
        // resource arrays travel as resource ids, and SAVE_AFTER_EXPANDING asks the manager to
        // write the file afterwards.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = "Audio627909/playlist_1072780_936288_627909";
        expander.loadMode = Playlist.LoadMode.AUTOMATIC;
        expander.shuffleMode = getEffectiveShuffleMode();
        expander.repeatMode = getEffectiveRepeatMode();
        expander.className = this.getClass().getName();
        Audio627909_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio627909_track_files);
        expandIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio627909_track_titles);
        expandIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio627909_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio627909_track_types);
        expandIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME",
                "Audio627909_playlist.json");
        expandIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        // The refresh item shows progress until PLAYLIST_EXPANDED, an expand error or onStop calls
        // hideRefreshMenu.
        showRefreshMenu();
    }

    // Make sure adapter is connected
    private void refreshAdapter() {
        // Creates the adapter once and afterwards only swaps in the current playlist, then
        // restores the scroll position and runs any pending auto-play.
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio627909));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }
        // The first fully visible row saved by saveListState is scrolled back into view.
        restoreListIndex();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) // Auto-play at index
            {
                boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
                // Auto-play does not interrupt the player: it runs only when the service is
                // stopped, or paused on a different list. The request is dropped either way.
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch))
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean listsMatch = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listsMatch))
                    playTrackAt(0);
                autoPlayPending = false;
            }
        }
    }

    private SharedPreferences getPrefs() {
        // A named preferences file holds the shuffle and repeat modes; list scroll state uses
        // getPreferences, a separate file per activity.
        return getSharedPreferences("com.mivorio.dev936288.app1072780.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins. It is null only if getPrefs returns null, because the
     * read supplies OFF as a default. Only then is the mode taken from the playlist, then the
     * service, then OFF.
     */
    private Playlist.RepeatMode getEffectiveRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatModePref();
        if (repeatMode == null) {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    private Playlist.ShuffleMode getEffectiveShuffleMode() {
        // Like getEffectiveRepeatMode, the stored value wins; since the read defaults to
        // SEQUENTIAL, the playlist and service fallbacks run only when getPrefs returns null.
        Playlist.ShuffleMode shuffleMode = loadShuffleModePref();
        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode loadRepeatModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException for a string that is not a RepeatMode name;
            // setRepeatMode stores only enum names.
            return Playlist.RepeatMode.valueOf(value);
        }

        return null;
    }

    private Playlist.ShuffleMode loadShuffleModePref() {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // SEQUENTIAL is supplied when nothing is stored, so a fresh install starts without
            // shuffle.
            String value = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            return Playlist.ShuffleMode.valueOf(value);
        }

        return null;
    }

    private void restoreListIndex() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int visiblePosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(visiblePosition);
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // -1 is returned when no row is fully visible, and 0 is stored instead.
            int visiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (visiblePosition == -1)
                visiblePosition = 0;
            SharedPreferences prefs;
            prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", visiblePosition);
                    if (playlist != null) {
                        // The player state and current track index are stored with the scroll
                        // position in the same commit.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // The check that gates most controls: the service must be known and its playlist isSameAs
        // this activity's.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so no runtime
        // check exists and true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A null telephony manager counts as available; only PHONE_TYPE_NONE marks a device
        // without a phone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void showRefreshMenu() {
        // Until onCreateOptionsMenu has found the refresh item, progressPending remembers the
        // request and that method calls here again.
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgress = false;
        }
        progressPending = startProgress;
    }

    private void hideRefreshMenu() {
        // Collapsing the action view ends the progress display, and the pending flag is cleared so
        // a rebuilt menu does not show it again.
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        progressPending = false;
    }

    private void updatePlaybackUi() {
        // Looked up again on every call, because onStop clears the seek bar reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                // The seek bar maximum becomes the track duration, so progress values and seek
                // targets share the service's position units.
                if (audioService.isTrackLoaded()) { // Playing or paused
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when it is missing or still the no-track text, so
                    // an error message or a blanked title from a broadcast stays.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());
                    int seekPos = audioService.getCurrentPosition();
                    String timeText;
                    if (seekPos != -1) {
                        seekBar.setProgress(seekPos);
                        timeText = TimeFormat.format(seekPos);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    int totalDuration = audioService.getDuration();
                    if (totalDuration != -1)
                        timeText = TimeFormat.format(totalDuration);
                    else
                        timeText = "0:00";

                    setTotalTimeText(timeText);
                    // The progress loop starts only while playing; a paused track shows its
                    // position without a timer.
                    if (audioService.isPlaying()) {
                        // Update progress every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Nothing loaded
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                        // Ignore
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                        // Ignore
                    }

                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Update the UI if the change was from a touch
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);
                            String timeText = TimeFormat.format(progress);
                            setCurrentTimeText(timeText);
                        }
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Nothing loaded
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private void savePlaylist() {
        // Save the new playlist
        Intent saveIntent = new Intent("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.action.SAVE",
                null, this, Audio627909_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME",
                "Audio627909_playlist.json");
        Audio627909_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void stopBlink() {
        // Nothing is done before the time view has been found, and the view is left visible after
        // stopping.
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses the track position as its item id and the action as its group id; the
        // header falls back to a generic title when the item is null.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio, matching the check in setAsRingtone.
            if (showRingtoneMenu && isPhoneAvailable())
                menu.add(MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            if (showNotificationMenu)
                menu.add(MENU_GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            if (showAlarmMenu)
                menu.add(MENU_GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            if (showShareMenu)
                menu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio627909_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from the activity_000_classes string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent is decided by the shared checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The decision rests on canWriteSettings, not on resultCode. The flow continues only when
        // both pending values survived; a refusal clears them.
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionFor(pendingRequestCode, pendingTrackIndex);
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        // The base class still receives every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // A single handler serves all control buttons, told apart by view id.
        if (v == null)
            return;
        int viewId = v.getId();
        if (viewId == R.id.play) {
            if (audioService != null) {
                // Start the player
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                int startIndex = 0;
                // The start index is the playlist's current index, or 0 when there is no playlist.
                if (playlist != null)
                    startIndex = playlist.getCurrentIndex();
                playerIntent
                        .putExtra(
                                "com.mivorio.dev936288.app1072780.extra.TRACK_INDEX",
                                startIndex);
                playerIntent
                        .putExtra(
                                "com.mivorio.dev936288.app1072780.extra.PLAYER_TYPE",
                                0);
                startService(playerIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (viewId == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass()));
        } else if (viewId == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass()));
        } else if (viewId == R.id.prev) {
            // When the player is on this list the service moves to the previous track; otherwise
            // only the local current index moves and the rows are redrawn.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.next) {
            // Same split as prev: the service skips when it plays this list, otherwise the local
            // index advances as a manual step.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (viewId == R.id.indicator_shuffle) {
            Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
            // Toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL switches
            // shuffle off.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (itemId != -1) {
            int option = item.getGroupId();
            switch (option) {
                // Track info menu
                case MENU_GROUP_TRACK_INFO:
                    // Only the item is recorded before showDialog; the lookup itself starts in
                    // onPrepareDialog.
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            pendingInfoItem = trackItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;

                // Ringtone menu
                case MENU_GROUP_RINGTONE:
                    // Without write-settings access the write-settings step runs first; otherwise
                    // the flow goes straight to the storage permission step.
                    if (showRingtoneMenu) {
                        // Check permission
                        if (canWriteSettings())
                            requestStoragePermissionFor(REQUEST_CODE_RINGTONE, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemId);
                    }
                    break;

                // Notification sound menu
                case MENU_GROUP_NOTIFICATION:
                    if (showNotificationMenu) {
                        // Check permission
                        if (canWriteSettings())
                            requestStoragePermissionFor(REQUEST_CODE_NOTIFICATION, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION, itemId);
                    }
                    break;

                // Alarm sound menu
                case MENU_GROUP_ALARM:
                    if (showAlarmMenu) {
                        // Check permission
                        if (canWriteSettings())
                            requestStoragePermissionFor(REQUEST_CODE_ALARM, itemId);
                        else
                            requestWriteSettingsPermission(REQUEST_CODE_ALARM, itemId);
                    }
                    break;

                // Share sound menu
                case MENU_GROUP_SHARE: {
                    // The share text comes from buildTrackLabel, and a send chooser for plain text
                    // is opened only when a label was built.
                    if (showShareMenu) {
                        Intent shareIntent = null;
                        Playlist list = playlist;
                        if (list != null) {
                            AudioItem trackItem = list.getItem(itemId);
                            if (trackItem != null) {
                                String trackLabel = buildTrackLabel(trackItem);
                                if (trackLabel.length() == 0)
                                    trackLabel = getString(R.string.listening_to,
                                            AppLabel.getLabel(this, defaultLabelId));
                                Intent share = new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, trackLabel);
                                shareIntent = share;
                            } else
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                        } else
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                }

                // Cache and play options menu
                case MENU_GROUP_CACHE_AND_PLAY: {
                    Playlist list = playlist;
                    if (list != null) {
                        AudioItem trackItem = list.getItem(itemId);
                        // Only cacheable, non-live items can be downloaded before playing.
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            // Start the download, registering an intent to start playing the track when done
                            int startDownloadPendingIntentId = RequestCodes.next();
                            String itemTitle = trackItem.title;
                            Intent intent = new Intent("com.mivorio.dev936288.app1072780.audio" + ".action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.mivorio.dev936288.app1072780.extra.TRACK_INDEX", itemId);
                            intent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYER_TYPE", 0);
                            if (list != null) {
                                intent.putExtra(
                                        "com.mivorio.dev936288.app1072780.extra.PLAYLIST_ID",
                                        list.className);
                            }
                            intent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio627909_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty())
                                intent.putExtra(
                                        "com.mivorio.dev936288.app1072780.extra.TITLE",
                                        itemTitle);
                            // A second PendingIntent that reloads the saved playlist file rides
                            // inside the play intent.
                            Intent loadPlaylistIntent = Audio627909_PlaylistManager.newLoadIntent(this,
                                    "Audio627909_playlist.json");
                            intent.putExtra(
                                    "com.mivorio.dev936288.app1072780.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));
                            PendingIntent startDownloadIntent = PendingIntent.getService(this,
                                    startDownloadPendingIntentId, intent, 0);
                            if (startDownloadIntent != null) {
                                // With the cache service bound the download is started directly;
                                // otherwise a DOWNLOAD intent carries the URL, AUTOPLAY true and
                                // the same play PendingIntent.
                                if (cacheService != null) {
                                    cacheService.downloadItem(trackItem.url, false, true,
                                            startDownloadIntent);
                                } else {
                                    // Request a new download
                                    String action = "com.mivorio.dev936288.app1072780.AudioCache.action.DOWNLOAD";
                                    intent = new Intent(action, null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", trackItem.url);
                                    intent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY_INTENT",
                                            startDownloadIntent);
                                    startService(intent);
                                }
                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            } else
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                        }
                    }
                    break;
                }

                // Cache but not play options menu
                case MENU_GROUP_CACHE_ONLY:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                            // Same download without playback: AUTOPLAY false when going through an
                            // intent, startDownload when the service is bound.
                            if (cacheService == null) {
                                // Request a new download
                                String action = "com.mivorio.dev936288.app1072780.AudioCache.action.DOWNLOAD";
                                Intent intent = new Intent(action, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", trackItem.url);
                                intent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY", false);
                                startService(intent);
                            } else
                                cacheService.startDownload(trackItem.url);
                        }
                    }
                    break;

                // Cancel get cache option menu
                case MENU_GROUP_CANCEL_CACHE:
                    // Cancelling needs a bound cache service; without one the request is dropped.
                    if (playlist != null && cacheService != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            cacheService.cancelDownload(trackItem.url);
                        }
                    }
                    break;

                // Play without caching options menu
                case MENU_GROUP_NO_CACHE:
                case MENU_GROUP_NO_DOWNLOAD_PLAY:
                    // Both groups play directly through playTrackAt.
                    playTrackAt(itemId);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                case MENU_GROUP_PAUSE:
                    // Pause acts only when the player is on this playlist and the chosen row is
                    // its current track.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // Pause the player
                        Intent playerIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(playerIntent);
                    }
                    break;

                case MENU_GROUP_STOP:
                    // Stop has the same guard as pause: this playlist in the player and the chosen
                    // row current.
                    if (audioService != null &&
                            playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // Stop the player
                        Intent playerIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(playerIntent);
                    }
                    break;

                // Reset position option menu
                case MENU_GROUP_RESET_POSITION: {
                    boolean relayout = false;
                    if (audioService != null &&
                            playlist != null) {
                        // For the current track the player seeks to 0 and the cached progress is
                        // reset; for any other track only the cache progress is reset, which needs
                        // the cache service.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                            }
                            relayout = true;
                        } else if (cacheService != null) {
                            cacheService.setItemProgress(playlist.getUrl(itemId), 0);
                            relayout = true;
                        }
                        // Rows are redrawn only when a position was actually reset.
                        if (relayout) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Delete cached file menu
                case MENU_GROUP_DELETE_CACHE:
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            // Deletion goes through a DELETE intent when the cache service is not
                            // bound.
                            if (cacheService == null) {
                                String action = "com.mivorio.dev936288.app1072780.AudioCache.action.DELETE";
                                Intent intent = new Intent(action, null, getApplicationContext(),
                                        AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", trackItem.url);
                                startService(intent);
                            } else
                                cacheService.deleteItem(trackItem.url);
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every group handled above reports the item as consumed.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed before onStart, which registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set up the toolbar
        setToolbarTitle(R.string.Audio627909_activity_title);

        // Inflate the music controls, if present
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            // With NO_ID the inflated layout keeps the id from its own layout file.
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflatedLayout = controlsStub.inflate();
            // If inflation yields nothing the stub is hidden so it takes no space.
            if (inflatedLayout == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        // Buttons are found after the stub is inflated, because they live in the inflated controls
        // layout.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setOnClickListener(this);
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Looked up once and reused as the fallback label when sharing.
        if (defaultLabelId == -1)
            defaultLabelId = AppLabel.getDefaultLabelId(this);
        boolean showingInfo = false;
        // Restores the track info fields, the dialog flags and the refresh state saved by
        // onSaveInstanceState; the keys must match that method.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup still pending at save time counts as showing info, which changes the
            // playlist load below.
            if (pendingInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launching intent has no AutoPlayTrack extra.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When the manager is idle, the playlist is either loaded from disk or built here. When it
        // is busy, the result arrives later through PlaylistManagerReceiver, registered in
        // onStart.
        if (!Audio627909_PlaylistManager.isLoadingOrExpanding(this)) {
            // Determine if this playlist can be stored on disk
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio627909_track_types,
                    R.array.Audio627909_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // One day: 24 × 3,600,000 ms = 86,400,000 ms. While track info is shown or pending
                // the age is 0.
                long maxAgeMillis = 24 * DateUtils.HOUR_IN_MILLIS;
                if (showingTrackInfo || showingInfo)
                    maxAgeMillis = 0;
                // The playlist can be saved, so load from disk
                loadPlaylist(maxAgeMillis);
            } else {
                // Just produce the expanded list directly
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.cacheKey = "Audio627909/playlist_1072780_936288_627909";
                // Built synchronously from the four resource arrays, with the stored modes and
                // this class name, then shown at once through refreshAdapter.
                Playlist.PlaylistExpander loaded = expander
                        .addTracks(this,
                                R.array.Audio627909_track_files,
                                R.array.Audio627909_track_titles,
                                R.array.Audio627909_track_descriptions,
                                R.array.Audio627909_track_types);
                loaded.loadMode = Playlist.LoadMode.AUTOMATIC;
                loaded.shuffleMode = getEffectiveShuffleMode();
                loaded.repeatMode = getEffectiveRepeatMode();
                loaded.className = this.getClass().getName();
                playlist = loaded.build();
                refreshAdapter();
            }
        } else {
            // On a fresh start the expandable flags are computed here; after recreation the saved
            // values are kept.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Audio627909_track_types,
                                R.array.Audio627909_track_files);
            }
            // An expansion already running shows the refresh progress again.
            if (Audio627909_PlaylistManager.isExpanding(this)) {
                showRefreshMenu();
            }
        }

        // Adjust volume control appropriately
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // Rotation at creation time is stored in lastRotation.
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (disp != null) {
            lastRotation = disp.getRotation();
        }

        // Set the toolbar theme colors
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs are created once per id and reused; onPrepareDialog refreshes them on
        // each showDialog.
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear the flag, so a later save or recreation
                                // does not reopen the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                dialog = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling stops the lookup task, drops the pending item and removes the
                        // dialog; with no task running, only the dialog closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Set the buttons that should appear on the toolbar
        if (showShareAction) {
            // When enabled, share is forced onto the toolbar with its icon; otherwise it is
            // removed from the menu.
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only for expandable playlists, and a progress request made
        // before the menu existed is replayed here.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending)
                showRefreshMenu();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base class overload that receives the inflater builds the rest of the menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same layout used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // A running lookup is cancelled so its callback does not touch a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        if (blinkTask != null)
            blinkTask.stop();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true and is set back to false for items left to the base class.
        boolean handled = false;
        int menuItemId = item.getItemId();
        handled = true;
        switch (menuItemId) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:
                // The scroll position is saved before the playlist is rebuilt, so refreshAdapter
                // can restore it.
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise the base class gets
                // them.
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;

            case R.id.share: {
                String trackLabel = "";
                // Share prefers the player's now-playing text, appending the URL for remote items;
                // otherwise it describes the playlist's current item, and with neither it names
                // the app.
                if (audioService != null && audioService.isTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                        trackLabel = getString(R.string.listening_to, title);
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (trackLabel.length() > 0)
                            trackLabel += " ";
                        trackLabel += currentItem.url;
                    }
                } else if (playlist == null || playlist.getCurrentIndex() == -1) {
                    // nothing to share
                } else
                    trackLabel = buildTrackLabel(playlist.getCurrentItem());
                if (trackLabel.length() == 0)
                    trackLabel = getString(R.string.listening_to,
                            AppLabel.getLabel(this, defaultLabelId));
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, trackLabel);
                startActivity(share);
                break;
            }

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled is reset to false, so the base class also receives the shuffle items
                // after the mode is set.
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                break;

            default:
                handled = false;
                break;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list position is written each time the activity leaves the foreground.
        saveListState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Sections are filled only while the flag is set; with the flag clear the dialog
                // keeps its earlier contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty title falls back to the track_has_no_title string.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            titleView.setText(trackInfoTitle);
                        else
                            titleView.setText(getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each section's heading, rule and text are shown together when its field is
                    // non-empty and hidden together otherwise; album, year, stream status and
                    // description repeat this pattern.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistText != null)
                            artistText.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumText != null)
                            albumText.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearText != null)
                            yearText.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastText != null)
                            shoutcastText.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Scroll to proper position
                            final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Scrolling must wait until the layout has been done
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null)
                            descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null)
                            descriptionLine.setVisibility(View.GONE);
                        if (descriptionText != null)
                            descriptionText.setVisibility(View.GONE);
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                AudioItem item = pendingInfoItem;
                if (item != null) {
                    String uri = item.url;
                    // Live streams go through DataSource to read the stream status page, unless
                    // that URI failed last time; then an empty result is shown directly.
                    if (item.source.isLiveStream()) {
                        // Skip streams whose status page could not be read before
                        if (shouldRefreshTrackInfo(uri)) {
                            pendingInfoItem = item;
                            DataSource infoTask = new DataSource(new Audio627909_TrackInfoItemCallback(this, item));
                            pendingTask = infoTask;
                            infoTask.execute(uri);
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                    } else {
                        pendingInfoItem = item;
                        // Files and assets are read for tags through the track info callback,
                        // wrapped so a null result still shows a dialog.
                        final ResultCallback tagsCallback = new Audio627909_TrackInfoResultCallback(this, item);
                        ResultCallback listener = new ResultCallback() {

                            @Override
                            public void onTrackInfoResult(TrackInfo info) {
                                // Without tags the item is shown with its own title and description.
                                if (info != null) {
                                    tagsCallback.onTrackInfoResult(info);
                                } else if (uiHandler != null) {
                                    uiHandler.post(new Audio627909_ShowBlankTrackInfoRunnable(Audio627909.this, item));
                                }
                            }
                        };
                        // Asset paths are relative to the playlist folder when one is set. For
                        // example, folder "music" and uri "a.mp3" open "music/a.mp3". Without a
                        // playlist yet (still loading after a recreation) no folder is set.
                        if (item.isAsset()) {
                            // Get the asset
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
                            // The task is recorded before execute so cancelling the progress
                            // dialog can stop it.
                            pendingTask = assetTask;
                            try {
                                String filePath = item.url;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder)) {
                                    filePath = folder + "/" + filePath;
                                }
                                assetTask.execute(getAssets().openFd(filePath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                // When the asset cannot be opened, the request is dropped and the
                                // progress dialog is closed with the error toast.
                                pendingTask = null;
                                pendingInfoItem = null;
                                if (uiHandler != null)
                                    uiHandler.post(new Audio627909_ShowTrackInfoErrorRunnable(this));
                            }
                        } else {
                            // Non-asset files are read by URI on a background task.
                            RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
                            pendingTask = remoteTask;
                            remoteTask.execute(uri);
                        }
                    }
                } else if (uiHandler != null)
                    uiHandler.post(new Runnable() {

                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The radio entries are checked to match the effective modes each time the menu opens.
        MenuItem modeMenu = menu.findItem(R.id.shuffle_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                int menuItemId;
                // Any mode other than SEQUENTIAL checks the shuffle-on entry.
                switch (shuffleMode) {
                    case SEQUENTIAL:
                        menuItemId = R.id.shuffle_mode_off;
                        break;

                    case SHUFFLE:
                    default:
                        menuItemId = R.id.shuffle_mode_on;
                        break;
                }
                MenuItem itemOff = subMenu.findItem(menuItemId);
                if (itemOff != null)
                    itemOff.setChecked(true);
            }
        }
        modeMenu = menu.findItem(R.id.repeat_mode);
        if (modeMenu != null) {
            SubMenu subMenu = modeMenu.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                // OFF is the default entry for any mode without its own case.
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;

                    default:
                        break;
                }
                MenuItem itemOff = subMenu.findItem(menuItemId);
                if (itemOff != null)
                    itemOff.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A request is granted only when the first result is PERMISSION_GRANTED; an empty result
        // array counts as denied.
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_CODE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_CODE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request ends here whatever the answer or request code.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Re-load the playlist if necessary
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Audio627909_PlaylistManager.getStatus(this);
            // An EXPANDED status starts a new expansion, a SAVED one reloads the file with a
            // one-day age limit, and any other status does nothing.
            if (status == PlaylistStatus.EXPANDED) {
                // Expand the new playlist
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Attempt to load the playlist
                loadPlaylist(24 * DateUtils.HOUR_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is set just before the base class keeps its retained state.
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A pending lookup item is saved so onCreate can treat the activity as showing info.
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while connected or while a bind is already pending; the START action
        // carries PLAYER_TYPE 0.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent starterIntent = new Intent(
                    "com.mivorio.dev936288.app1072780.audio" + ".action.START", null,
                    this, AudioService.class);
            starterIntent
                    .putExtra(
                            "com.mivorio.dev936288.app1072780.extra.PLAYER_TYPE",
                            0);
            bindService(starterIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound with its own connection, independent of the player binding.
        if (!cacheServiceBound) {
            bindService(new Intent("com.mivorio.dev936288.app1072780.AudioCache" + ".action.START", null,
                    this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Dynamic broadcast receivers
        if (audioServiceReceiver == null) {
            IntentFilter mStatusIntentFilter;
            mStatusIntentFilter = new IntentFilter(
                    "com.mivorio.dev936288.app1072780.broadcast" + ".STATE_CHANGED");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.broadcast" + ".NOW_PLAYING_TEXT_CHANGED");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.broadcast" + ".POSITION_CHANGED");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.broadcast" + ".TRACK_CHANGED");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.broadcast" + ".ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(
                        audioServiceReceiver, mStatusIntentFilter);
        }
        if (ringtoneReceiver == null) {
            IntentFilter mStatusIntentFilter;
            mStatusIntentFilter = new IntentFilter(
                    "com.mivorio.dev936288.app1072780.SetRingtoneService"
                            + ".RINGTONE_SET");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.SetRingtoneService"
                    + ".ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(
                        ringtoneReceiver, mStatusIntentFilter);
        }
        if (playlistManagerReceiver == null) {
            IntentFilter mStatusIntentFilter;
            mStatusIntentFilter = new IntentFilter(
                    "com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager" + ".broadcast.PLAYLIST_LOADED");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager" + ".broadcast.PLAYLIST_NOT_LOADED");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager" + ".broadcast.PLAYLIST_SAVED");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager" + ".broadcast.PLAYLIST_EXPANDED");
            mStatusIntentFilter.addAction("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager" + ".broadcast.ERROR");
            mStatusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(
                        playlistManagerReceiver, mStatusIntentFilter);
        }

        // Update the UI
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Update and save the playlist
        if (playlistExpandable && !Audio627909_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A pending bind is unbound too, because bindService already registered the connection.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister as much as possible during the stopped state
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so the next start looks up fresh views.
        trackTitleView = null;
        seekBar = null;
        hideRefreshMenu();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleTextColor) {
        // A swatch of -1 leaves the control background unchanged, but the colours are still
        // reapplied.
        if (swatchRgb != -1) {
            toolbarColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
                controlsLayout.setBackgroundColor(toolbarColor);
        }
        applyThemeColors(titleTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService registered in
     * onStart.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev936288.app1072780.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev936288.app1072780.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the manager's results: a load or expansion replaces the playlist and syncs the
     * player, a missing file starts an expansion, and an expansion error ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: current when the service exists
                // and either holds no list or holds one that isSameAs the old activity list.
                boolean playlistIsCurrent = true;
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)))
                    playlistIsCurrent = false;
                // Try to save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist newList = Audio627909_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    // Keep the modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());
                    // A freshly loaded list is written back through savePlaylist.
                    savePlaylist();

                    // Only a player that was on the old list is switched to the new one.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlaybackUi();
                    // The blinking pause indicator resumes if the player is paused on the new
                    // list.
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() ==
                            AudioService.State.Paused) {
                        if (blinkTask != null)
                            blinkTask.start();
                    }
                }
            } else if ("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Check if playlist is current
                boolean playlistIsCurrent = true;
                // Same check as for a load, done before the playlist field changes.
                if (audioService == null ||
                        (audioService.getPlaylist() != null &&
                                !audioService.getPlaylist().isSameAs(playlist)))
                    playlistIsCurrent = false;
                // Try to save the repeat and shuffle modes
                Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
                Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
                final Playlist newList = Audio627909_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;

                    // Keep the modes
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    updateShuffleIndicator(getEffectiveShuffleMode());
                    updateRepeatIndicator(getEffectiveRepeatMode());

                    // Unlike the load branch, no save is requested, since the expansion was
                    // started with SAVE_AFTER_EXPANDING.
                    if (playlistIsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshMenu();
            } else if ("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev936288.app1072780.Audio627909.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.mivorio.dev936288.app1072780.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // valueOf throws if the STATUS extra is not a PlaylistStatus name; only
                    // ERROR_EXPANDING has an effect.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshMenu();
                            break;

                        default:
                            break;
                    }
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
     * Mirrors player broadcasts into the controls, ignoring all of them while the player is on
     * another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist())
                return;
            if ("com.mivorio.dev936288.app1072780.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.STATE");
                // valueOf throws for a missing or unknown state name, so the service must send an
                // AudioService.State name.
                switch (AudioService.State.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            String statusText = audioService.getNowPlayingText();
                            setTrackTitle(statusText);
                        }
                        // Preparing shows pause, stops blinking and resets the time so the old
                        // position does not linger.
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        // On stop, a real title is blanked and the no-track text is left alone.
                        if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        } else
                            setTrackTitle("");
                        break;

                    case Playing:
                        // Force an update of the UI
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTask != null)
                            blinkTask.start();
                        break;

                    default:
                        break;
                }
                // Every state change redraws the rows so the current track shows its new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.mivorio.dev936288.app1072780.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int seekPos = intent.getIntExtra(
                            "com.mivorio.dev936288.app1072780.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    String timeText = TimeFormat.format(seekPos);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev936288.app1072780.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; while stopped with a real title shown, the text
                // is blanked to match the Stopped case.
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped &&
                        !(statusText == null ||
                                statusText.equals(getString(R.string.no_track))))
                    text = "";
                setTrackTitle(text);
            } else if ("com.mivorio.dev936288.app1072780.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev936288.app1072780.broadcast.ERROR".equals(action)) {
                // An error message replaces the title and stays until a later broadcast or
                // refresh.
                String message = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.ERROR_MESSAGE");
                if (message != null)
                    setTrackTitle(message);
            }
        }
    }

    /**
     * Reconciles each track's cache record with the files on disk and with the player's state on a
     * background thread, then redraws the list when anything changed. The activity field must be
     * set before execute, since doInBackground dereferences it.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio627909 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist activePlaylist = activity.playlist;
            boolean playlistChanged = false;
            if (activePlaylist != null && activity.cacheService != null) {
                // fileExists is false whenever isWifiConnected returns false, without touching the
                // disk; downloads need only a connection.
                boolean canReadFiles = ConnectivityChecker.isWifiConnected();
                boolean canDownload = ConnectivityChecker.isConnected();
                if (activity.audioService != null) {
                    boolean currentlyPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the player is on another list, an empty item is used, so no track
                    // counts as current.
                    AudioItem currentItem = currentlyPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String downloadUri = item.url;
                            boolean sameItem = item.matches(currentItem);
                            if (activity.cacheService.hasItem(downloadUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(downloadUri);
                                // A cached item whose file is gone loses its cached flag; a
                                // DOWNLOADED item gets the flag if its file exists, or goes back
                                // to NONE if not.
                                if (cacheItem.cached) {
                                    boolean fileExists = canReadFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        // Not available offline, switch from cache
                                        activity.cacheService.setItemFlag(downloadUri, false);
                                        playlistChanged = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = canReadFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        activity.cacheService.setItemFlag(downloadUri, true);
                                    else
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.NONE);
                                    playlistChanged = true;
                                }
                                // The status was read before the calls above, so a status just
                                // changed by setItemFlag or setItemStatus is not seen until the
                                // next run.
                                CacheItem.CacheStatus cacheStatus = cacheItem.status;
                                // Queued items start downloading when connected; a PLAYING or
                                // STREAMING record for a track that is no longer current becomes
                                // STOPPED.
                                if (canDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (item.isCacheable() && !item.source.isLiveStream()) {
                                        activity.cacheService.startDownload(item.url);
                                    }
                                } else if ((cacheStatus == CacheItem.CacheStatus.PLAYING || cacheStatus == CacheItem.CacheStatus.STREAMING) &&
                                        (!currentlyPlaying || !sameItem)) {
                                    // No longer streamed
                                    activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.STOPPED);
                                    playlistChanged = true;
                                }
                            }
                            // The current track's status is set from the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused; any other player state
                            // skips the track without marking a change.
                            if (currentlyPlaying && sameItem) {
                                // Must be one of these, and any previous value is invalid
                                if (activity.audioService.isPlaying())
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.STREAMING);
                                    else
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.PLAYING);
                                else if (activity.audioService.isPaused())
                                    activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.PAUSED);
                                else
                                    continue; // Other states are invalid when currently playing
                                playlistChanged = true;
                            }
                        }
                    }
                } else {
                    // If we're called before the service is ready, just check for files
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String downloadUri = item.url;
                            if (activity.cacheService.hasItem(downloadUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(downloadUri);
                                // Only file checks here: a present cached file or a non-DOWNLOADED
                                // record skips the track; otherwise the flag or status is
                                // corrected and a change is counted.
                                if (cacheItem.cached) {
                                    boolean fileExists = canReadFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        continue;
                                    // Not available offline, switch from cache
                                    activity.cacheService.setItemFlag(downloadUri, false);
                                } else {
                                    if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED)
                                        continue;
                                    boolean fileExists = canReadFiles && activity.cacheFileExists(cacheItem.fileName);
                                    if (fileExists)
                                        activity.cacheService.setItemFlag(downloadUri, true);
                                    else
                                        activity.cacheService.setItemStatus(downloadUri, CacheItem.CacheStatus.NONE);
                                }
                                playlistChanged = true;
                            }
                        }
                    }
                }
            }
            // Autoboxed to Boolean for onPostExecute.
            return playlistChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean playlistChanged = (Boolean) result;
            // Rows are redrawn only when the task was not cancelled, something changed and the
            // list view exists.
            if (!isCancelled() && playlistChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
