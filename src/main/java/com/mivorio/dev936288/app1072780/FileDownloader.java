/*
 * Downloads one file for each queued intent on the IntentService worker thread and reports each
 * stage as a local broadcast that carries the request's extras. onHandleIntent reads the source
 * URI and target path. downloadFile works out the target file, holds a Wi-Fi lock and hands the
 * transfer to FileFetcher with a ProgressListener. Then a DOWNLOADED, CANCELLED or ERROR broadcast
 * goes out. A CANCEL action is handled in onStartCommand on the main thread and sets the cancel
 * flags that the worker and the listener read.
 */
package com.mivorio.dev936288.app1072780;

import android.app.IntentService;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class FileDownloader extends IntentService {
    /**
     * These fields are written on the worker thread and read by onStartCommand on the main thread
     * to match cancel requests, so they are volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * A matching cancel or onDestroy sets this flag. onHandleIntent reads it after the fetch
     * returns to choose the CANCELLED broadcast.
     */
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * This is the listener of the latest download. Its own flag is set together with the
     * service's, so the download sees a cancel at its next progress report.
     */
    ProgressListener downloadListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be ready before any intent is handled, because every broadcast method sends through
        // it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        if (downloadListener != null){
            downloadListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        fromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
        // Zero means no timestamp, and onStartCommand then skips its age check.
        timestamp = intent.getLongExtra("com.mivorio.dev936288.app1072780.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev936288.app1072780.extra.UNACCEPTABLE_MIME_TYPES");
        // Without this extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev936288.app1072780.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            broadcastError(fromUri,getString(R.string.error_invalid_parameters), intent);
        } else {
            File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Cancellation is checked before the result, so a cancelled download reports CANCELLED
            // even when a file came back. A null file with no cancel sends nothing here, because
            // the IOException path has already sent ERROR.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        }
    }

    /**
     * Returns the target file, or null when an argument is missing or after an IOException, which
     * has already been broadcast. It throws IllegalArgumentException when toPath is a directory
     * and no file name can be guessed.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
                              boolean overwriteExisting, Intent intent) {

        if (fromUri == null || toPath == null) {
            return null;
        }

        File file;
        File targetFile = new File(toPath);

        // For a directory, the name is guessed from the URI. For example, a URI ending in
        // /docs/report.pdf gives dir/report.pdf.
        if (targetFile.isDirectory()) {
            String fileName = URLUtil.guessFileName(fromUri,null,null);
            if (fileName == null){
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(targetFile, fileName);
        } else {
            file = targetFile;
        }

        // With overwrite off, an existing file is returned without fetching, and onHandleIntent
        // reports it as DOWNLOADED.
        if (!overwriteExisting){
            if (file.exists()){
                return file;
            }
        }
        final WifiManager mgr = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = mgr.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (wifiLock != null){
                // The lock is not reference counted, so the single release in finally drops it.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ignored) {
                    ignored.printStackTrace();
                }
            }
            String toFullPath = file.getAbsolutePath();
            broadcastDownloading(fromUri,toFullPath,intent);
            // The listener gets a copy of the request, so its progress broadcasts carry the same
            // extras.
            downloadListener = new ProgressListener(fromUri, new Intent(intent));
            FileFetcher.fetch(fromUri,file,acceptHeader,unacceptableMimeTypes, downloadListener);
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri,e.getMessage(),intent);
            return null;
        } finally {
            // Runs on every exit from the try, whether the fetch succeeds or throws, so the lock
            // is let go in each case.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }
        return file;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before an intent is queued, so a cancel takes effect while
        // onHandleIntent is still busy with a download.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev936288.app1072780.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI");
                long ts = intent.getLongExtra("com.mivorio.dev936288.app1072780.extra.TIMESTAMP", 0L);
                // a cancel request older than the current download is ignored
                boolean tsOK = true;
                // Example: the current download is stamped 1000. A cancel stamped 900 is refused,
                // while 1000 or 1200 is accepted. If either stamp is 0, the check passes.
                if (ts != 0L && this.timestamp != 0L){
                    if (ts < this.timestamp){
                        tsOK = false;
                    }
                }
                // && binds tighter than ||, so a cancel without FROM_URI stops the current
                // download whatever its timestamp. Otherwise the URI must be non-empty, equal the
                // current one and pass the timestamp check. The broadcast uses the field, which is
                // the URI of the current download.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(this.fromUri)) && tsOK) {
                    cancelled = true;
                    if (downloadListener != null){
                        downloadListener.cancelled = true;
                    }
                    broadcastCancelled(fromUri, intent);
                    stopSelf();
                }
                // A cancel is handled here only; queued, it would be taken for a download request.
                return START_NOT_STICKY;
            }
        }
        // Any other action goes to the IntentService queue and later reaches onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Each broadcast method copies all of the request's extras first, so the values it puts
     * afterwards, such as FROM_URI and TO_PATH, replace those of the request.
     */
    private void broadcastDownloading(String fromUri, String toPath, Intent intent){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null){
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent intent){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null){
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.TO_PATH",toPath);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastCancelled(String fromUri, Intent intent){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null){
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent intent){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null){
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(broadcast);
    }

    /**
     * Turns FileFetcher callbacks into PROGRESS broadcasts and keeps a cancel flag for the one
     * download it was made for.
     */
    final class ProgressListener implements FileFetcher.FetchListener {

        private String fromUri;
        private Intent intent;
        private long totalBytes;
        boolean cancelled;

        ProgressListener(String fromUri, Intent intent) {
            super();
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * Example: a total of 104,857,600 bytes gives 5,242,880. A total of 10,485,760 gives
         * 524,288, which is raised to 2,097,152. Before setTotalBytes runs, the total is 0, so
         * 2,097,152 is returned.
         */
        @Override
        public final int computeChunkSize() {
            // 5% of the total size, at least 2 MB
            return Math.max((int)(totalBytes * 0.05), 1024 * 1024  * 2);
        }

        @Override
        public final boolean publishProgress(long progressBytes) {
            // Once cancelled, no more PROGRESS broadcasts are sent. The return value is the cancel
            // flag, which is true once a cancel arrives.
            if (!cancelled) {
                broadcastProgress(fromUri, progressBytes, totalBytes, intent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    /**
     * The total is whatever setTotalBytes last stored, or 0 if it was never called.
     */
    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent){
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev936288.app1072780.FileDownloader.broadcast.PROGRESS");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null){
            broadcast.putExtras(intent.getExtras());
        }
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.FROM_URI", fromUri);
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.PROGRESS_BYTES",progressBytes);
        broadcast.putExtra("com.mivorio.dev936288.app1072780.extra.TOTAL_BYTES",totalBytes);
        broadcastManager.sendBroadcast(broadcast);
    }
}
