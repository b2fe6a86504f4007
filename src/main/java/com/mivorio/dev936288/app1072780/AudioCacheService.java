/*
 * Keeps one current audio cache map, selected by a cache file name, and answers item queries from
 * it. Work is handed to separate services (FileDownloader, AudioCacheLoader, AudioCacheSaver,
 * AudioCacheUpdater), and their local broadcasts come back to inner receivers that update item
 * statuses and re-send results under AudioCache actions. Shared fields carry the state between
 * these steps: savingFileName and loadingFileName stop duplicate starts, downloadingUrls and
 * foregroundCount decide when the download notification goes away, and lastChangeTime against
 * lastSaveTime decides whether a save is due. onCreate must run before any broadcast method,
 * because it sets broadcastManager and registers the receivers.
 */
package com.mivorio.dev936288.app1072780;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients get the service through ServiceBinder, and started clients get it through action
 * intents in onStartCommand. Both paths end in the same public AudioCacheApi methods.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
    /**
     * An empty name means no cache file is selected yet. switchCache treats that state as a first
     * selection and merges the default map into the chosen one.
     */
    private String currentFileName = "";
    /**
     * Every query method reads this map. onDestroy sets it to null, so the accessors return their
     * default values after the service is destroyed.
     */
    private AudioCacheMap currentCache;
    /**
     * Builds a default map at construction so queries work even before onCreate. onCreate keeps
     * this map unless it is null or AudioCacheMap.EMPTY.
     */
    public AudioCacheService()
    {
        currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
    }
    
    /**
     * Each map created in this class gets this size, so changing it changes the constructor,
     * onCreate and selectCache alike.
     */
    static int getDefaultCacheSize()
    {
        return 1024;
    }

    
    /**
     * When this is non-empty as a save result arrives, the saver receiver starts the loader for
     * this name and clears it. startLoader also clears it when it starts that same name directly.
     */
    private String pendingFileName = "";
    /**
     * Saves only when a status change came after the last completed save. startSaver adds more
     * guards: it skips an empty name and skips a save already running for the same name.
     */
    private void saveIfChanged()
    {
        if (hasPendingChanges())
        {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * Attached to each map this service creates or selects. A successful delete becomes a DELETED
     * broadcast, and a failed one becomes an ERROR broadcast with a formatted message naming the
     * path.
     */
    private AudioCacheMap.CacheEventListener cacheListener = new AudioCacheMap.CacheEventListener()
    {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean succeeded)
        {
            if (succeeded)
            {
                broadcastDeleted(fromUri, toPath);
            }
            else
            {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Holds the URIs whose download this service is tracking. It is created lazily and reset to
     * null when its last entry is removed, so null means nothing is tracked.
     */
    private Set<String> downloadingUrls;

    /**
     * Adding the same URI twice keeps one entry, because a set ignores duplicates.
     */
    private void trackDownloading(String fromUri)
    {
        if (downloadingUrls == null)
        {
            downloadingUrls = new ArraySet<>();
        }
        downloadingUrls.add(fromUri);
    }

    /**
     * Returns false when no set exists or when the URI is null, so callers need no null checks of
     * their own.
     */
    boolean isDownloading(String fromUri)
    {
        return downloadingUrls != null && fromUri != null && downloadingUrls.contains(fromUri);
    }

    /**
     * Obtained in onCreate and used to update the download progress notification in place.
     */
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads that hold the service in the foreground. Each downloadItem call that
     * requests a download adds one. A DOWNLOADED, CANCELLED or ERROR result for a tracked
     * or current download takes one away. At zero the cache is saved if it changed and the
     * notification is removed. The count is clamped so it never goes below zero.
     */
    private int foregroundCount;

    /**
     * Builds the builder once and reuses it, so each progress update changes the same builder and
     * keeps its other settings. The channel id "audio_cache" matches the channel that onCreate
     * creates on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null)
        {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }
    /**
     * Each call raises the count by one. startForeground with the same notification id replaces
     * the single notification, so several downloads share one notification.
     */
    private void startForegroundNotification(Notification notification)
    {
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Stamping lastChangeTime here makes hasPendingChanges true, so the next saveIfChanged writes
     * the map. The change is then re-broadcast and passed on to listener when one is set.
     */
    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener()
    {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status)
        {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if (listener != null)
            {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Example: a change at 100 ms and a save started at 200 ms set savingStartTime to 200. A
     * second call for the same name before SAVED arrives is skipped by the savingFileName check.
     * The map is registered under fileName first, so findCacheMap can return it by that name.
     * startForegroundService is used so the saver may start while the app is in the background.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length()> 0 && cacheMap != null && !fileName.equals(savingFileName))
        {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCacheMap(fileName, cacheMap);
            intent.putExtra("com.mivorio.dev936288.app1072780.extra.FILENAME", fileName);
            savingFileName = fileName;
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * The name of the save in progress, or empty when none is running. Saver results for any other
     * name are ignored.
     */
    private String savingFileName;
    /**
     * The name of the load in progress, or empty when none is running. startLoader will not start
     * the same name twice while it is set.
     */
    private String loadingFileName;

    /**
     * Set from System.currentTimeMillis on each status change and on each completed load or merge.
     */
    private long lastChangeTime;
    /**
     * Set to the start time of the last completed save, not to its finish time. Changes made while
     * the save ran therefore stay pending.
     */
    private long lastSaveTime;
    private long savingStartTime;


    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * The order matters: broadcastManager must exist before receivers are registered, and
     * currentCache must have statusListener before downloads report status.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.init(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. A low importance channel with no
        // lights, vibration or badge keeps the progress notification quiet, and it is hidden on
        // the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            String name = getString(R.string.audio_manager_notification_channel);
            String channelId = "audio_cache";
            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces a missing map or the shared EMPTY map, so setStatus calls never write into
        // EMPTY.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        }
        // Status changes from the map reach this service and its broadcasts only once this
        // listener is attached.
        currentCache.statusListener = statusListener;

        // Each receiver is registered with LocalBroadcastManager, so only broadcasts sent inside
        // this app process reach it. onDestroy unregisters each one that is still non-null.
        if (downloaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
            {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1072780.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev936288.app1072780.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev936288.app1072780.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null)
            {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any saving name left over, so the first startSaver for any name is
                // allowed.
                savingFileName = "";
            }
        }
        if (loaderReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null)
            {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                // Clears any loading name left over, so the first startLoader for any name is
                // allowed.
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.mivorio.dev936288.app1072780.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev936288.app1072780.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev936288.app1072780.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
            {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Dispatches on the intent action. START_SET_ITEM and START do nothing beyond keeping the
     * service started. Returning START_NOT_STICKY means the system does not restart the service
     * after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev936288.app1072780.AudioCache.action.START"))
        {
            // nothing to do, the service only needs to be running
        }
        else if (action.equals("com.mivorio.dev936288.app1072780.AudioCache.action.SAVE_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
            // An intent without a file name saves the current file. With neither name, startSaver
            // skips the request.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, the request is dropped when no status change came after
            // the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasPendingChanges())
            {
                saveCache(fileName);
            }
        }
        else if (action.equals("com.mivorio.dev936288.app1072780.AudioCache.action.LOAD_CACHE"))
        {
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
            // Same fallback to the current file as for saving. startLoader skips an empty name or
            // a load already in progress for it.
            if ((fileName == null || fileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
            {
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        else if (action.equals("com.mivorio.dev936288.app1072780.AudioCache.action.SET_ITEM"))
        {
            // ignored
        }
        else if (action.equals("com.mivorio.dev936288.app1072780.AudioCache.action.DOWNLOAD"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY", false);
            // The PendingIntent, when present, travels with the download and is sent once the file
            // has arrived.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY_INTENT");
            downloadItem(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if (action.equals("com.mivorio.dev936288.app1072780.AudioCache.action.DELETE"))
        {
            String fromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
            deleteItem(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when a client binds again after
     * all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent)
    {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Receivers are unregistered before the final save, so that save's SAVED result reaches no
     * receiver of this instance. Listeners are then detached from the map, because the map may
     * stay in the static registry after this service is gone.
     */
    @Override
    public void onDestroy()
    {
        if (downloaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null)
        {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Resets the name so a save is not seen as still running.
            savingFileName = "";
        }
        if (loaderReceiver != null)
        {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null)
        {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // This save uses currentFileName and currentCache, so it must come before currentCache is
        // set to null.
        saveIfChanged();
        if (currentCache != null)
        {
            currentCache.statusListener = null;
            currentCache.eventListener = null;
        }
        currentCache = null;

        super.onDestroy();
    }


    // true when the cache changed after it was last saved
    private boolean hasPendingChanges()
    {
        // Both stamps start at 0, so nothing is pending until the first status change.
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Stores the current map under its name before saving, so switching away leaves it registered
     * and selectCache can find it again later.
     */
    private void saveCurrent()
    {
        registerCacheMap(currentFileName, currentCache);
        saveCache(currentFileName);
    }

    private void saveCache(String fileName)
    {
        startSaver(fileName, currentCache);
    }

    /**
     * Static, so every instance of the service sees the same maps. It is a ConcurrentHashMap,
     * which allows reads and writes from more than one thread, and it is created on first
     * registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * A null map removes the entry for that name. An empty or null name is ignored. Registering a
     * name again replaces the map stored under it.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0)
        {
            if (cacheMaps == null)
            {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null)
            {
                if (cacheMap != null)
                {
                    cacheMaps.put(fileName, cacheMap);
                }
                else
                {
                    cacheMaps.remove(fileName);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, for a name never registered, or before anything has been
     * registered.
     */
    public static AudioCacheMap findCacheMap(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && cacheMaps != null)
        {
            return cacheMaps.get(fileName);
        }
        return null;
    }
    /**
     * Writes "notfound_" plus the file name to the private preferences file "AudioCacheService".
     * The value outlives the process, and mergeAndDeleteCache checks it so a file already merged
     * or found missing is not loaded again. apply writes in the background.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Returns false when the name is empty or was never marked.
     */
    private static boolean isMarkedNotFound(Context context, String fileName)
    {
        boolean result = false;
        if (fileName != null && fileName.length() > 0)
        {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null)
            {
                result = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return result;
    }
    /**
     * Starts AudioCacheLoader with startService, not as a foreground service. Setting
     * loadingFileName before the start blocks a second request for the same name until LOADED,
     * CANCELLED or an error clears it.
     */
    void startLoader(String fileName)
    {
        if (fileName != null && fileName.length()> 0 && !fileName.equals(loadingFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev936288.app1072780.extra.FILENAME", fileName);
            loadingFileName = fileName;
            startService(intent);
            if (fileName.equals(pendingFileName))
            {
                pendingFileName = "";
            }
        }
    }
    /**
     * Without a registered map, this creates an empty one, registers it and starts a load to fill
     * it. With a registered map, it attaches this service's listeners and, when autoload is set,
     * merges the current map's items into it before switching. Example: the default map holds item
     * A and map "b" holds B, so selectCache("b", true) makes "b" current with both items. With
     * autoload false, A is not carried over.
     */
    private void selectCache(String fileName, boolean autoload)
    {
        AudioCacheMap cacheMap = findCacheMap(fileName);
        if (cacheMap == null)
        {
            currentCache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            currentCache.statusListener = statusListener;
            registerCacheMap(fileName, currentCache);
            startLoader(fileName);
        }
        else
        {
            cacheMap.eventListener = cacheListener;
            cacheMap.statusListener = statusListener;
            if (autoload && currentCache != null && cacheMap != currentCache)
            {
                cacheMap.mergeFrom(currentCache);
            }

            currentCache = cacheMap;
        }
        // Set in both branches, so later download requests tag their intents with this name.
        currentFileName = fileName;

    }

    /**
     * Announces a finished load or merge-and-delete under the AudioCache LOADED action, with the
     * file name as an extra.
     */
    void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Shared by save and load cancellations. The intent carries only the file name, not which kind
     * of job was cancelled.
     */
    void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Set in onCreate. Every broadcast method depends on it, so none may run before onCreate.
     */
    private LocalBroadcastManager broadcastManager;
    void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers must compare strings.
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after a successful delete, whether it was reported by a map's event listener or by the
     * callback in deleteItem.
     */
    void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent for each DOWNLOADED result the service accepts, and for the updater's SAVED result.
     */
    void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent when a download request finds the file already downloaded and present, so no download
     * starts.
     */
    void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * Carries an empty FILE extra and no ERROR_MESSAGE, so receivers cannot tell which file
     * failed.
     */
    void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }
    /**
     * The same ERROR action as broadcastError, but it names the item and includes a readable
     * message.
     */
    void broadcastErrorMessage(String fromUri, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.mivorio.dev936288.app1072780.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;


    /**
     * Handles results from AudioCacheUpdater, which records a download into a cache file other
     * than the current one. A result for a URI this service tracks also releases one foreground
     * count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1072780.AudioCacheUpdater.broadcast.SAVED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    String path = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is sent even if the key is not tracked. A
                    // PendingIntent its creator has cancelled is ignored.
                    if (autoplay)
                    {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null)
                        {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException ignored)
                            {
                            }
                        }
                    }
                    // Only tracked keys lower foregroundCount, so results for downloads this
                    // service never counted cannot release another download's notification.
                    // Untracked keys still get a DOWNLOADED broadcast.
                    if (isDownloading(key))
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                            {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Example: two downloads raise the count to 2. The first result lowers it
                        // to 1, and the second lowers it to 0, which saves if anything changed and
                        // removes the notification. A stray extra result is clamped back to 0.
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else
                    {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev936288.app1072780.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloading(key))
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                            {
                                downloadingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev936288.app1072780.AudioCacheUpdater.broadcast.ERROR".equals(action))
            {
                String key = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.KEY");
                if (key != null && key.length() > 0)
                {
                    if (isDownloading(key))
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(key);
                            if (downloadingUrls.isEmpty())
                            {
                                downloadingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles FileDownloader results. A result counts for this service when its
     * AUDIO_CACHE_FILENAME matches the current file, or when the current map already has the URI.
     * DOWNLOADED results for another file are also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.AUDIO_CACHE_FILENAME");
            // True only when the download was requested while this same cache file was current. A
            // null or different name gives false.
            boolean current = fileName != null && fileName.equals(currentFileName);
            if ("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.DOWNLOADING".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
                // A URI that is neither in the current file nor in the current map is ignored, so
                // downloads for other cache files do not add entries here.
                if (fromUri != null && fromUri.length() > 0 && (current || currentCache.contains(fromUri)))
                {
                    String toPath = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH");
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Tracking starts here too, so a download that began before this service
                    // tracked it can still release the foreground count later.
                    trackDownloading(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // This is a separate if, not an else if, but each intent has one action, so at most
            // one branch runs.
            if ("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.DOWNLOADED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (current || currentCache.contains(fromUri))
                    {
                        String toPath = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH");
                        // Marks the item downloaded before setting its status. The status change
                        // then fires statusListener, which stamps lastChangeTime so the next save
                        // includes the flag.
                        currentCache.setDownloaded(fromUri, true);
                        currentCache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY", false);
                        if (autoplay)
                        {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null)
                            {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException ignored)
                                {
                                }
                            }
                        }
                        // Computed before the URI is removed from the set, because isDownloading
                        // would return false after the removal.
                        boolean releaseForeground = current || isDownloading(fromUri);
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                            {
                                downloadingUrls = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if (releaseForeground)
                        {
                            foregroundCount--;
                            if (foregroundCount <= 0)
                            {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs even when the current map also has the URI. If the file name is not
                    // current, the download is recorded both here and, through the updater, in its
                    // own file.
                    if (!current)
                    {
                        // the download belongs to another cache file, let the updater record it there
                        String toPath = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH");
                        // All three values are needed to update another file, so a result without
                        // a file name, URI or path is not forwarded.
                        if (fileName != null && !fileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty())
                        {
                            Intent updateIntent = new Intent("com.mivorio.dev936288.app1072780.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null)
                            {
                                // Copies every downloader extra, including the autoplay flag and
                                // intent, then sets the updater's own keys. The updater's later
                                // SAVED broadcast is read by AudioCacheUpdaterReceiver through
                                // KEY, PATH and the autoplay extras.
                                updateIntent.putExtras(intent.getExtras());
                            }

                            updateIntent.putExtra("com.mivorio.dev936288.app1072780.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.mivorio.dev936288.app1072780.extra.KEY", fromUri);
                            updateIntent.putExtra("com.mivorio.dev936288.app1072780.extra.PATH", toPath);

                            // Started as a foreground service so it can run while the app is in
                            // the background. Such a service must call startForeground soon after
                            // it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.PROGRESS".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentCache.contains(fromUri)))
                {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev936288.app1072780.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev936288.app1072780.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH");
                    // Shows only the last path segment. Example: "/data/files/cache/a.mp3" becomes
                    // "a.mp3". A path with only backslashes uses the last backslash, and a path
                    // with no separator is shown whole.
                    String contentText = "";
                    if (toPath != null)
                    {
                        contentText = toPath;
                        int index = contentText.lastIndexOf('/');
                        if (index < 0)
                        {
                            index = contentText.lastIndexOf('\\');
                        }
                        if (index >= 0)
                        {
                            contentText = contentText.substring(index + 1);
                        }
                    }

                    // setProgress takes the maximum first and the current value second. The
                    // indeterminate flag is false, so a bar is drawn from these two numbers.
                    Notification notification = getNotificationBuilder()
                            .setContentText(contentText)
                            .setProgress((int)totalBytes, (int)progressBytes, false)
                            .build();

                    // Uses the same id as startForeground, so the progress replaces the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.CANCELLED".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentCache.contains(fromUri)))
                {
                    // The CANCELLED status is set even if the download was not tracked, but only a
                    // tracked or current download lowers foregroundCount.
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    boolean wasDownloading = current || isDownloading(fromUri);
                    if (wasDownloading)
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                            {
                                downloadingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.ERROR".equals(action))
            {
                String fromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (current || currentCache.contains(fromUri)))
                {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    // A message from the downloader is sent on with the URI. Without one, the
                    // generic error carries no file.
                    String errorMessage = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0)
                    {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.ERROR");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.mivorio.dev936288.app1072780.extra.ERROR_MESSAGE", errorMessage);
                        broadcastIntent.putExtra("com.mivorio.dev936288.app1072780.extra.FILE", fromUri);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    else
                    {
                        broadcastError();
                    }
                    boolean wasDownloading = current || isDownloading(fromUri);
                    if (wasDownloading)
                    {
                        if (downloadingUrls != null)
                        {
                            downloadingUrls.remove(fromUri);
                            if (downloadingUrls.isEmpty())
                            {
                                downloadingUrls = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0)
                        {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheSaver results. Results whose name differs from savingFileName are ignored,
     * so a result from an earlier or unknown save changes nothing. Each accepted result, whatever
     * its outcome, clears the saving name and starts any pending load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1072780.AudioCacheSaver.broadcast.SAVED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    // Changes made after the save started may not be in the file: they stay pending.
                    lastSaveTime = savingStartTime;
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev936288.app1072780.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.mivorio.dev936288.app1072780.extra.FILENAME", fileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFileName = "";
                    // A load waiting for the save to finish starts only after the saving name is
                    // cleared, so a save and a load are not running at once.
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev936288.app1072780.AudioCacheSaver.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastCancelled(fileName);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
            else if ("com.mivorio.dev936288.app1072780.AudioCacheSaver.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName))
                {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0)
                    {
                        startLoader(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles AudioCacheLoader results. Results tagged MERGE_AND_DELETE merge another cache file
     * into the current map and retire that file. Plain results select the loaded map only if its
     * name is still the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast.LOADED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
                if (fileName != null && fileName.length() > 0)
                {
                    boolean merge = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.MERGE_AND_DELETE", false);
                    if (merge)
                    {
                        boolean mergedAndDeleted = false;
                        // Merging the current file into itself is skipped. The merge needs a map
                        // registered under fileName, and it does nothing if none is found.
                        if (fileName.length() > 0 && !fileName.equals(currentFileName))
                        {
                            AudioCacheMap cacheMap = findCacheMap(fileName);
                            if (cacheMap != null)
                            {
                                cacheMap.eventListener = cacheListener;
                                cacheMap.statusListener = statusListener;
                                // Items from the current map are merged into the loaded map, which
                                // then becomes current under currentFileName. The loaded file is
                                // deleted, marked not found and removed from the registry, so
                                // mergeAndDeleteCache will not load it again.
                                if (cacheMap != currentCache && currentCache != null)
                                {
                                    cacheMap.mergeFrom(currentCache);
                                }
                                currentCache = cacheMap;
                                registerCacheMap(currentFileName, currentCache);
                                File file = getFileStreamPath(fileName);
                                String path = file.getAbsolutePath();
                                if (file.exists())
                                {
                                    // The delete result is not reported. The file is marked not
                                    // found whether or not the delete succeeds.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                                    {
                                        @Override
                                        public void onComplete(boolean succeeded)
                                        {

                                        }
                                    });
                                    task.execute(path);
                                }
                                markNotFound(AudioCacheService.this, fileName);
                                if (fileName.length() > 0 && cacheMaps != null)
                                {
                                    cacheMaps.remove(fileName);
                                }
                                mergedAndDeleted = true;
                            }
                        }
                        if (mergedAndDeleted)
                        {
                            // Stamped as a change so the merged items are written by the next
                            // saveIfChanged.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    }
                    else
                    {
                        // A load result for a file the service has since switched away from is
                        // dropped.
                        if (fileName.equals(currentFileName))
                        {
                            // Picks the registered map for this name and merges the previous
                            // current map into it when the two differ, so items added before the
                            // load finished are kept.
                            selectCache(fileName, true);
                            if (fileName.equals(pendingFileName))
                            {
                                pendingFileName = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast.CANCELLED".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastCancelled(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.MERGE_AND_DELETE", false);
                // For a merge request, a missing file is only marked, so it is skipped later. No
                // error is broadcast.
                if (merge)
                {
                    markNotFound(AudioCacheService.this, fileName);
                }
                else if (fileName != null && fileName.equals(loadingFileName))
                {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ("com.mivorio.dev936288.app1072780.AudioCacheLoader.broadcast.ERROR".equals(action))
            {
                String fileName = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FILENAME");
                boolean merge = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.MERGE_AND_DELETE", false);
                // Errors from merge requests are ignored. Errors from plain loads are broadcast
                // only when they match the load in progress.
                if (!merge)
                {
                    if (fileName != null && fileName.equals(loadingFileName))
                    {
                        broadcastError();
                        loadingFileName = "";
                    }
                }
            }
        }
    }


    /**
     * Asking for the current file does nothing. The first selection, with no current name, merges
     * the default map into the chosen file. Otherwise the current map is registered and saved, and
     * the new file is selected without merging. Example: current "a" and switchCache("b") start a
     * save of "a" and then select "b". Without a current map, the new file is selected directly.
     */
    public void switchCache(String fileName)
    {
        if (fileName.length() > 0)
        {
            if (currentCache != null)
            {
                if (fileName.equals(currentFileName))
                {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0)
                {
                    selectCache(fileName, true);
                    return;
                }
                saveCurrent();
            }
            selectCache(fileName, false);
        }
    }
    /**
     * Skipped for an empty name, for a file already marked not found, or for the current file. The
     * LOADED, FILE_NOT_FOUND and ERROR results carry the MERGE_AND_DELETE flag, which
     * AudioCacheLoaderReceiver checks.
     */
    public void mergeAndDeleteCache(String fileName)
    {
        if (fileName.length() > 0 && !isMarkedNotFound(this, fileName) && !fileName.equals(currentFileName))
        {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.mivorio.dev936288.app1072780.extra.FILENAME", fileName);
            intent.putExtra("com.mivorio.dev936288.app1072780.extra.MERGE_AND_DELETE", true);
            startService(intent);
        }
    }
    /**
     * Returns an empty string once the map is gone after onDestroy.
     */
    public String getCacheDirectory()
    {
        if (currentCache != null)
        {
            return currentCache.getDirectory();
        }
        return "";
    }
    /**
     * Returns CacheItem.empty() when no map exists. Otherwise it returns whatever the map gives
     * for the URI.
     */
    public CacheItem getItem(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getItem(fromUri);
        }
        return CacheItem.empty();
    }
    public boolean hasItem(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.contains(fromUri);
        }
        return false;
    }
    /**
     * True only when the map marks the URI downloaded. The file itself is not checked here.
     */
    public boolean isItemCached(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.isDownloaded(fromUri);
        }
        return false;
    }
    public String getItemFileName(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getFileName(fromUri);
        }
        return "";
    }
    public String getItemPath(String fromUri)
    {
        if (currentCache != null)
        {
            return currentCache.getPath(fromUri);
        }
        return "";
    }
    public boolean startDownload(String fromUri)
    {
        return downloadItem(fromUri, false, false, null);
    }
    /**
     * A URI already tracked returns true without a new request. A downloaded item whose file
     * exists becomes READY, gets ALREADY_IN_CACHE and returns true. A downloaded item whose file
     * is missing, or any request with overwrite set, falls through to a new download. Without a
     * connection, an empty URI or a map, it returns false and no notification starts.
     */
    public boolean downloadItem(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
    {
        if (isDownloading(fromUri))
        {
            return true;
        }

        if (currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            if (!overwrite && currentCache.isDownloaded(fromUri))
            {
                String path = currentCache.getPath(fromUri);
                if (new File(path).exists())
                {
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    return true;
                }
            }


            if (ConnectivityChecker.isConnected())
            {
                // The foreground notification is started only for a download that is requested.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // QUEUED goes through the map's status listener, so the change is broadcast and
                // marks the cache as changed.
                currentCache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File cacheDir = new File(currentCache.getDirectory());
                cacheDir.mkdirs();
                // The map creates the file name, and storing it on the item lets getPath return
                // the target path sent to the downloader.
                String cacheFileName = currentCache.createFileName(fromUri);
                currentCache.setFileName(fromUri, cacheFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH", currentCache.getPath(fromUri));
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY", autoplay);
                // The receiver uses this name to tell whether a result belongs to the file that is
                // current when the result arrives.
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null)
                {
                    intent.putExtra("com.mivorio.dev936288.app1072780.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");
                // Lists text/html as a MIME type the downloader is told not to accept.
                intent.putStringArrayListExtra("com.mivorio.dev936288.app1072780.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                startService(intent);
                // Tracking after the start keeps isDownloading true for this URI, so repeat
                // requests return early until a result removes it.
                trackDownloading(fromUri);
                return true;
            }
        }

        return false;
    }
    /**
     * Sends a cancel only for QUEUED or DOWNLOADING items. When a CANCELLED broadcast comes back,
     * the FileDownloaderReceiver sets the status and releases the foreground count.
     */
    public void cancelDownload(String fromUri)
    {
        if (currentCache != null && fromUri != null && fromUri.length() > 0)
        {
            CacheItem.CacheStatus status = currentCache.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
            {
                Intent intent = new Intent("com.mivorio.dev936288.app1072780.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev936288.app1072780.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }
    /**
     * Needs a connection and an item marked downloaded. It returns true once those hold, even when
     * the path is empty and nothing is changed. An existing file is deleted in the background. A
     * missing file is only marked not downloaded.
     */
    public boolean deleteItem(final String fromUri)
    {
        if (currentCache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isConnected() && currentCache.isDownloaded(fromUri))
        {
            final String path = currentCache.getPath(fromUri);
            // Captured so the callback updates the map that held the item, even if the service
            // switches files before the delete finishes.
            final AudioCacheMap cache = currentCache;
            if (path != null && path.length() > 0)
            {
                if (new File(path).exists())
                {
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback()
                    {
                        @Override
                        public void onComplete(boolean succeeded)
                        {
                            // This runs when the delete task completes, not during deleteItem, and
                            // updates the cache it was asked of.
                            if (succeeded)
                            {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else
                            {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else
                {
                    // The file is already gone, so the item is reset at once and no DELETED
                    // broadcast is sent.
                    currentCache.setDownloaded(fromUri, false);
                    currentCache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }
    /**
     * These setters write straight into the current map. Changes made through its status listener
     * are broadcast and count as unsaved changes.
     */
    public void setItemStatus(String fromUri, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setStatus(fromUri, status);
        }
    }
    public void setItemProgress(String fromUri, int progress)
    {
        if (currentCache != null)
        {
            currentCache.setProgress(fromUri, progress);
        }
    }
    public void setItemProgressStatus(String fromUri, int progress, CacheItem.CacheStatus status)
    {
        if (currentCache != null)
        {
            currentCache.setProgressAndStatus(fromUri, progress, status);
        }
    }
    /**
     * Sets only the downloaded flag of the item.
     */
    public void setItemFlag(String fromUri, boolean flag)
    {
        if (currentCache != null)
        {
            currentCache.setDownloaded(fromUri, flag);
        }
    }

    /**
     * Receives each status change after the service has broadcast it.
     */
    private AudioCacheApi.StatusListener listener;
}
