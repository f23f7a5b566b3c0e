/*
 * Marks one key of a stored audio cache map as downloaded at a given path. The map is loaded from
 * the named file, or starts empty when that file does not exist. The key then gets its path,
 * downloaded flag and DOWNLOADED status, and the map is saved back. Results go out as local
 * broadcasts (SAVED, CANCELLED or ERROR) carrying the request's extras. On Android O and later
 * onStartCommand puts the service in the foreground, and a cancel action trips whichever
 * CancellationFlag the worker thread is using, through a volatile field.
 */
package com.mivorio.dev137436.app214079;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * @see IntentService
 */
public class AudioCacheUpdater extends IntentService {

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Holds the flag of the load or save in progress, or null between steps; volatile because the
     * main thread reads it to cancel.
     */
    private volatile Cancellable cancellable;
    private static String channelId = "audio_cache";
    private boolean foreground;
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * Extras are copied only when the request has any.
     */
    private void broadcastCancelled(Intent intent) {

        final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.CANCELLED";
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_CANCELLED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            localIntent.putExtras(intent.getExtras());
        }

        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastError(Intent intent) {

        final String BROADCAST_ERROR = "com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.ERROR";
        Intent localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            localIntent.putExtras(intent.getExtras());
        }

        broadcaster.sendBroadcast(localIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(NotificationCompat.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);

            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    public void onDestroy() {

        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    /**
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Each "break handled" ends the request at once and jumps to the foreground cleanup below,
        // skipping the later steps and the trailing ERROR broadcast.
        handled:
        if (intent != null) {

            final String ACTION_SET_DOWNLOADED = "com.mivorio.dev137436.app214079.AudioCacheUpdater.action.SET_DOWNLOADED";
            final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app214079.extra.AUDIO_CACHE_FILENAME";
            final String EXTRA_KEY = "com.mivorio.dev137436.app214079.extra.KEY";
            final String EXTRA_PATH = "com.mivorio.dev137436.app214079.extra.PATH";
            final String ACTION_CANCEL = "com.mivorio.dev137436.app214079.AudioCacheUpdater.action.CANCEL";
            final String action = intent.getAction();

            if (ACTION_SET_DOWNLOADED.equals(action)) {

                // All three extras are required; a null or empty value sends ERROR and nothing is
                // loaded or written.
                String audioCacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
                if (audioCacheFilename == null || audioCacheFilename.length() == 0) {
                    broadcastError(intent);
                    break handled;
                }

                String key = intent.getStringExtra(EXTRA_KEY);
                if (key == null || key.length() == 0) {
                    broadcastError(intent);
                    break handled;
                }

                String path = intent.getStringExtra(EXTRA_PATH);
                if (path == null || path.length() == 0) {
                    broadcastError(intent);
                    break handled;
                }

                // A new map for each request; state from earlier requests comes only from the load
                // below.
                AudioCacheMap cache = new AudioCacheMap();

                // Load the existing cache map first:
                Cancellable flag = cancellable = new CancellationFlag();
                try {

                    cache.load(this, audioCacheFilename, flag);

                    if (flag.isCancelled()) {
                        broadcastCancelled(intent);
                        cancellable = null;
                        break handled;
                    }

                    // Cleared once loading ends, so a cancel that arrives before the save starts
                    // finds no flag to trip.
                    cancellable = null;
                }
                catch (FileNotFoundException ignored) {
                }
                catch (IOException ex) {
                    // Any I/O failure other than a missing file ends the request with ERROR.
                    ex.printStackTrace();
                    broadcastError(intent);
                    cancellable = null;
                    break handled;
                }

                // Reached after a good load, or when the file does not exist, in which case the
                // key is set on an empty map.
                cache.setPath(key, path);

                cache.setDownloaded(key, true);
                cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

                // Make sure we save the result:
                if (audioCacheFilename != null && audioCacheFilename.length() > 0) {

                    // The save gets its own flag, separate from the load's, so cancelling now
                    // affects only the save.
                    flag = cancellable = new CancellationFlag();
                    try {

                        cache.save(this, audioCacheFilename, flag);

                        if (flag.isCancelled()) {
                            broadcastCancelled(intent);
                            break handled;
                        }
                        else {

                            // Cleared before SAVED is sent, since the save has finished.
                            cancellable = null;

                            final String BROADCAST_SAVED = "com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.SAVED";
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_SAVED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            if (intent != null) {
                                localIntent.putExtras(intent.getExtras());
                            }

                            broadcaster.sendBroadcast(localIntent);
                            break handled;
                        }
                    }
                    catch (IOException ex) {
                        // The exception is logged, and control continues to the ERROR broadcast
                        // below.
                        ex.printStackTrace();
                    }
                }

                broadcastError(intent);

            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }

        }

        // Runs after every intent, the queued cancel action included, and removes the notification
        // set up in onStartCommand.
        if (foreground) {

            stopForeground(true);
            foreground = false;
        }

    }

    /**
     * Runs on the main thread before IntentService queues the intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // On O and later every non-null intent, cancel included, first brings the service to
            // the foreground with the "saving" notification.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(NotificationCompat.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false);
                Notification notification = builder.build();

                foreground = true;
                startForeground(notificationId, notification);
            }

            String action = intent.getAction();
            final String ACTION_CANCEL = "com.mivorio.dev137436.app214079.AudioCacheUpdater.action.CANCEL";
            // Unlike the saver, this does not return early: the cancel intent still goes to super
            // and reaches onHandleIntent, which does nothing for it.
            if (action != null && action.equals(ACTION_CANCEL)) {

                if (cancellable != null) {
                    cancellable.cancel();
                }

                stopForeground(true);
                foreground = false;
                // stopSelf() without a start id stops the service even when other requests were
                // queued.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

}
