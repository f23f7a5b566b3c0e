/*
 * Saves an in-memory audio cache map, looked up by filename through AudioCacheService, on the
 * IntentService worker thread and reports the result as a local broadcast: SAVED, CANCELLED or
 * ERROR. Each broadcast carries the extras of the request that caused it. Before each request is
 * queued, onStartCommand puts the service in the foreground on Android O and later, and a cancel
 * action instead trips the running save's CancellationFlag and stops the service. The flag lives
 * in a volatile field so the main thread can reach the save running on the worker thread.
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

import java.io.IOException;

/**
 * @see IntentService
 */
public class AudioCacheSaver extends IntentService {

    private android.support.v4.content.LocalBroadcastManager broadcaster;
    /**
     * Set on the worker thread in onHandleIntent and read on the main thread by onStartCommand and
     * onDestroy, so it is volatile.
     */
    private volatile Cancellable cancellable;
    /**
     * The updater service uses the same channel id and notification id, so both post under one
     * channel and one notification slot.
     */
    private static String channelId = "audio_cache";
    /**
     * True while the "saving" notification from startForeground is up; cleared after each handled
     * request and in onDestroy.
     */
    private boolean foreground;
    private static int notificationId = R.id.audio_cache_save_notification;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // NotificationChannel exists only from Android O, and earlier versions post notifications
        // without a channel.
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

        final String EXTRA_FILENAME = "com.mivorio.dev137436.app214079.extra.FILENAME";
        String filename = intent.getStringExtra(EXTRA_FILENAME);

        Intent localIntent;
        AudioCacheMap cache;

        // A missing cache, or a null or empty filename, skips saving and falls through to the
        // ERROR broadcast at the end.
        if ((cache = AudioCacheService.getCache(filename)) != null &&
            filename != null && filename.length() > 0) {

            // The flag goes into the field so a cancel request or onDestroy can trip it while save
            // runs.
            Cancellable flag = cancellable = new CancellationFlag();

            try {

                cache.save(this, filename, flag);

                // The outcome is read from the flag after save returns: tripped means CANCELLED,
                // otherwise SAVED.
                if (flag.isCancelled()) {

                    final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.CANCELLED";
                    localIntent = new Intent();
                    localIntent.setAction(BROADCAST_CANCELLED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        localIntent.putExtras(intent.getExtras());
                    }

                    broadcaster.sendBroadcast(localIntent);
                }
                else {

                    final String BROADCAST_SAVED = "com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.SAVED";
                    localIntent = new Intent();
                    localIntent.setAction(BROADCAST_SAVED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    if (intent != null) {
                        localIntent.putExtras(intent.getExtras());
                    }

                    broadcaster.sendBroadcast(localIntent);
                }

                if (foreground) {
                    stopForeground(true);
                    foreground = false;
                }

                // Returning here skips the ERROR broadcast below.
                return;

            }
            catch (IOException ex) {
                // The exception is only logged; control continues to the ERROR broadcast.
                ex.printStackTrace();
            }
        }

        final String BROADCAST_ERROR = "com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.ERROR";
        localIntent = new Intent();
        localIntent.setAction(BROADCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        if (intent != null && intent.getExtras() != null) {
            localIntent.putExtras(intent.getExtras());
        }

        broadcaster.sendBroadcast(localIntent);

        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    /**
     * Runs on the main thread for every start, before IntentService queues the intent for
     * onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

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

            final String ACTION_CANCEL = "com.mivorio.dev137436.app214079.AudioCacheSaver.action.CANCEL";
            // A cancel trips the flag of the save in progress, if any, and returns without calling
            // super, so the cancel intent itself is never queued.
            if (action != null && action.equals(ACTION_CANCEL)) {

                if (cancellable != null) {
                    cancellable.cancel();
                }

                stopForeground(true);
                foreground = false;
                // stopSelf() without a start id stops the service even when other requests were
                // queued.
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        // super queues the intent, and onHandleIntent later handles it on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

}
