/*
 * Owns one MediaPlayer and drives it through Preparing, Playing, Paused and Stopped for the
 * current Playlist. Commands arrive as start intents (PLAY, PAUSE, STOP, NEXT, PREVIOUS) or as
 * calls through the ServiceBinder. A PLAY for another playlist parks the request and fires the
 * caller's load PendingIntent; the manager's worker thread later hands the playlist back through
 * the static hooks, which post it to the main thread. Every state change goes through setState,
 * which broadcasts the state, starts or stops the position ticker and updates the foreground
 * notification.
 */
package com.mivorio.dev936288.app1072780;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The playback engine the screens start and bind: plays the tracks of one playlist with a
 * MediaPlayer, moves on as the playlist's repeat and shuffle modes say, and tells the screens of
 * every change by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String PREFIX = "com.mivorio.dev936288.app1072780.";
    static final String ACTION_START = PREFIX + "audio.action.START";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_player";
    /**
     * POSITION_CHANGED is broadcast at this interval, in milliseconds, while a track plays.
     */
    private static final long POSITION_INTERVAL_MILLIS = 1000;

    /** The running service, for the playlist managers' hand-over hooks. */
    private static volatile AudioService instance;

    /** Where the next track starts, in milliseconds, when resumePlayback is set. */
    public int startPosition;
    /**
     * Set by setResumePlayback and cleared in onPrepared, so a saved startPosition applies to
     * exactly one prepared track.
     */
    private boolean resumePlayback;

    /**
     * Bound to the main looper, so the ticker and handed-over playlists run on the main thread,
     * where start commands are also handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcasts;
    private MediaPlayer player;
    private State state = State.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    /**
     * Sent with every STATE_CHANGED. It comes from the PLAYER_TYPE extra of the last bind or PLAY,
     * and stays unchanged when that extra is missing.
     */
    private int playerType;
    /** Id of the playlist a PLAY intent waits for while its manager loads it; null when none. */
    private String awaitedPlaylistId;
    /**
     * Passed to play as is when the awaited playlist arrives.
     */
    private int awaitedIndex;
    /**
     * Exists only while a playlist is awaited and a manager prefix was given; stopWaiting
     * unregisters it.
     */
    private BroadcastReceiver loadFailureReceiver;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself only while playing, so leaving Playing ends the chain on
            // its next run.
            if (state == State.Playing) {
                Intent intent = broadcast("POSITION_CHANGED");
                intent.putExtra(PREFIX + "extra.SEEK_POSITION", getCurrentPosition());
                send(intent);
                handler.postDelayed(this, POSITION_INTERVAL_MILLIS);
            }
        }
    };

    /** Called by a playlist manager's worker thread with a playlist it loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager's worker thread with the playlist it expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        // Read once into a local, so an onDestroy that clears instance cannot null it between the
        // check and the use.
        final AudioService service = instance;
        if (service != null && playlist != null) {
            // Posting moves the call from the manager's worker thread to the main thread, so the
            // playlist and awaited fields are touched only there.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /** Takes a handed-over playlist when it is the one a PLAY intent waits for, and plays. */
    void playlistArrived(Playlist arrived) {
        // A different playlist, or one arriving while nothing is awaited, is ignored.
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(arrived.id)) {
            stopWaiting();
            setPlaylist(arrived);
            play(awaitedIndex);
        }
    }

    /**
     * Idempotent: a second call finds nothing awaited and no receiver, which is why stop,
     * onDestroy and a new PLAY can all call it.
     */
    private void stopWaiting() {
        awaitedPlaylistId = null;
        if (loadFailureReceiver != null) {
            broadcasts.unregisterReceiver(loadFailureReceiver);
            loadFailureReceiver = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcasts = LocalBroadcastManager.getInstance(this);
        // Set only after broadcasts is ready, because a handed-over playlist reaches stopWaiting,
        // which uses it.
        instance = this;
    }

    @Override
    public void onDestroy() {
        // Cleared first, so hand-overs that arrive during teardown are dropped.
        instance = null;
        stopWaiting();
        handler.removeCallbacks(positionTicker);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            playerType = intent.getIntExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
            onPlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // MANUAL lets the playlist choose the track for a user skip; nothing plays when it
            // reports no next track.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * PLAY with a playlist id other than the current playlist's waits for that playlist: the load
     * intent goes to its manager, whose broadcasts (under PLAYLIST_MANAGER_PREFIX) tell of a failure.
     * A paused track resumes when it is asked for again or no track is named; otherwise the named
     * (or the current) track plays from its start.
     */
    private void onPlay(Intent intent) {
        int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
        String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
        // Waiting needs both a playlist id and a load intent, and only for a playlist that is not
        // already current; otherwise the intent falls through to plain playback.
        if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
            // Drops any earlier wait and its receiver, so only the newest request is awaited.
            stopWaiting();
            awaitedPlaylistId = playlistId;
            awaitedIndex = index;
            String title = intent.getStringExtra(PREFIX + "extra.TITLE");
            // Shows the requested title while the playlist loads.
            setNowPlayingText(title != null ? title : "");
            String managerPrefix = intent.getStringExtra(PREFIX + "extra.PLAYLIST_MANAGER_PREFIX");
            if (managerPrefix != null) {
                // With prefix P, the receiver matches P + "broadcast.PLAYLIST_NOT_LOADED" and P +
                // "broadcast.ERROR"; either one ends the wait and reports error_no_playlist.
                loadFailureReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent failure) {
                        stopWaiting();
                        sendError(getString(R.string.error_no_playlist));
                    }
                };
                IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
                filter.addAction(managerPrefix + "broadcast.ERROR");
                filter.addCategory(Intent.CATEGORY_DEFAULT);
                broadcasts.registerReceiver(loadFailureReceiver, filter);
            }
            try {
                // The manager loads the playlist and hands it back through onPlaylistLoaded or
                // onPlaylistExpanded, which reach playlistArrived.
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                stopWaiting();
                sendError(getString(R.string.error_no_playlist));
            }
            return;
        }
        // Resuming keeps the prepared player and its position. For example, paused on track 2, a
        // PLAY with index -1 or 2 resumes, while index 3 builds a new player for track 3.
        if (state == State.Paused && player != null && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(State.Playing);
        } else if (playlist != null) {
            // With no index the current track plays, and a current index of -1 becomes 0.
            play(index != -1 ? index : Math.max(playlist.getCurrentIndex(), 0));
        }
    }

    private void play(int index) {
        // An unknown index or a missing playlist leaves the current player untouched.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // Each track gets a new MediaPlayer. The old one is released first, so its callbacks stop
        // arriving.
        releasePlayer();
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // The text falls back to the URL when the title is null or empty.
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.url);
        send(broadcast("TRACK_CHANGED"));
        try {
            if (item.isAsset()) {
                // Assets are looked up under the playlist folder when one is set: folder "music"
                // and url "a.mp3" open "music/a.mp3".
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.url : item.url;
                AssetFileDescriptor afd = getAssets().openFd(path);
                try {
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                } finally {
                    // The player takes the descriptor, offset and length during setDataSource, so
                    // the asset descriptor is closed right after.
                    afd.close();
                }
            } else {
                // A remote file downloaded into the shared offline cache plays from its file.
                String cached = AudioCacheMap.sharedCachePath(item.url);
                // The cached file is used only when the cache names a path and that file exists;
                // otherwise the URL is streamed.
                player.setDataSource(this, Uri.parse(cached.length() > 0 && new File(cached).exists() ? cached : item.url));
            }
            // Preparing is broadcast before prepareAsync, and onPrepared or onError moves the
            // state on.
            setState(State.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // A bad asset path and MediaPlayer state errors both end here, and the error names the
            // track by its now-playing text.
            failed();
        }
    }

    private void failed() {
        releasePlayer();
        setState(State.Stopped);
        sendError(getString(R.string.unable_to_play_track, nowPlayingText));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // The seek is applied once: both fields are reset whether or not a seek happened.
        if (resumePlayback && startPosition > 0) {
            mp.seekTo(startPosition);
        }
        resumePlayback = false;
        startPosition = 0;
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Live streams never advance. TRACK_ENDED lets the playlist apply its repeat and shuffle
        // modes, and stop runs when the playlist reports the end.
        if (playlist != null && !isStreaming() && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        failed();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void pause() {
        // Ignored unless playing, so a track that is still preparing cannot be paused.
        if (state == State.Playing) {
            player.pause();
            setState(State.Paused);
        }
    }

    private void stop() {
        // Ends any playlist wait and releases the player; stopSelf ends the started service, which
        // still lasts while a client stays bound.
        stopWaiting();
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(State newState) {
        state = newState;
        Intent intent = broadcast("STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", playerType);
        send(intent);
        // The ticker is always removed and reposted only for Playing, so at most one chain is ever
        // scheduled.
        handler.removeCallbacks(positionTicker);
        if (newState == State.Playing) {
            handler.post(positionTicker);
        }
        updateNotification();
    }

    /** In the foreground with a notification while a track plays or prepares. */
    private void updateNotification() {
        // stopForeground(true) also removes the notification.
        if (state == State.Stopped || state == State.Paused) {
            stopForeground(true);
            return;
        }
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from API 26; creating a channel that already exists again
        // changes nothing.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true);
        // The notification opens the playlist's screen class, with fromNotification set, only when
        // the playlist names one.
        if (playlist != null && playlist.className != null) {
            Intent open = new Intent().setClassName(this, playlist.className).putExtra("fromNotification", true);
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE));
        }
        startForeground(NOTIFICATION_ID, builder.build());
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = broadcast("NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", text);
        send(intent);
    }

    private void sendError(String message) {
        Intent intent = broadcast("ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        send(intent);
    }

    /**
     * Actions take the form PREFIX + "broadcast." + name, with the default category that the
     * receivers filter on.
     */
    private static Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        broadcasts.sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public State getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isPreparing() {
        return state == State.Preparing;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    /** A track is prepared in the player: playing or paused. */
    public boolean isTrackLoaded() {
        return state == State.Playing || state == State.Paused;
    }

    public boolean isStreaming() {
        return currentItem != null && currentItem.source.isLiveStream();
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Milliseconds into the track, or -1 with no track loaded. */
    public int getCurrentPosition() {
        // Guarded by isTrackLoaded, since a preparing or released player has no position to give.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** Length of the track in milliseconds, or -1 when unknown (no track, or a live stream). */
    public int getDuration() {
        // A live stream has no end, so -1 is returned without asking the player.
        return isTrackLoaded() && !isStreaming() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (isTrackLoaded()) {
            // The new position is broadcast at once instead of waiting for the next tick.
            player.seekTo(position);
            Intent intent = broadcast("POSITION_CHANGED");
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", position);
            send(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // With no playlist, sequential order is reported here and repeat OFF in getRepeatMode.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Ignored with no playlist; the mode lives on the Playlist, so each playlist keeps its
            // own.
            playlist.repeatMode = mode;
        }
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }
}
