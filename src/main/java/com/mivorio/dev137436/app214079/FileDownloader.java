package com.mivorio.dev137436.app214079;

import android.app.IntentService;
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
    private volatile String fromUri;
    private volatile long timestamp;
    DownloadProgressListener progressListener;

    private final class DownloadProgressListener implements HttpHelper.ProgressListener {

        volatile boolean cancelled;
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        DownloadProgressListener(String fromUri2, Intent originalIntent2) {
            this.fromUri = fromUri2;
            this.originalIntent = originalIntent2;
        }

        public final int getUpdateThreshold() {
            return Math.max((int) (((double) this.totalBytes) * 0.05d), 2097152);
        }

        public final boolean publishProgress(long progressBytes) {
            if (!this.cancelled) {
                FileDownloader.this.broadcastProgress(this.fromUri, progressBytes, this.totalBytes, this.originalIntent);
            }
            return this.cancelled;
        }

        public final void setTotalBytes(long totalBytes2) {
            this.totalBytes = totalBytes2;
        }
    }

    public FileDownloader() {
        super("FileDownloader");
    }

    private File downloadFile(String fromUri2, String toPath, String requiredMimeType, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
        String filename;
        File result = null;
        if (!(fromUri2 == null || toPath == null)) {
            result = new File(toPath);
            if (result.isDirectory()) {
                filename = URLUtil.guessFileName(fromUri2, null, null);
                if (filename == null) {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                result = new File(result, filename);
            }
            if (overwriteExisting || !result.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService("wifi")).createWifiLock(1, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();
                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    String toPath2 = result.getAbsolutePath();
                    broadcastDownloading(fromUri2, toPath2, originalIntent);
                    this.progressListener = new DownloadProgressListener(fromUri2, new Intent(originalIntent));
                    DownloadProgressListener listener = this.progressListener;
                    if (fromUri2 == null) {
                        throw new IllegalArgumentException("spec cannot be null");
                    }
                    HttpURLConnection connection = HttpHelper.openConnection(fromUri2, requiredMimeType, null, 30000, 60000);
                    if (connection != null) {
                        if (unacceptableMimeTypes != null && HttpHelper.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                        HttpHelper.downloadToFile(connection, result, listener);
                    }
                } catch (IOException e2) {
                    e2.printStackTrace();
                    String errorMessage = e2.getMessage();
                    broadcastError(fromUri2, errorMessage, originalIntent);
                    result = null;
                } finally {
                    if (wifiLock != null && wifiLock.isHeld()) {
                        wifiLock.release();
                    }
                }
            }
        }
        return result;
    }

    private void broadcastCancelled(String fromUri2, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri2);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String fromUri2, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri2);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri2, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null && originalIntent.getExtras() != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri2);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.ERROR_MESSAGE", errorMessage);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastProgress(String fromUri2, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.PROGRESS");
        intent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri2);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.TOTAL_BYTES", totalBytes);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri2, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory("android.intent.category.DEFAULT");
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev137436.app214079.extra.FROM_URI", fromUri2);
        intent.putExtra("com.mivorio.dev137436.app214079.extra.TO_PATH", toPath);
        this.broadcastManager.sendBroadcast(intent);
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    public void onDestroy() {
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
        this.fromUri = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.FROM_URI");
        this.timestamp = intent.getLongExtra("com.mivorio.dev137436.app214079.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.TO_PATH");
        String requiredMimeType = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev137436.app214079.extra.UNACCEPTABLE_MIME_TYPES");
        boolean overwriteExisting = intent.getBooleanExtra("com.mivorio.dev137436.app214079.extra.OVERWRITE", true);
        if (this.fromUri == null || toPath == null) {
            broadcastError(this.fromUri, getString(R.string.error_invalid_parameters), intent);
            return;
        }
        File file = downloadFile(this.fromUri, toPath, requiredMimeType, unacceptableMimeTypes, overwriteExisting, intent);
        if (this.cancelled) {
            broadcastCancelled(this.fromUri, intent);
        } else if (file != null) {
            broadcastDownloaded(this.fromUri, file.getAbsolutePath(), intent);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && action.equals("com.mivorio.dev137436.app214079.FileDownloader.action.CANCEL")) {
                String fromUri2 = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.FROM_URI");
                long timestamp2 = intent.getLongExtra("com.mivorio.dev137436.app214079.extra.TIMESTAMP", 0);
                boolean timestampMatches = timestamp2 == 0 || this.timestamp == 0 || timestamp2 >= this.timestamp;
                if (fromUri2 == null || (fromUri2.length() > 0 && fromUri2.equals(this.fromUri) && timestampMatches)) {
                    this.cancelled = true;
                    if (this.progressListener != null) {
                        this.progressListener.cancelled = true;
                    }
                    broadcastCancelled(this.fromUri, intent);
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
