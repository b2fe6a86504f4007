package com.mivorio.dev936288.app1072780;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * The playback engine the screens start and bind.
 */
public class AudioService extends Service {

    public enum State { Preparing, Playing, Paused, Stopped }

    /** The running service, for the playlist managers' hand-over hooks. */
    private static volatile AudioService instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Playlist playlist;
    /** Id of the playlist a PLAY intent waits for while its manager loads it; null when none. */
    private String awaitedPlaylistId;

    /** Called by a playlist manager's worker thread with a playlist it loaded. */
    public static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Called by a playlist manager's worker thread with the playlist it expanded. */
    public static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playlistArrived(playlist);
                }
            });
        }
    }

    /** Takes a handed-over playlist when it is the one this service waits for. */
    void playlistArrived(Playlist arrived) {
        if (awaitedPlaylistId != null && awaitedPlaylistId.equals(arrived.id)) {
            awaitedPlaylistId = null;
            playlist = arrived;
        }
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
