/*
 * IntentService that downloads one URL per queued intent to a file or directory and reports each
 * stage as a local broadcast carrying the caller's extras. onHandleIntent runs on the worker
 * thread, records the current URI and timestamp, and calls downloadFile, which holds a Wi-Fi lock
 * while HttpHelper writes the data and feeds byte counts to DownloadProgressListener. Cancel
 * requests arrive through onStartCommand on the main thread and set the shared cancelled flags,
 * which publishProgress returns to HttpHelper. Because the two threads share these fields, they
 * are volatile.
 */
package com.mivorio.dev137436.app214079;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;
    /**
     * Describe the download in progress; onStartCommand compares cancel requests against them.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Replaced at the start of each download; onStartCommand and onDestroy set its own cancelled
     * flag.
     */
    DownloadProgressListener progressListener;

    private final class DownloadProgressListener implements HttpHelper.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        /**
         * Either 5% of the total or 2 MiB, whichever is larger: a 100,000,000-byte total gives
         * 5,000,000, a 10,000,000-byte total gives 2,097,152, and an unset total of 0 also gives
         * 2,097,152.
         */
        public final int getUpdateThreshold() {
            return Math.max((int) (this.totalBytes * 0.05d), 2097152);
        }

        /**
         * Broadcasts only while not cancelled and returns the flag, so the caller learns of a
         * cancellation at its next progress update.
         */
        public final boolean publishProgress(long progressBytes) {
            if (!this.cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            return this.cancelled;
        }

        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns null when the URI or path is null or an IOException occurs; otherwise it returns the
     * target File, including when an existing file is kept, and also when openConnection returns
     * null and nothing is fetched.
     */
    private File downloadFile(String fromUri, String toPath, String requiredMimeType, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
        String filename;
        File result = null;
        if (!(fromUri == null || toPath == null)) {
            result = new File(toPath);
            if (result.isDirectory()) {
                // With no content disposition or MIME type given, the name is guessed from the URL
                // alone.
                filename = URLUtil.guessFileName(fromUri, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                result = new File(result, filename);
            }
            // When overwriting is off and the file exists, no request is made and the existing
            // File is returned, so onHandleIntent reports it as DOWNLOADED.
            if (overwriteExisting || !result.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so the single release in finally frees it; a
                        // failed acquire is only logged and the download still proceeds.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    broadcastDownloading(fromUri, result.getAbsolutePath(), originalIntent);
                    this.progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                    if (fromUri == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpHelper.openConnection(fromUri, requiredMimeType, null, 30000, 60000);
                    if (connection != null) {
                        // FileNotFoundException is an IOException, so a rejected content type ends
                        // in the catch below: an ERROR broadcast and a null result.
                        if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpHelper.downloadToFile(connection, result, this.progressListener);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    broadcastError(fromUri, e.getMessage(), originalIntent);
                    result = null;
                } finally {
                    // Runs on success and failure alike, so the lock is never left held after a
                    // download attempt.
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return result;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        // Each broadcast copies the caller's extras first and then writes its own keys, so
        // FROM_URI and the other keys it sets override copied values of the same name.
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public void onCreate() {
        super.onCreate();
        // Created here, before any intent is delivered, because every broadcast method relies on
        // it.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
        // Flags the running download so the listener stops publishing and HttpHelper sees the
        // cancellation.
        this.cancelled = true;
        if (this.progressListener != null) {
            this.progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    protected void onHandleIntent(Intent intent) {
        if ("com.mivorio.dev137436.app214079.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // Cancelling is handled in onStartCommand.
            return;
        }
        // Stored before the download starts so a cancel request arriving meanwhile can be matched
        // against them.
        this.fromUri = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev137436.app214079.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.TO_PATH");
        String requiredMimeType = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app214079.extra.UNACCEPTABLE_MIME_TYPES");
        // Existing files are replaced unless the caller passes false.
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev137436.app214079.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, requiredMimeType, unacceptableMimeTypes, overwriteExisting, intent);
        // Checked before the result, so a cancelled run reports CANCELLED even when downloadFile
        // returned a File.
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(this.fromUri, file.getAbsolutePath(), intent);
        }
    }

    /**
     * A null URI cancels whatever is running; otherwise the URI must be non-empty, equal the
     * current one, and the timestamps must match. Example: for a download with timestamp 500, a
     * cancel carrying 400 is ignored, while 500, 600 or 0 cancel it.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app214079.FileDownloader.action.CANCEL")) {
                String cancelUri = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev137436.app214079.extra.TIMESTAMP", 0);
                boolean timestampMatches = cancelTimestamp == 0 || this.timestamp == 0 || cancelTimestamp >= this.timestamp;
                if (cancelUri == null || (cancelUri.length() > 0 && cancelUri.equals(this.fromUri) && timestampMatches)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    // Stops the service as a whole, not only the current request.
                    stopSelf();
                }
            }
        }
        // Every intent, CANCEL included, is handed to IntentService and so is also queued for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }
}
