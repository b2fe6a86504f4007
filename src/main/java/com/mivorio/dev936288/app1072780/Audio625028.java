/*
 * Runs a screen that lists audio tracks and drives a bound AudioService through start intents,
 * keeping its controls in step with the service's local broadcasts. The playlist is either built
 * at once from resource arrays or, when expandable, loaded or expanded by
 * Audio625028_PlaylistManager, which hands the result back through its static current playlist and
 * a PLAYLIST_* broadcast. onStart binds the player and cache services and registers three
 * receivers, and onStop unbinds and unregisters them, first saving an expandable playlist unless
 * the manager is still busy. Shuffle and repeat modes persist in shared preferences and are copied
 * to both the local and the service's playlist. A per-track context menu opens a track info dialog
 * fed by async tasks, sets a track as ringtone, notification or alarm sound once storage and
 * write-settings permission are held, and shares the track as text.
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

/**
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, so taps on rows arrive in onItemClick and long
 * presses in onCreateItemContextMenu.
 */
public class Audio625028 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /* Theme Support */
    private int toolbarColor;
    /**
     * Stays -1 until onCreate fetches a default label id from AppLabel; the share paths use that
     * label's text when no track text can be built.
     */
    int defaultLabelId = -1;
    /* Activity info */
    private static boolean useDefaults = true;

    /**
     * Context-menu group of a set-as request (1 ringtone, 2 notification, 3 alarm) kept while a
     * permission dialog or the write-settings screen is up; -1 means nothing is pending.
     */
    private int pendingType = -1;
    /**
     * Playlist index for the pending set-as request; every completion and cancel path resets it to
     * -1 together with pendingType.
     */
    private int pendingPosition = -1;

    // *** Track Title ***
    private String statusText;

    /**
     * Stores the request, then checks storage permission. If it is held, the track is handed to
     * startSetRingtone at once and the pending state is cleared. If not, the user either sees a
     * rationale dialog first or the system prompt directly, and onRequestPermissionsResult
     * finishes the job. Example: type 2 at position 5 with permission granted calls
     * startSetRingtone(5, TYPE_NOTIFICATION).
     */
    private void requestSetAs(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        final int myPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (myPermission != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending type doubles as the request code, which is why
                                // onRequestPermissionsResult switches on 1, 2 and 3.
                                ActivityCompat.requestPermissions(Audio625028.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                break;
                            // showConfirmDialog gives this listener to both buttons, so any which
                            // other than BUTTON_POSITIVE, such as Cancel, drops the pending
                            // request.
                            default:
                                pendingType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back press or a touch outside the dialog also drops the pending request.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingPosition = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown straight away with the
                // type as its request code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // request codes 1, 2, 3 map to ringtone types 1, 2, 4
            switch (type) {
                case 1:
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The work was started synchronously above, so nothing will come back for the pending
            // values and they are cleared here.
            pendingType = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Used from the context menu when Settings.System.canWrite reports false. It keeps the
     * request, asks for confirmation, and on OK opens the system screen that grants write-settings
     * access; onActivityResult then re-enters requestSetAs with the kept values if access was
     * granted.
     */
    private void requestWriteSettings(int type, int position) {
        pendingType = type;
        pendingPosition = position;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI points the settings screen at this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev936288.app1072780"));
                        // Request code 50 is the value onActivityResult checks for.
                        startActivityForResult(intent, 50);
                        break;
                    default:
                        pendingType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingPosition = -1;
            }
        });
    }

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Asks the playlist manager service to read the saved JSON playlist no older than
     * maxAgeMillis. The answer comes back asynchronously as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * to PlaylistManagerReceiver; onCreate passes one day normally and 0 when restoring track
     * info.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.LOAD", null, this, Audio625028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME", "Audio625028_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Text shown by the track info dialog; onPrepareDialog reads these fields and
     * onSaveInstanceState stores them so the dialog can be rebuilt after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running info fetch; cancelling the progress dialog or destroying the activity cancels
     * it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * Item whose info has been requested; set by the context menu before showDialog(DIALOG_INFO),
     * parcelled in onSaveInstanceState and, when restored, makes onCreate load the playlist with a
     * zero max age.
     */
    AudioItem pendingInfoItem;

    /**
     * True from the moment info is shown until the dialog is dismissed by OK or cancel;
     * onPrepareDialog fills the views only while it is set.
     */
    boolean showingTrackInfo;

    /**
     * Vertical scroll offset of the track info dialog, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    private View trackInfoView;

    /**
     * Clears the request state at once, then does the UI work on the main thread through handler:
     * drops the progress dialog, fills the info fields from the item and the optional stream
     * result, and shows the track info dialog.
     */
    void showTrackInfo(final AudioItem item, final AudioResult result) {
        trackInfoTask = null;
        pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed rather than dismissed so the next request
                    // builds a fresh one in onCreateDialog.
                    removeDialog(DIALOG_INFO);

                    String newline = System.getProperty("line.separator");

                    String shoutcast = "";
                    // Both null and the AudioResult.empty() instance, compared by identity, mean
                    // there is no stream metadata. Example: a song title of "Live Hour" makes the
                    // title the item title, a blank line, then "Live Hour".
                    if (result != null && result != AudioResult.empty()) {
                        trackInfoTitle = result.getSongTitle().length() > 0 ? item.title + newline + newline + result.getSongTitle() : item.title;
                        // A non-zero status picks the online text; the five lines are status,
                        // current and unique listeners, peak, maximum and bitrate.
                        shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        // Without metadata the stream section stays empty, so onPrepareDialog
                        // hides it.
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are blanked so onPrepareDialog hides their sections
                    // instead of showing text left from an earlier track.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new track's description starts at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog reuses the managed dialog after the first time, and
                    // onPrepareDialog refills its views on every show.
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Clears the track info fields, so that none keeps a value from an earlier track.
     */
    void clearTrackInfo() {
        trackInfoTitle = trackInfoAlbum = trackInfoArtist = trackInfoYear = trackInfoShoutcast = trackInfoDescription = "";
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Ends a request without showing anything, so a later save and restore will not restart the
     * fetch.
     */
    void finishTrackInfoRequest() {
        trackInfoTask = null;
        pendingInfoItem = null;
    }

    /**
     * True when the track arrays need the playlist manager to expand them; this picks between
     * loading or expanding and a direct build in onCreate, and gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistIsExpandable;
    private AudioCacheApi cacheApi;

    /**
     * Formats "Title (Artist, Album, Year)", listing only non-empty parts, appends the URL for
     * remote items, falls back to the URL when there is no title, and wraps the result in the
     * listening_to string. Example: title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)".
     */
    private String buildNowPlayingText(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of the three parts has text.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    // sepa records that a part has been written, so the next part is preceded by a
                    // comma.
                    boolean sepa = false;
                    if (hasArtist) {
                        title += artist;
                        sepa = true;
                    }
                    if (hasAlbum) {
                        if (sepa) {
                            title += ", ";
                            sepa = false;
                        }
                        title += album;
                        sepa = true;
                    }
                    if (hasYear) {
                        if (sepa) {
                            title += ", ";
                        }
                        title += year;
                    }
                    title += ")";
                }
                // Remote items get their URL after a space so the shared text carries a link.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
            } else {
                // With an empty title the URL is used when there is one.
                String url = item.url;
                if (url != null && url.length() > 0) {
                    title = item.url;
                }
            }
        }
        return getString(R.string.listening_to, title);
    }

    /* Menu Items */
    private MenuItem refreshItem;
    /**
     * Set when the refresh spinner should run but the menu item does not exist yet;
     * onCreateOptionsMenu starts the spinner then, and the flag survives recreation in saved
     * state.
     */
    private boolean refreshPending;

    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    private int rotation = -1;
    private boolean retaining;

    /**
     * Managed dialog ids: DIALOG_INFO is the progress dialog while info is fetched,
     * DIALOG_TRACK_INFO shows the result.
     */
    static final int DIALOG_INFO = 3;
    static final int DIALOG_TRACK_INFO = 2;
    /**
     * Static, so all instances share one checker; isParentReachable consults it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    protected RecyclerView recyclerView;

    private Playlist playlist;

    /**
     * volatile so a write from another thread is visible to the UI thread; saved and restored with
     * the instance state and compared by isNewTrackInfo.
     */
    volatile String lastHtml;

    /**
     * Returns false for null and for a value equal to lastHtml. Example: lastHtml null and a
     * stream URL given gives true, so a fetch is started.
     */
    private boolean isNewTrackInfo(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Both receiver fields are non-null only between registration in onStart and unregistration in
     * onStop, which lets onStart skip a second registration.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * The same listener is set on OK and Cancel, so each caller's listener checks which to tell
     * them apart; the cancel listener covers back press and outside touches.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener ok, DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, ok)
                .setNegativeButton(android.R.string.cancel, ok)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    // Analytics event name
    private static String getEventName() {
        // Lower-cases the type name and appends a suffix, giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio625028_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Tint for play, pause, previous, next, the time texts and enabled mode indicators; applyTheme
     * replaces this default with a theme colour.
     */
    private int activeColor = 0xDFFFFFFF; // dimmed white
    /**
     * Tint for shuffle and repeat when they are off; applyTheme derives it from the active colour.
     */
    private int inactiveColor = 0xDFFFFFFF; // dimmed white

    /**
     * One Toast is reused so a new message replaces the visible one instead of queuing behind it.
     */
    private Toast toast = null;

    // Ringtone stuff
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which entries the track context menu offers and whether
     * onContextItemSelected acts on them.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When false, the share item is removed from the options menu.
     */
    private boolean shareAction = true;

    /**
     * True from onServiceConnected until onStop unbinds or the connection drops.
     */
    private boolean serviceBound = false;
    /**
     * True from a bindService call until onStop, so onStart does not bind again while a connection
     * is still pending.
     */
    private boolean binding = false;
    private boolean cacheBound;

    /**
     * Keeps the text in statusText even if the view is missing, since other code compares
     * statusText with the no_track string and saves it across recreation.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * On connect, takes the service from the binder, updates the controls, reconciles the
     * service's playlist with the local one and runs any requested auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds the service in serviceReference; get() returns the running
            // instance.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;

            refreshPlayback();

            if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.State.Paused) {
                startBlink();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no or an empty playlist takes the local one, starting at the
                // beginning with no resume.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePlayback(false);
                } else {
                    // When both lists are the same playlist, the service's instance replaces the
                    // local one so index changes made by the service show in the list.
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Use latest instance of loaded playlist
                        playlist = svcPlaylist;

                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        // Tell adapter to use the loaded playlist
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // Deal with auto play
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Auto play is consumed once so a later reconnect does not start the track
                    // again.
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }

            // show saved shuffle and repeat modes
            updateShuffleIndicator(currentShuffleMode());
            updateRepeatIndicator(currentRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connect, switches the cache service to the named cache file and calls mergeAndDeleteCache
     * with UPGRADE_CACHE.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;

            // Must run before anything else reads cache items, since it picks the file they come
            // from.
            audioCacheService.switchCache("audio_cache.dat");
            audioCacheService.mergeAndDeleteCache(UPGRADE_CACHE);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheApi = null;
        }
    };

    /*
     * Blinker support
     */

    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so posted runnables run on the UI thread;
     * callbacks use it to touch dialogs.
     */
    private final Handler handler = new Handler();

    // Toggles the current time view while blinking
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            // Each tick shows or hides the current time and flips blinkState, so paused playback
            // makes the time flash.
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service once a second while playing; it reschedules itself only while isPlaying()
     * is true, so it stops by itself after a pause or stop.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    // A position of -1 means the service has none, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * The pause button shows only when playback is reported and the service plays this activity's
     * playlist; otherwise play shows. Example: the service playing another playlist leaves play
     * visible here.
     */
    private void updatePlayPauseButtons(boolean playPressed) {
        boolean playFaded = playPressed && isActivePlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playFaded) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playFaded) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            // Only SHUFFLE gets the active tint; every other mode resets the icon and uses the
            // inactive tint.
            switch (mode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The second setColorFilter call replaces this one, so the active tint is what
                    // shows.
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Collapses the refresh action view and forgets any pending start.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshPending = false;
    }

    /**
     * Without a menu item yet, only the wish is recorded; onCreateOptionsMenu starts the action
     * when the item exists.
     */
    private void startRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means no auto play.
     */
    private int autoPlayTrack = -1;
    /**
     * Requests playing track 0; consumed by the same code paths as autoPlayTrack.
     */
    private boolean autoPlayFirst;

    // *** UI Elements ***
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Saved and restored scroll positions go through this manager.
     */
    protected LinearLayoutManager layoutManager;

    private TextView currentTimeView;
    private TextView totalTimeView;

    private SeekBar seekBar;

    /**
     * The view is looked up lazily because onStop and playTrack clear cached view fields.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void startBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * The blinker may stop while the time is hidden, so visibility is restored explicitly.
     */
    private void stopBlink() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks the seek bar up if needed, zeroes it and the time text.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * A colour of -1 means derive the active colour from the toolbar theme's text colour; any
     * other value is used as given. The inactive colour is then derived from the active one when a
     * toolbar theme exists, otherwise it equals the active colour.
     */
    private void applyTheme(int color) {
        if (color == -1) {
            int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (res != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, res));
            }
        } else {
            activeColor = color;
        }

        // The inactive colour depends on the final active colour, so it is set only after the
        // branch above.
        inactiveColor = activeColor;
        int res = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (res != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, res), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Indicators start with the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to active as the modes require.
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Returns true when no TelephonyManager is available or the phone type is anything but
     * PHONE_TYPE_NONE. Example: a Wi-Fi-only tablet reports PHONE_TYPE_NONE, so the ringtone entry
     * is not offered.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android 6.0 the write-settings permission is granted at install, so the answer is
     * true there.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Ignores null and empty messages; the single toast is created on first use.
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

    /**
     * Cancelled in onStop so it does not keep touching the cache after the services are unbound.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Only a read-write mount counts; MEDIA_MOUNTED_READ_ONLY is a different state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private AudioService audioService;
    private AudioCacheService audioCacheService;

    /**
     * The saved preference wins; it falls back to the local playlist, then the service, then
     * SEQUENTIAL. savedShuffleMode returns a default whenever preferences exist, so the fallbacks
     * apply only when getPrefs returns null.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * Preference file for shuffle and repeat modes, separate from the activity preferences that
     * hold the scroll position.
     */
    static final String AUDIO_PREFS = "com.mivorio.dev936288.app1072780.AudioActivity";

    private SharedPreferences getPrefs() {
        return getSharedPreferences(AUDIO_PREFS, Context.MODE_PRIVATE);
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return mode;
    }

    private Playlist.RepeatMode savedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return mode;
    }

    /**
     * True only when the service is bound and plays this activity's playlist; most UI updates and
     * receiver handling depend on it.
     */
    private boolean isActivePlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty path; the path is resolved by getItemPath before
     * the file is checked.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Sets the mode on the local and the service's playlist, persists it and shows the message.
     * The local list is shuffled first; the service's list is shuffled only if its order differs
     * from the local one, or always when there is no local list.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null ? !svcPlaylist.hasSameOrder(playlist) : true) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the new mode is on disk before the toast shows.
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Applies the mode through the service and on the local list, updates the indicator and
     * persists the choice; a null or empty message skips the toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, plus the player
     * state and current index, in the activity's own preferences; nothing is saved before the
     * layout manager exists.
     */
    private void saveScroll() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Only the row index is restored; the player state and track saved next to it are not read
     * here.
     */
    private void restoreScroll() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Builds an empty playlist shell with the cache key, load mode, current modes and activity
     * class, publishes it through the manager's static current playlist, then asks the manager to
     * fill it from the track resource arrays and save it. The answer arrives as PLAYLIST_EXPANDED
     * or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio625028_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.cacheKey = CACHE_KEY;
        expander.loadMode = LOADMODE;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = currentRepeatMode();
        expander.className = getClass().getName();
        Playlist expanding = expander.build();

        // The shell must be published before startService, since the manager works on whatever
        // playlist it holds.
        Audio625028_PlaylistManager.setCurrentPlaylist(expanding);

        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILES_RES_ID", R.array.Audio625028_track_files);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio625028_track_titles);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio625028_track_descriptions);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio625028_track_types);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME", "Audio625028_playlist.json");
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh spinner runs until PlaylistManagerReceiver receives EXPANDED or
        // ERROR_EXPANDING.
        startRefreshAction();
    }

    /**
     * Brings the controls in line with the service. For the active playlist it sets the range,
     * position, times and seek listener; otherwise it disables the seek bar, shows zeros and
     * no_track, stops blinking and redraws the rows.
     */
    private void refreshPlayback() {
        // Looked up on every call because onStop clears the seekBar field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isActivePlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is set only when none is known or the no_track placeholder shows,
                    // so newer text or an error from a broadcast is kept.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    String pos;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        pos = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        pos = "0:00";
                    }
                    setCurrentTime(pos);
                    String length;
                    int lengthMillis = audioService.getDuration();
                    if (lengthMillis != -1) {
                        length = TimeFormat.format(lengthMillis);
                    } else {
                        length = "0:00";
                    }
                    setTotalTime(length);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Seeking happens only for user touches; setProgress calls made by the code report
                // fromTouch false and so never seek back into the service.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isActivePlaylist()) {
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
                // The seek listener is attached before the buttons update, and both only while
                // this playlist is active.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                String pos = "0:00";
                setCurrentTime(pos);
                setTotalTime(pos);
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Publishes the current playlist through the manager's static field and asks it to write the
     * JSON file; the manager answers with PLAYLIST_SAVED.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.action.SAVE", null, this, Audio625028_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.FILENAME", "Audio625028_playlist.json");
        Audio625028_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Hands an updated playlist to the service, keeping the service's current track selected
    private void updateServicePlaylist(Playlist update) {
        // Nothing happens without a bound service or an update. With no service playlist, the
        // update is set directly.
        if (audioService != null && update != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When isIdenticalTo reports that the service already holds the activity's
                // playlist, the index search is skipped and only the player state is copied.
                if (!svcPlaylist.isIdenticalTo(playlist)) {
                    // An update for a different playlist leaves the service untouched.
                    if (!svcPlaylist.isSameAs(update)) {
                        return;
                    }
                    int index = svcPlaylist.getCurrentIndex();
                    // The service's index is kept if it still points at the item the service is
                    // playing; otherwise the item is found in the update, by indexOf and then by
                    // URL. Example: the playing item moved from 3 to 5 in the update, so index
                    // becomes 5.
                    if (index == -1 || !AudioItem.isSame(svcPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = update.indexOf(item);
                            if (index == -1) {
                                index = update.indexOfUrl(item.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the update's own current index.
                    if (update.isValidIndex(index)) {
                        update.setCurrentIndex(index);
                    }
                }
                // The update carries the service's state so rows draw the right playing or paused
                // marks.
                update.playerState = audioService.getState();
            }
            audioService.setPlaylist(update);
            audioService.startPosition = 0;
        }
    }

    /**
     * Handles the playlist manager's broadcasts: a loaded or expanded playlist replaces the local
     * one, a missing one triggers expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the local playlist is replaced, so it tests whether the service
                // holds no playlist or the old local one.
                boolean notifyServiceWhenDone = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Preserve repeat and shuffle
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                // Both modes are read before the swap, because their fallbacks read the current
                // local playlist.
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio625028_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service is aligned before the list redraws, so rows match the service's
                    // current track.
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    // The adopted playlist, with its restored modes, is written back to the JSON
                    // file.
                    savePlaylist();

                    // A service that had no playlist or the old local one switches to the new
                    // instance from the start.
                    if (notifyServiceWhenDone) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayback();

                    if (audioService != null && isActivePlaylist() && audioService.getState() == AudioService.State.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so one is built by expanding the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, without the save and playback refresh.
                boolean notifyServiceWhenDone = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Preserve repeat and shuffle
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loaded = Audio625028_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();

                    updateShuffleIndicator(currentShuffleMode());
                    updateRepeatIndicator(currentRepeatMode());

                    if (notifyServiceWhenDone) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager held no playlist.
                stopRefreshAction();
            } else if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev936288.app1072780.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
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
     * Updates the title, buttons, seek bar and blinking from the player service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            // Every broadcast is ignored unless the service plays this activity's playlist, which
            // also covers an unbound service.
            if (!isActivePlaylist()) {
                // not for us
                return;
            }

            if ("com.mivorio.dev936288.app1072780.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.STATE");

                // valueOf throws if the state extra is missing or is not a State name.
                switch (AudioService.State.valueOf(stateName)) {
                    // A new track is loading: show its text, show pause, stop blinking and zero
                    // the progress.
                    case Preparing:

                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);

                        stopBlink();

                        // reset progress bar
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        break;

                    // refreshPlayback sets the range and times and starts the one-second updater.
                    case Playing:

                        refreshPlayback();

                        updatePlayPauseButtons(true);

                        stopBlink();

                        break;

                    // Paused playback makes the current time flash.
                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlink();

                        break;

                    // The title is cleared unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();

                        updatePlayPauseButtons(false);

                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so their play marks follow.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev936288.app1072780.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Missing extras read as 0.
                    int position = intent.getIntExtra("com.mivorio.dev936288.app1072780.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev936288.app1072780.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. While stopped with a real title on screen, the new
                // text is replaced by an empty title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    String savedStatusText = statusText;
                    if (audioService != null && audioService.getState() == AudioService.State.Stopped && savedStatusText != null && !savedStatusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev936288.app1072780.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.mivorio.dev936288.app1072780.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    // Errors take the title's place; a missing message leaves the title.
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Creates the adapter once and afterwards only swaps its playlist, restores the scroll, then
     * runs any auto play. Auto play starts only when the service is preparing, or paused on a
     * different playlist, and the request is consumed either way.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio625028));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore scroll position
        restoreScroll();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                // Example: the service paused on this same playlist does not start the requested
                // track.
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean same = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isPreparing() || (audioService.isPaused() && !same)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1072780.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev936288.app1072780.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Checks run in order: storage mounted, a playlist, a valid item, not a live stream, and
     * telephony for the ringtone type; each failure shows a long toast. Example: an out-of-range
     * position gives the could-not-get-selected-item message.
     */
    private void startSetRingtone(int position, int type) {
        boolean externalStorageMounted = isExternalStorageMounted();
        if (!externalStorageMounted) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        } else if (playlist != null) {
            AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
            if (item != null) {
                if (item.source.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService receives the item, the playlist folder and the
                        // RingtoneManager type.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev936288.app1072780.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev936288.app1072780.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.mivorio.dev936288.app1072780.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns a RingtoneManager type into its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getTypeName(int type) {
        int resid = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resid = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resid = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resid = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resid);
    }

    /**
     * Sets the local current index, then plays only if the adapter returns an item and the service
     * is bound. The service gets the playlist, a play intent with the index, and a bind if none
     * exists yet.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            // The item comes from the adapter, so the position is a row index.
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setResumePlayback(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev936288.app1072780.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so the next setTrackTitle looks the title view up again.
            titleView = null;

            // Without a binding, the connection's onServiceConnected performs the refresh;
            // otherwise it is done here.
            if (!serviceBound) {
                binding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                refreshPlayback();
            }
        }
    }

    private static final Playlist.LoadMode LOADMODE = Playlist.LoadMode.AUTOMATIC;
    /**
     * Cache key given to both playlist builders.
     */
    private static final String CACHE_KEY = "Audio625028/playlist_1072780_936288_625028";
    /**
     * Cache file passed to mergeAndDeleteCache when the cache service connects.
     */
    private static final String UPGRADE_CACHE = "Audio625028_cache.dat";

    /**
     * Only request code 50 from the write-settings screen is handled. The result code is not used;
     * access is re-checked with canWriteSettings, and on success requestSetAs resumes, which may
     * still ask for storage permission.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent i) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingPosition != -1) {
                    requestSetAs(pendingType, pendingPosition);
                }
            } else {
                pendingType = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, i);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the local playlist to the service and plays its current index; pause and stop
     * send actions; previous and next go through the service when active and otherwise just move
     * the local selection; shuffle toggles; repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist the index sent is 0.
                    intent.putExtra("com.mivorio.dev936288.app1072780.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isActivePlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isActivePlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Anything but SEQUENTIAL counts as on, so the toggle switches it off.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = currentRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must be set before onStart, which registers the receivers through it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio625028_activity_title);

        // music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The playback controls are inflated into the stub before any of their views are
            // looked up below.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID leaves the inflated root with the id from its own layout.
            stub.setInflatedId(View.NO_ID);
            View stubTarget = stub.inflate();
            if (stubTarget == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The layout must contain the recycler view; it is used without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        this.recyclerView.setLayoutManager(layoutManager);

        // -1 means no label has been chosen yet.
        if (this.defaultLabelId == -1) {
            this.defaultLabelId = AppLabel.getDefaultLabelId(this);
        }

        boolean createScan = false;

        // Track info state, title text and menu flags come back from the saved bundle; a restored
        // pendingInfoItem sets createScan.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null) {
                createScan = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // The spinner restarts when onCreateOptionsMenu next runs.
            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");

            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent baseIntent = getIntent();

        // the default value of -1 tells caller to act normally.
        // other values tell the caller to auto play after load
        if (baseIntent != null) {
            // -1 is the default when the intent has no extra.
            autoPlayTrack = baseIntent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayFirst = false;

        // When the manager is idle, either start a load or build the playlist here. When it is
        // busy, its broadcast will deliver the playlist.
        if (!Audio625028_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio625028_track_types, R.array.Audio625028_track_files);
            // Expandable playlists show the refresh action and load asynchronously.
            if (this.playlistIsExpandable) {
                needRefreshAction = true;
                // Accept a day-old playlist unless restoring track info
                loadPlaylist(!showingTrackInfo && !createScan ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A plain playlist is built synchronously from the four resource arrays and shown
                // without waiting for a broadcast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.cacheKey = CACHE_KEY;

                builder = builder.addTracks(this, R.array.Audio625028_track_files, R.array.Audio625028_track_titles, R.array.Audio625028_track_descriptions,
                                                R.array.Audio625028_track_types);
                builder.loadMode = LOADMODE;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();

                refreshList();
            }
        } else {
            // The expandable flag is recomputed only on a fresh start; after recreation it came
            // from the bundle.
            if (savedInstanceState == null) {
                this.playlistIsExpandable = Playlist.isExpandable(this, R.array.Audio625028_track_types, R.array.Audio625028_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            // Shows the spinner for an expansion already under way.
            if (Audio625028_PlaylistManager.isExpanding(this)) {
                this.startRefreshAction();
            }
        }

        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(Audio625028.this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // Records the display rotation at creation.
            rotation = display.getRotation();
        }

        // Apply colors derived from the toolbar theme
        applyTheme(-1);
    }

    /**
     * Builds the two managed dialogs. The info view is kept in trackInfoView for onPrepareDialog
     * and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // OK and cancel both end the showing state, so the dialog is not
                                // filled again.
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
            case DIALOG_INFO:
                // Indeterminate progress dialog shown while info is fetched.
                ProgressDialog info = new ProgressDialog(this);

                info.setMessage(getString(R.string.getting_track_info));
                info.setIndeterminate(true);
                info.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancels the fetch and removes the dialog so the next request creates a
                        // new one; with no task running, cancelling does nothing more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingInfoItem = null;
                            removeDialog(DIALOG_INFO);
                        }
                    }
                });

                return info;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When kept, share shows as an action if there is room, with its own icon.
        if (!shareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }

        // The menu item only now exists, so a spinner requested earlier starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            // Restart progress action if pending
            if (refreshPending) {
                startRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reloads the content ad into the same layout onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(Audio625028.this, layout);
    }

    /**
     * The fetch is cancelled and the service reference dropped before the activity goes away; the
     * blinker stops so it no longer touches the time view.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingInfoItem = null;

        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    /**
     * goto_current_track only shows a toast. Refresh saves the scroll and expands again. Repeat
     * items need a playlist. Share builds text from the service or the playlist. Stop sends the
     * stop action.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Expand the playlist again
                saveScroll();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String title = "";
                // The service's now-playing text is preferred when a track is loaded; the no_track
                // placeholder counts as no text.
                if (audioService != null && audioService.isTrackLoaded()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, title);
                    } else {
                        title = "";
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    // Remote items get their URL appended, as in buildNowPlayingText.
                    if (currentItem != null && currentItem.isRemote()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // Not playing: the playlist's current item is described instead.
                    title = buildNowPlayingText(playlist.getCurrentItem());
                }

                // With no text the share names the app label.
                if (title.length() == 0) {
                    title = getString(R.string.listening_to, AppLabel.getLabel(this, defaultLabelId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(intent);

                handled = true;
                break;
            case R.id.shuffle_mode_off:
                // Both shuffle items leave handled false, so super.onOptionsItemSelected also gets
                // them.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(svcIntent);
                }
                handled = true;
        }
        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll row is saved on every pause so restoreScroll can return to it after a reload.
        saveScroll();
        retaining = false;
    }

    /**
     * Fills the track info dialog on each show and starts info fetches for the progress dialog.
     * For each optional field the heading, divider and text are shown together when there is text,
     * and hidden together otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing to fill unless info is being shown and the view was inflated.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                String value;

                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title shows the no-title string.
                    value = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title);
                    titleText.setText(value);
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description all follow this
                // show-or-hide-three-views pattern.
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
                } else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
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
                } else {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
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
                } else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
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

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the view is laid out,
                            // restoring the position saved before recreation.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
                break;
            case DIALOG_INFO:
                // The context menu sets pendingInfoItem before showDialog(DIALOG_INFO). A stream is
                // fetched only when its URL counts as new; otherwise it is shown with an empty
                // result. Files go to AssetTrackInfoTask when local and RemoteTrackInfoTask
                // otherwise. With no item, the progress dialog is removed on the next loop pass.
                if (pendingInfoItem != null) {
                    final AudioItem item = pendingInfoItem;
                    if (item.source.isLiveStream()) {
                        if (isNewTrackInfo(item.url)) {
                            pendingInfoItem = item;
                            // The task is stored so cancelling the progress dialog can stop it.
                            trackInfoTask = new DataSource(new Audio625028_TrackInfoItemCallback(this, item));
                            trackInfoTask.execute(item.url);
                        } else {
                            showTrackInfo(item, AudioResult.empty());
                        }
                        break;
                    }

                    pendingInfoItem = item;
                    // The inner callback handles a null result itself before passing real tags on.
                    final ResultCallback tagsCallback = new Audio625028_TrackInfoResultCallback(this, item);
                    ResultCallback fileInfoCallback = new ResultCallback() {
                        @Override
                        public void onTrackInfoResult(TrackInfo info) {
                            // Tags that could not be read end the request with the error toast.
                            if (info != null) {
                                tagsCallback.onTrackInfoResult(info);
                            } else {
                                finishTrackInfoRequest();
                                handler.post(new Audio625028_ShowTrackInfoErrorRunnable(Audio625028.this));
                            }
                        }
                    };
                    // Assets are read through a file descriptor; everything else is fetched by
                    // URL.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetInfoTask = new AssetTrackInfoTask(fileInfoCallback);
                        trackInfoTask = assetInfoTask;
                        try {
                            String path = item.url;
                            // The asset path is prefixed with the playlist folder when it is
                            // non-empty. Example: folder "audio" and URL "a.mp3" open
                            // "audio/a.mp3".
                            String thisFolder = playlist != null ? playlist.folder : null;
                            if (thisFolder != null && (!"".equals(thisFolder))) {
                                path = thisFolder + "/" + path;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetInfoTask.execute(afd);
                        } catch (IOException ex) {
                            // An unreadable asset clears the request and shows the dialog with
                            // only what the item itself holds.
                            ex.printStackTrace();
                            trackInfoTask = null;
                            pendingInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio625028_ShowBlankTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Remote files are read by URL with the same callback.
                        RemoteTrackInfoTask remoteInfoTask = new RemoteTrackInfoTask(fileInfoCallback);
                        trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.url);
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Checks the shuffle and repeat submenu entries matching the current modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu menuShuffle = menuItem.getSubMenu();
            if (menuShuffle != null) {
                Playlist.ShuffleMode mode = currentShuffleMode();
                // Anything but SEQUENTIAL checks the shuffle-on entry.
                int resId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = menuShuffle.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu menuRepeat = menuItem.getSubMenu();
            if (menuRepeat != null) {
                Playlist.RepeatMode mode = currentRepeatMode();
                // Starts at off so a mode not listed below still checks an entry.
                int resId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem item = menuRepeat.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    // Requesting permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 are the pending types that requestSetAs used as request codes; the kept
        // position goes to startSetRingtone.
        switch (requestCode) {
            case 1:
                // Nothing is set when the result is empty or denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            // Other codes go to the base class.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // The pending request is cleared for every code, granted or not.
        pendingType = -1;
        pendingPosition = -1;
    }

    /**
     * Only expandable playlists react: the content ad resets and the manager's last status decides
     * what runs. EXPANDED expands again, SAVED reloads with a one-day age, and any other status
     * does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Audio625028_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The info item is saved only while a request is open,
     * and the dialog's scroll is taken from the live view while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (this.pendingInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", lastHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshPending);

        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);

    }

    @Override
    public void onStart() {
        super.onStart();

        // Player type is re-read on every start so a changed preference applies.
        playerType = PodcastPreferences.getPlayerType(this);

        // getting ready to play audio
        if (!serviceBound && !binding) {
            // binding is set before bindService so a second onStart before the connection arrives
            // does not bind again.
            binding = true;
            Intent intent = new Intent("com.mivorio.dev936288.app1072780.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }
        // cacheBound turns true only when the connection arrives.
        if (!cacheBound) {
            bindService(new Intent("com.mivorio.dev936288.app1072780.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // hook up broadcast receiver so we can update status text
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev936288.app1072780.broadcast.STATE_CHANGED");

            audioServiceFilter.addAction("com.mivorio.dev936288.app1072780.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev936288.app1072780.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev936288.app1072780.broadcast.TRACK_CHANGED");

            audioServiceFilter.addAction("com.mivorio.dev936288.app1072780.broadcast.ERROR");

            // The receivers are registered with LocalBroadcastManager, so only broadcasts sent
            // within this app reach them.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("com.mivorio.dev936288.app1072780.SetRingtoneService.RINGTONE_SET");

            setRingtoneFilter.addAction("com.mivorio.dev936288.app1072780.SetRingtoneService.ERROR");

            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }

        if (this.playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_LOADED");

            playlistFilter.addAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev936288.app1072780.Audio625028.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        // Runs even before the service connects; with no service the controls show the idle state.
        refreshPlayback();
    }

    /**
     * Set in onCreate and used by onStart and onStop for registering and unregistering.
     */
    private LocalBroadcastManager localBroadcastManager;

    @Override
    public void onStop() {
        super.onStop();

        // Only expandable playlists are kept in the JSON file.
        if (playlistIsExpandable) {
            // if something still needs the file, don't save it
            if (!Audio625028_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        // Cancelled before the services are unbound, since the task reads both.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(playerConnection);
            // binding is reset too so the next onStart binds again.
            serviceBound = false;
            binding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View fields are dropped and looked up again on the next use.
        this.titleView = null;

        this.seekBar = null;

        this.stopRefreshAction();
    }

    /**
     * A toolbar colour of -1 leaves the control bar background; the content colour goes to
     * applyTheme, where -1 again means derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int contentColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        // Runs even without a toolbar colour so the tints always update.
        applyTheme(contentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reconciles cache entries with files on disk and with the player's state off the main thread,
     * then redraws rows if anything changed. The activity field must be set before execute, since
     * doInBackground uses it without a check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Audio625028 activity;

        @Override
        protected Boolean doInBackground(Object... params) {
            boolean hasChange = false;
            // Both the playlist and a bound cache service are needed; otherwise it reports no
            // change.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Without Wi-Fi, files do not count as available, so every cached flag is cleared.
                boolean hasWifiWriteStorage = ConnectivityChecker.isWifiConnected();

                boolean canDownload = ConnectivityChecker.isConnected();

                if (activity.audioService != null) {
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When this playlist is not active, items are compared against
                    // AudioItem.empty().
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // Each pass checks isCancelled so cancelling in onStop ends the loop early.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String trackUrl = playlistItem.url;
                            CacheItem.CacheStatus status;
                            boolean matchesCurrent = playlistItem.matches(currentItem);
                            // Only items the cache knows go through the flag and status checks;
                            // the playing-state step below runs for every item.
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);

                                if (cacheItem.cached) {
                                    // A cached flag is kept only on Wi-Fi with the file present.
                                    boolean needsChange = !(hasWifiWriteStorage && activity.isCachedFileAvailable(cacheItem.fileName));
                                    if (needsChange) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        hasChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    // DOWNLOADED without the flag: the flag is set if the file is
                                    // there, otherwise the status drops to NONE; either way the
                                    // rows redraw.
                                    if (hasWifiWriteStorage && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        // Remove bogus cache status, since file is already deleted.
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChange = true;
                                }
                                status = cacheItem.status;
                                // Queued items start downloading when connected, but only if
                                // cacheable and not a live stream.
                                if (canDownload && status == CacheItem.CacheStatus.QUEUED) {
                                    if ((playlistItem.isCacheable() && !playlistItem.source.isLiveStream())) {
                                        activity.audioCacheService.startDownload(playlistItem.url);
                                    }
                                } else if (status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING) {
                                    // A playing or streaming status on anything but the active
                                    // current item is stale and becomes STOPPED.
                                    if (!active || !matchesCurrent) {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheStatus.STOPPED);
                                        hasChange = true;
                                    }
                                }
                            }
                            // The current item's status follows the player: streaming, playing or
                            // paused.
                            if (active && matchesCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheStatus.STREAMING);
                                        hasChange = true;
                                    } else {
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheStatus.PLAYING);
                                        hasChange = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheStatus.PAUSED);
                                    hasChange = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached flags are fixed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem playlistItem = activity.playlist.getItem(i);
                        if (playlistItem != null) {
                            String trackUrl = playlistItem.url;
                            if (activity.audioCacheService.hasItem(trackUrl)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(trackUrl);
                                if (cacheItem.cached) {
                                    boolean fileExists = hasWifiWriteStorage && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (!fileExists) {
                                        activity.audioCacheService.setItemFlag(trackUrl, false);
                                        hasChange = true;
                                    }
                                } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean fileExists = hasWifiWriteStorage && activity.isCachedFileAvailable(cacheItem.fileName);
                                    if (fileExists) {
                                        activity.audioCacheService.setItemFlag(trackUrl, true);
                                    } else {
                                        // Remove bogus cache status, since file is already deleted.
                                        activity.audioCacheService.setItemStatus(trackUrl, CacheItem.CacheStatus.NONE);
                                    }
                                    hasChange = true;
                                }
                            }
                        }
                    }
                }
            }
            return hasChange;
        }

        @Override
        protected void onPostExecute(final Boolean hasChange) {
            // Rows redraw only for a finished, uncancelled pass that changed something.
            if (!isCancelled() && hasChange) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The group id encodes the action and the item id the playlist position; onContextItemSelected
     * decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu cmenu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                cmenu.setHeaderTitle(item.title);

                // Track info is offered only when the item exists.
                cmenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                cmenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a device that reports telephony.
            if (ringtoneEnabled && hasTelephony()) {
                cmenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                cmenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                cmenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                cmenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Decodes the action from the group and the playlist position from the item id. Groups 1 to 3
     * set the track as a sound, 4 shares, 6 shows info, 11 to 13 download or cancel, 14 and 15
     * play, 16 to 18 pause, stop or rewind the current track, and 19 deletes the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        // An id of -1 is passed to the base class.
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    // Without write-settings access the user is sent to the settings screen first;
                    // otherwise requestSetAs follows.
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(1, position);
                        } else {
                            requestWriteSettings(1, position);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(2, position);
                        } else {
                            requestWriteSettings(2, position);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestSetAs(3, position);
                        } else {
                            requestWriteSettings(3, position);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        // On failure the position variable is reused to carry the toast's string
                        // resource id.
                        boolean error = false;
                        Intent intent = null;
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getItem(position);
                            if (playlistItem != null) {
                                String title = buildNowPlayingText(playlistItem);
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppLabel.getLabel(this, defaultLabelId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, title);
                            } else {
                                error = true;
                                position = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = true;
                            position = R.string.error_no_playlist;
                        }

                        if (error) {
                            Toast.makeText(this, position, Toast.LENGTH_LONG).show();
                        } else if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // The progress dialog's onPrepareDialog starts the fetch for this
                            // item.
                            pendingInfoItem = playlistItem;
                            showDialog(DIALOG_INFO);
                        }
                    }
                    break;
                case 11:
                    // Download, then play when the download is ready
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                            // The autoplay PendingIntent gets its own request code, and the load
                            // PendingIntent below takes another.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = playlistItem.title;
                            Intent playIntent = new Intent("com.mivorio.dev936288.app1072780.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYER_TYPE", 0);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_MANAGER_PREFIX", Audio625028_PlaylistManager.getExtraPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.TITLE", title);
                            }
                            // The playlist load intent rides along in the play intent as a
                            // PendingIntent extra.
                            Intent loadIntent = Audio625028_PlaylistManager.createLoadIntent(this, "Audio625028_playlist.json");
                            playIntent.putExtra("com.mivorio.dev936288.app1072780.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                // A bound cache service downloads directly; otherwise a DOWNLOAD
                                // intent starts the service with the same URL and autoplay intent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadItem(playlistItem.url, false, true, autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.mivorio.dev936288.app1072780.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", playlistItem.url);
                                    downloadIntent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null && playlistItem.isCacheable() && !playlistItem.source.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent downloadIntent = new Intent("com.mivorio.dev936288.app1072780.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", playlistItem.url);
                                downloadIntent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                audioCacheService.startDownload(playlistItem.url);
                            }
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && audioCacheService != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            audioCacheService.cancelDownload(playlistItem.url);
                        }
                    }
                    break;
                case 14:
                // Both groups play the selected row.
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16:
                    // Pause and stop apply only when the row is the current track of the playlist
                    // the service plays.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent svcIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePlayback(false);
                        Intent svcIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(svcIntent);
                    }
                    break;
                case 18:
                    if (audioService != null && playlist != null) {
                        // For the active current track playback seeks to 0 and the stored progress
                        // is zeroed; for any other row only the stored progress is zeroed.
                        boolean active = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        boolean refresh = false;
                        if (active) {
                            audioService.startPosition = 0;
                            audioService.setResumePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            }
                            refresh = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemProgress(playlist.getUrl(position), 0);
                            refresh = true;
                        }

                        if (refresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(position);
                        if (playlistItem != null) {
                            // Deletion goes to the bound cache service, or through a DELETE intent
                            // when it is not bound.
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.mivorio.dev936288.app1072780.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", playlistItem.url);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteItem(playlistItem.url);
                            }
                        }
                    }
                    break;
                default:
                    // Unknown groups go to the base class; handled groups return true.
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
}
