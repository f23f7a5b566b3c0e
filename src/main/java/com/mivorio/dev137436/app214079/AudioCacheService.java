/*
 * Runs an Android service that keeps a cache map of downloaded audio items for the current cache
 * file and hands the slow work to separate worker services: FileDownloader, AudioCacheSaver,
 * AudioCacheLoader and AudioCacheUpdater. Callers send start intents (save, load, download,
 * delete) or call the CacheController methods on the bound service. Workers report back through
 * local broadcasts, which four inner receivers turn into changes on currentCacheMap and into this
 * service's own AudioCache broadcasts. A static name-to-map table lets startSaver register a map
 * before starting the saver, and lets the loaded handler read maps back by name. A pending-key set
 * and the activeDownloads counter decide when the foreground download notification is dropped and
 * unsaved changes are written, judged by comparing a change time with a save time.
 */
package com.mivorio.dev137436.app214079;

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
import android.net.ConnectivityManager;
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

public class AudioCacheService extends Service implements CacheController {

    /**
     * Static, so every instance of the service sees the same table. It is created lazily by
     * putCache and stays null until the first registration. ConcurrentHashMap rejects null values,
     * which is why putCache removes the entry instead of storing a null cache.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Set to the current time by every status change of the current map and by each completed
     * load. hasUnsavedChanges compares it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the file in savingFile. Both timestamps
     * start at 0, so nothing counts as unsaved until lastChangeTime is first set.
     */
    private long lastSaveTime;
    /**
     * Name of the cache file the saver is writing, or "" when no save is running. startSaver
     * refuses a second save of the same name, and the saver receiver ignores reports for any other
     * name.
     */
    private String savingFile;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * Keys whose download this service started or saw reported as DOWNLOADING. It is reset to null
     * once the last key is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused, so download progress updates and each new startDownload change the
     * same notification instead of building a new one.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Number of downloads holding the service in the foreground. Each startDownload call adds one
     * before any check. Each early exit, and each finished, cancelled or failed pending download,
     * takes one away. The value is clamped at zero, and at zero the notification is removed.
     */
    private int activeDownloads;

    /**
     * Saves the current map under the given name, which need not be currentFile. startSaver drops
     * the request when the name is null or empty, when there is no map, or when that name is
     * already being saved.
     */
    void saveCache(String fileName) {
        startSaver(fileName, currentCacheMap);
    }

    /**
     * Recording loadingFile before the loader starts makes repeat requests for the same file
     * no-ops until the loader reports back. Clearing a matching queuedLoadFile stops the saver
     * receiver from starting the same load again after a save finishes.
     */
    void loadCache(String fileName) {
        if (fileName != null&&fileName.length()>0&&!fileName.equals(loadingFile)) {
            Intent intent=new Intent(this, AudioCacheLoader.class);
            intent.putExtra(extra.FILENAME, fileName);
            loadingFile=fileName;
            startService(intent);
            if (fileName.equals(queuedLoadFile)) {
                queuedLoadFile="";
            }
        }
    }

    /**
     * Registers a map under a cache file name, or removes the name when cache is null. A null or
     * empty name changes nothing and does not create the table.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if (filename != null&&filename.length()>0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                }
                else{
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any putCache call, or when no map is
     * registered under that name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null&&filename.length()>0&&caches != null)
            return caches.get(filename);
        return null;
    }

    /**
     * Each bind returns a new ServiceBinder around this service. Bound clients reach the
     * CacheController methods through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Assigned in onCreate. All worker receivers are registered on it and all of this service's
     * broadcasts go out through it, so they stay inside the app process.
     */
    LocalBroadcastManager localBroadcastManager;

    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Name of the cache file the loader is reading, or "" when idle. The loader receiver acts on
     * CANCELLED, FILE_NOT_FOUND and plain ERROR only when the reported name matches it.
     */
    private String loadingFile;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private ConnectivityChecker connectivityChecker;
    /**
     * A cache file to load once the running save ends. The saver receiver starts it after SAVED,
     * CANCELLED or ERROR and then clears it.
     */
    private String queuedLoadFile = "";

    /**
     * Sets up the notification channel, attaches the status listener to the current map and
     * registers the receivers. Each receiver is created only when its field is null, and onDestroy
     * nulls them again, so registration happens once per service lifetime.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Create NotificationChannel on O+ devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id "audio_cache" must match the one getNotificationBuilder passes.
            // Otherwise download notifications would not post on API 26 and later.
            String name = getString(R.string.audio_manager_notification_channel);
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    name,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            // Register the channel with the system.
            notificationManager.createNotificationChannel(mChannel);
        }
        // The field initialiser normally supplies a map already. This replaces a null map or the
        // shared EMPTY sentinel with a fresh one that carries this service's delete listener.
        if (currentCacheMap == null||currentCacheMap==AudioCacheMap.EMPTY) {
            currentCacheMap=new AudioCacheMap(deleteListener);
        }
        // Without the status listener, changes to the current map would neither update
        // lastChangeTime nor be broadcast, and saveIfChanged would find nothing to save.
        currentCacheMap.statusListener=statusListener;
        if (downloaderReceiver == null) {
            // Listens for the five FileDownloader outcomes on the local broadcast manager, where
            // FileDownloader's broadcasts are expected.
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214079.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app214079.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver!=null)localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Starts out with no save in progress, so the first startSaver for any name can
                // proceed.
                savingFile="";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // Starts out with no load in progress, so the first loadCache for any name can
                // proceed.
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver!=null)localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
        if (connectivityChecker == null) {
            connectivityChecker = new ConnectivityChecker();
            // Unlike the worker receivers, this one is registered with the system context, because
            // CONNECTIVITY_ACTION is a system broadcast. ConnectivityChecker.isAvailable is
            // consulted before each download starts.
            registerReceiver(connectivityChecker, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
    }

    /**
     * Returning true asks Android to call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Unregisters every receiver and resets the saving and loading markers. It then saves while
     * currentCacheMap is still set, because saveIfChanged passes that map to startSaver. Finally
     * it detaches both listeners, so a map still held in the static table no longer calls back
     * into this destroyed instance.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile="";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile="";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        if (connectivityChecker != null) {
            unregisterReceiver(connectivityChecker);
            connectivityChecker = null;
        }
        saveIfChanged();
        if (currentCacheMap!=null) {
            currentCacheMap.statusListener=null;
            currentCacheMap.deleteListener=null;
        }
        currentCacheMap=null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the intent action. Unknown actions fall through with no effect.
     * START_NOT_STICKY means the system does not restart the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action=intent.getAction();
        if (action.equals(broadcast.ACTION_START)) {
            // This doesn't currently do anything.
        }
        else if (action.equals(broadcast.ACTION_SAVE_CACHE)) {
            String file =
                    intent.getStringExtra(extra.FILENAME);
            // A missing or empty FILENAME falls back to currentFile. If both are empty, saveCache
            // receives an empty or null name and startSaver ignores it.
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            // ONLY_IF_CHANGED defaults to false, so a plain SAVE_CACHE request saves even when
            // lastChangeTime is not newer than lastSaveTime.
            boolean only_if_changed = intent.getBooleanExtra(extra.ONLY_IF_CHANGED, false);
            if (!only_if_changed || hasUnsavedChanges()) {
                saveCache(file);
            }
        }
        else if (action.equals(broadcast.ACTION_LOAD_CACHE)) {
            String file =
                    intent.getStringExtra(extra.FILENAME);
            if ((file == null || file.length() == 0) && currentFile != null && currentFile.length() > 0) {
                file = currentFile;
            }
            loadCache(file);
        }
        else if (action.equals(broadcast.ACTION_SET_ITEM)) {
        }
        else if (action.equals(broadcast.ACTION_DOWNLOAD)) {
            // FROM_URI is the item key, the same URL used throughout the cache map. The boolean
            // result of startDownload is discarded here, so start-command callers learn the
            // outcome only from the later broadcasts.
            String url =
                    intent.getStringExtra(extra.FROM_URI);
            boolean overwrite = intent.getBooleanExtra(extra.OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(extra.AUTOPLAY, false);
            PendingIntent play = intent.getParcelableExtra(extra.AUTOPLAY_INTENT);
            startDownload(url, overwrite, autoplay, play);
        }
        else if (action.equals(broadcast.ACTION_DELETE)) {
            String url =
                    intent.getStringExtra(extra.FROM_URI);
            // Returns false without any broadcast when the key is not cached in the current map.
            deleteCachedFile(url);
        }
        return START_NOT_STICKY;
    }

    /**
     * Announces a finished download with the item URL and its local path. The updater and
     * downloader receivers both use it, for pending and non-pending keys alike.
     */
    void broadcastDownloaded(String url, String file) {
        Intent intent = new Intent();
        intent.setAction(broadcast.BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.FROM_URI, url);
        intent.putExtra(extra.TO_PATH, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Called after a cached copy has been removed, both from deleteCachedFile's callback and from
     * the map delete listener.
     */
    void broadcastDeleted(String url, String file) {
        Intent intent = new Intent();
        intent.setAction(broadcast.BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.FROM_URI, url);
        intent.putExtra(extra.TO_PATH, file);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast.BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shared by the saver and loader receivers. Only the cache file name tells a listener which
     * operation was cancelled.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction(broadcast.BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends ERROR with an empty FILE extra and no message. broadcastFileError below sends the same
     * action but names the file and adds a message.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(broadcast.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.FILE, "");
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastFileError(String file, String message) {
        Intent intent = new Intent();
        intent.setAction(broadcast.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.ERROR_MESSAGE, message);
        intent.putExtra(extra.FILE, file);
        localBroadcastManager.sendBroadcast(intent);
    }


    /** Constants, used when communicating with other classes. */
    public static class broadcast{
        public static final String ACTION_START = "com.mivorio.dev137436.app214079.AudioCache.action.START";
        public static final String ACTION_SAVE_CACHE = "com.mivorio.dev137436.app214079.AudioCache.action.SAVE_CACHE";
        public static final String ACTION_LOAD_CACHE = "com.mivorio.dev137436.app214079.AudioCache.action.LOAD_CACHE";
        public static final String ACTION_SET_ITEM = "com.mivorio.dev137436.app214079.AudioCache.action.SET_ITEM";
        public static final String ACTION_DOWNLOAD = "com.mivorio.dev137436.app214079.AudioCache.action.DOWNLOAD";
        public static final String ACTION_DELETE = "com.mivorio.dev137436.app214079.AudioCache.action.DELETE";

        public static final String BROADCAST_STATUS_CHANGE = "com.mivorio.dev137436.app214079.AudioCache.broadcast.STATUS_CHANGE";
        public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev137436.app214079.AudioCache.broadcast.DOWNLOADED";
        public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev137436.app214079.AudioCache.broadcast.DOWNLOADING";
        public static final String BROADCAST_DELETED = "com.mivorio.dev137436.app214079.AudioCache.broadcast.DELETED";
        static final String BROADCAST_ALREADY_IN_CACHE = "com.mivorio.dev137436.app214079.AudioCache.broadcast.ALREADY_IN_CACHE";
        public static final String BROADCAST_SAVED = "com.mivorio.dev137436.app214079.AudioCache.broadcast.SAVED";
        public static final String BROADCAST_LOADED = "com.mivorio.dev137436.app214079.AudioCache.broadcast.LOADED";
        public static final String BROADCAST_CANCELLED = "com.mivorio.dev137436.app214079.AudioCache.broadcast.CANCELLED";
        public static final String BROADCAST_ERROR = "com.mivorio.dev137436.app214079.AudioCache.broadcast.ERROR";
    }

    /**
     * Intent extra keys shared with the worker services and listeners. AUDIO_CACHE_FILENAME tags a
     * download with the cache file that requested it, so its result can be routed to the right map
     * later.
     */
    public static class extra{
        public static final String FILENAME = "com.mivorio.dev137436.app214079.extra.FILENAME";
        public static final String STATUS = "com.mivorio.dev137436.app214079.extra.STATUS";
        public static final String OVERWRITE = "com.mivorio.dev137436.app214079.extra.OVERWRITE";
        static final String AUDIO_CACHE_FILENAME = "com.mivorio.dev137436.app214079.extra.AUDIO_CACHE_FILENAME";
        public static final String FROM_URI = "com.mivorio.dev137436.app214079.extra.FROM_URI";
        public static final String TO_PATH = "com.mivorio.dev137436.app214079.extra.TO_PATH";
        public static final String ACCEPT_HEADER = "com.mivorio.dev137436.app214079.extra.ACCEPT_HEADER";
        public static final String TIMESTAMP = "com.mivorio.dev137436.app214079.extra.TIMESTAMP";
        public static final String AUTOPLAY = "com.mivorio.dev137436.app214079.extra.AUTOPLAY";
        public static final String AUTOPLAY_INTENT = "com.mivorio.dev137436.app214079.extra.AUTOPLAY_INTENT";
        public static final String ERROR_MESSAGE = "com.mivorio.dev137436.app214079.extra.ERROR_MESSAGE";
        public static final String PROGRESS_BYTES = "com.mivorio.dev137436.app214079.extra.PROGRESS_BYTES";
        public static final String TOTAL_BYTES = "com.mivorio.dev137436.app214079.extra.TOTAL_BYTES";
        public static final String ONLY_IF_CHANGED = "com.mivorio.dev137436.app214079.extra.ONLY_IF_CHANGED";
        public static final String FILE = "com.mivorio.dev137436.app214079.extra.FILE";
        public static final String MERGE_AND_DELETE = "com.mivorio.dev137436.app214079.extra.MERGE_AND_DELETE";
    }

    /** Handles events from AudioCacheSaver. */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra(extra.FILENAME);
                if (file != null && file.equals(savingFile)) {
                    // Stamping the save time makes hasUnsavedChanges false until a later status
                    // change moves lastChangeTime past it. For example, a change at 1000 and SAVED
                    // at 1200 gives 1000 > 1200, which is false, so nothing is unsaved.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(broadcast.BROADCAST_SAVED);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(extra.FILENAME, file);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(extra.FILENAME);
                if (file != null && file.equals(savingFile)) {
                    broadcastCancelled(file);
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra(extra.FILENAME);
                if (file != null && file.equals(savingFile)) {
                    // Reported without the file name, through the generic error broadcast.
                    broadcastError();
                    savingFile = "";
                    if (queuedLoadFile != null && queuedLoadFile.length() > 0) {
                        loadCache(queuedLoadFile);
                        queuedLoadFile = "";
                    }
                }
            }
        }
    }

    /** Handles events from AudioCacheUpdater. */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String path = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(extra.AUTOPLAY, false);
                    // The autoplay PendingIntent is fired before any bookkeeping. If it has been
                    // cancelled, playback is skipped without affecting the rest of the handling.
                    if (autoplay) {
                        PendingIntent play = intent.getParcelableExtra(extra.AUTOPLAY_INTENT);
                        if (play != null) {
                            // Play the file.
                            try {
                                play.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // Ignore the error.
                            }
                        }
                    }
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        // Once the last pending download finishes, the current map is saved if it
                        // changed and the ongoing notification is removed.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev137436.app214079.extra.KEY");
                if (key != null && key.length() > 0) {
                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /** Handles events from AudioCacheLoader. */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra(extra.FILENAME);
                if (file != null && file.length() > 0) {
                    final boolean mergeAndDelete = intent.getBooleanExtra(extra.MERGE_AND_DELETE, false);
                    AudioCacheMap cache;
                    if (mergeAndDelete) {
                        // Merge-and-delete: the map registered under the loaded name absorbs the
                        // current items and becomes the current map, re-registered under
                        // currentFile. If nothing is registered under that name, the branch does
                        // nothing.
                        if (file != null && file.length() > 0 && !file.equals(currentFile)) {
                            cache = getCache(file);
                            if (cache != null) {
                                if (cache != null) {
                                    cache.deleteListener=deleteListener;
                                    cache.statusListener=statusListener;
                                    if (cache != currentCacheMap&&currentCacheMap != null) {
                                        // Combine the current items with the loaded ones.
                                        cache.mergeFrom(currentCacheMap);
                                    }
                                    currentCacheMap = cache;
                                    // Registering the merged map under currentFile keeps
                                    // getCache(currentFile) in step with the map now in use, so a
                                    // later save writes the merged items.
                                    putCache(currentFile, currentCacheMap);
                                }
                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory. The file is deleted in the background,
                                // and only a failure is reported, through broadcastFileError.
                                File f = getFileStreamPath(file);
                                String path = f.getAbsolutePath();
                                if (f.exists()) {
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onComplete(boolean success) {
                                            if (!success) {
                                                // There was an error while deleting the file.
                                                broadcastFileError(path, getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    };
                                    FileDeleteTask task = new FileDeleteTask(callback);
                                    task.execute(path);
                                }
                                // Records a "notfound_" + file flag in the "AudioCacheService"
                                // preferences. The merged-away name is then dropped from the
                                // static table.
                                markNotFound(AudioCacheService.this, file);
                                if (file != null && file.length() > 0) {
                                    if (caches!=null) {
                                        caches.remove(file);
                                    }
                                }
                                // Bumping the change time makes hasUnsavedChanges true, so the
                                // next saveIfChanged writes the merged map under currentFile.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(file);
                            }
                        }
                    }
                    else {
                        if (file.equals(currentFile)) {
                            setCurrentFile(file, true);
                            if (file.equals(queuedLoadFile)) {
                                queuedLoadFile="";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(file);
                            loadingFile = "";
                        }
                    }
                    // Also clears the marker for loads this branch otherwise ignores, such as a
                    // non-merge load of a file that is no longer current.
                    if (file.equals(loadingFile)) {
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra(extra.FILENAME);
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loadingFile = "";
                }
            }
            else if ("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String file = intent.getStringExtra(extra.FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(extra.MERGE_AND_DELETE, false);
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, file);
                }
                else {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Errors during merge-and-delete loads are dropped silently. Only a plain load
                // matching loadingFile is reported.
                final String file = intent.getStringExtra(extra.FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(extra.MERGE_AND_DELETE, false);
                if (!mergeAndDelete) {
                    if (file != null && file.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    /** Handles events from FileDownloader. */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String file =
                    intent.getStringExtra(extra.AUDIO_CACHE_FILENAME);
            // AUDIO_CACHE_FILENAME is whatever currentFile was when startDownload ran. If the
            // current file has changed since then, this is false for that download.
            boolean isCurrentFile = (file != null && file.equals(currentFile));
            if ("com.mivorio.dev137436.app214079.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra(extra.FROM_URI);
                if (url != null && url.length() > 0) {
                    // If this is the current file or if the current cache already contains this item assume it belongs to this file.
                    if (isCurrentFile || currentCacheMap.contains(url)) {
                        // The file is currently being downloaded.
                        String path = intent.getStringExtra(extra.TO_PATH);
                        AudioCacheService.this.currentCacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADING);
                        // Adding the URL here also marks downloads this service did not start as
                        // pending. That lets startDownload for the same key return early.
                        addPendingDownload(url);
                        AudioCacheService.this.broadcastDownloading(url, path);
                    }
                }
            }
            if ("com.mivorio.dev137436.app214079.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String url = intent.getStringExtra(extra.FROM_URI);
                if (url != null && url.length() > 0) {
                    // If this is the current file or if the current cache already contains this item assume it belongs to this file.
                    if (isCurrentFile || AudioCacheService.this.currentCacheMap.contains(url)) {
                        final String path = intent.getStringExtra(extra.TO_PATH);
                        // Sets the cached flag before the status. Both calls go through the map,
                        // and each status change triggers statusListener, which bumps
                        // lastChangeTime.
                        AudioCacheService.this.currentCacheMap.setCached(url, true);
                        AudioCacheService.this.currentCacheMap.setStatus(url, CacheItem.CacheStatus.DOWNLOADED);
                        // Start playing if necessary.
                        boolean autoplay = intent.getBooleanExtra(extra.AUTOPLAY, false);
                        if (autoplay) {
                            PendingIntent play = intent.getParcelableExtra(extra.AUTOPLAY_INTENT);
                            if (play != null) {
                                // Play the file.
                                try {
                                    play.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // Ignore the error.
                                }
                            }
                        }
                        // Read before the key is removed from pendingDownloads, because reading it
                        // afterwards would always find the key gone. A download tagged with
                        // currentFile counts as pending even when its key was never added.
                        boolean wasPending = isCurrentFile || AudioCacheService.this.isPending(url);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads=null;
                            }
                        }
                        AudioCacheService.this.broadcastDownloaded(url, path);
                        if (wasPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                    // Runs for any download tagged with another cache file, even when the current
                    // map also holds the URL. In that case both maps record the result. All
                    // downloader extras are copied into the updater intent, and KEY, PATH and
                    // AUDIO_CACHE_FILENAME are set explicitly.
                    if (!isCurrentFile) {
                        // Save the item to its own cache file.
                        final String path = intent.getStringExtra(extra.TO_PATH);
                        if (file != null && file.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            // Update the cache in a background service.
                            Intent updateService = new Intent(
                                            UPDATE_SERVICE_ACTION,
                                            null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateService.putExtras(intent.getExtras());
                            }
                            updateService.putExtra(extra.AUDIO_CACHE_FILENAME, file);
                            updateService.putExtra("com.mivorio.dev137436.app214079.extra.KEY", url);
                            updateService.putExtra("com.mivorio.dev137436.app214079.extra.PATH", path);
                            // The updater is started with startForegroundService, which on API 26
                            // and later requires it to call startForeground soon after it starts.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateService);
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra(extra.FROM_URI);
                if (url != null && url.length() > 0) {
                    // If this is the current file or if the current cache already contains this item assume it belongs to this file.
                    if (isCurrentFile || AudioCacheService.this.currentCacheMap.contains(url)) {
                        // The file is currently being downloaded.
                        final long bytesComplete = intent.getLongExtra(extra.PROGRESS_BYTES, 0);
                        final long bytesTotal = intent.getLongExtra(extra.TOTAL_BYTES, 0);
                        NotificationCompat.Builder builder = getNotificationBuilder();
                        String path = intent.getStringExtra(extra.TO_PATH);
                        String name = "";
                        if (path != null) {
                            // Takes the file name after the last '/' or, failing that, the last
                            // '\\'. For example, "/data/cache/a1.mp3" becomes "a1.mp3", and a path
                            // with no separator is shown whole.
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) pos = path.lastIndexOf('\\');
                            if (pos >= 0) {
                                name = path.substring(pos + 1);
                            }
                            else {
                                name = path;
                            }
                        }
                        builder.setContentText(name);
                        builder.setProgress((int) bytesTotal, (int) bytesComplete, false);
                        Notification notification = builder.build();
                        // Uses the same id as startForeground in startDownload, so progress
                        // replaces the ongoing foreground notification instead of adding a second
                        // one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra(extra.FROM_URI);
                if (url != null && url.length() > 0) {
                    // If this is the current file or if the current cache already contains this item assume it belongs to this file.
                    if (isCurrentFile || AudioCacheService.this.currentCacheMap.contains(url)) {
                        // The CANCELLED status change is broadcast through statusListener. The
                        // counter and pending set change only when the download was pending.
                        AudioCacheService.this.currentCacheMap.setStatus(url, CacheItem.CacheStatus.CANCELLED);
                        boolean wasPending = isCurrentFile || AudioCacheService.this.isPending(url);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads=null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
            else if ("com.mivorio.dev137436.app214079.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra(extra.FROM_URI);
                if (url != null && url.length() > 0) {
                    // If this is the current file or if the current cache already contains this item assume it belongs to this file.
                    if (isCurrentFile || AudioCacheService.this.currentCacheMap.contains(url)) {
                        AudioCacheService.this.currentCacheMap.setStatus(url, CacheItem.CacheStatus.ERROR);
                        // A non-empty downloader message is forwarded in an ERROR broadcast that
                        // carries ERROR_MESSAGE but no FILE extra. Otherwise the generic
                        // broadcastError is sent.
                        final String error = intent.getStringExtra(extra.ERROR_MESSAGE);
                        if (error != null && error.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(broadcast.BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(extra.ERROR_MESSAGE, error);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }
                        boolean wasPending = isCurrentFile || AudioCacheService.this.isPending(url);
                        if (wasPending) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(url);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads=null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Given to every map this service creates or adopts. The map calls it after deleting an item's
     * file, and the result becomes either a DELETED broadcast or an error broadcast with a
     * readable message.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String file, String path, boolean success) {
            if (success) {
                broadcastDeleted(file, path);
            }
            else {
                // There was an error while deleting the file.
                broadcastFileError(file, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached to the current map. Each status change stamps lastChangeTime, which is what makes
     * hasUnsavedChanges true. The change is then broadcast and passed on to listener when one is
     * set.
     */
    private CacheController.StatusListener statusListener = new CacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.CacheStatus status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, status);
            // Handle the status change for any listeners.
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };

    /**
     * Sends the status as its enum name and the item key in the FILE extra. A receiver can restore
     * the status with CacheStatus.valueOf.
     */
    void broadcastStatusChange(String url, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction(broadcast.BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.STATUS, status.name());
        intent.putExtra(extra.FILE, url);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String url, String path) {
        Intent intent = new Intent();
        intent.setAction(broadcast.BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(extra.FROM_URI, url);
        intent.putExtra(extra.TO_PATH, path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Registers the map in the static table under the file name before starting AudioCacheSaver,
     * because the saver intent carries only that name. savingFile then blocks a second save of the
     * same name until the saver reports.
     */
    private void startSaver(String file, AudioCacheMap cache) {
        if (file != null && file.length() > 0 && cache != null && !file.equals(savingFile)) {
            Intent intent=new Intent(this, AudioCacheSaver.class);
            putCache(file, cache);
            intent.putExtra(extra.FILENAME, file);
            savingFile=file;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Optional extra listener that statusListener forwards status changes to when it is non-null.
     */
    private CacheController.StatusListener listener;

    /**
     * Static, and so takes a Context for the preferences lookup. It writes the flag asynchronously
     * with apply(). A null or empty name writes nothing.
     */
    private static void markNotFound(Context context, String file) {
        if (file != null && file.length() > 0) {
            SharedPreferences prefs=context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor=prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + file, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Action of the intent that starts AudioCacheUpdater for downloads tagged with a cache file
     * other than the current one.
     */
    private static final String UPDATE_SERVICE_ACTION = "com.mivorio.dev137436.app214079.AudioCacheUpdater.action.SET_DOWNLOADED";

    /**
     * True only when a current map exists and contains the URL. The download receiver uses the
     * same contains test to decide whether a result belongs to the current map.
     */
    public boolean isTracked(String url) {
        if (currentCacheMap != null) {
            return currentCacheMap.contains(url);
        }
        return false;
    }

    /** Returns the item with the given URL or an empty item. */
    public CacheItem getItem(String url) {
        // Falls back to CacheItem.empty() when there is no current map, such as after onDestroy
        // has cleared it.
        if (currentCacheMap != null)
            return currentCacheMap.getItem(url);
        return CacheItem.empty();
    }

    /**
     * Saves currentCacheMap under currentFile. While currentFile is still its initial "",
     * startSaver ignores the request and nothing is written.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, currentCacheMap);
        }
    }

    /**
     * Empty until setCurrentFile is called. Downloads started before then are tagged with "".
     */
    String currentFile="";
    /**
     * Field initialisers run in text order, so deleteListener, declared above, is already assigned
     * when this map is built. The status listener is attached later, in onCreate.
     */
    AudioCacheMap currentCacheMap = new AudioCacheMap(deleteListener);

    /**
     * On a table hit, the registered map gets this service's listeners and, when tryToMergeItems
     * is set, absorbs the previous current items before replacing it. On a miss, a fresh empty map
     * is registered under the name and a load is requested. The previous items are not merged in
     * that case.
     */
    void setCurrentFile(String filename, boolean tryToMergeItems) {
        AudioCacheMap prevCache;
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCacheMap = new AudioCacheMap(deleteListener);
            currentCacheMap.statusListener=statusListener;
            putCache(filename, currentCacheMap);
            loadCache(filename);
        }
        else {
            cache.deleteListener=deleteListener;
            cache.statusListener=statusListener;
            prevCache = currentCacheMap;
            if (tryToMergeItems&&prevCache != null&&cache != prevCache) {
                cache.mergeFrom(prevCache);
            }
            currentCacheMap = cache;
        }
        currentFile = filename;
    }

    public boolean isCached(String url) {
        if (currentCacheMap != null) {
            return currentCacheMap.isCached(url);
        }
        return false;
    }

    /**
     * Returns "" rather than null when there is no current map. Callers that build a File from the
     * result still get a valid object.
     */
    public String getPath(String url) {
        if (currentCacheMap != null)
            return currentCacheMap.getPath(url);
        return "";
    }

    /** Sets the status of an item in the current cache. */
    public void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentCacheMap != null) {
            // The map change triggers statusListener, so this also updates the change time and
            // broadcasts the new status.
            currentCacheMap.setStatus(key, status);
        }
    }

    /** Sets the progress of an item in the current cache. */
    public void setProgress(String key, int progress) {
        if (currentCacheMap != null) {
            currentCacheMap.setProgress(key, progress);
        }
    }

    /** Sets the cached flag of an item in the current cache. */
    public void setPinned(String key, boolean pinned) {
        if (currentCacheMap != null) {
            // Passes pinned straight to the map's cached flag. Clearing it does not delete any
            // file; deleteCachedFile does that.
            currentCacheMap.setCached(key, pinned);
        }
    }

    /**
     * Creates the set lazily, because the last removal elsewhere resets it to null. ArraySet keeps
     * the small set compact.
     */
    private void addPendingDownload(String key) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(key);
    }

    /**
     * Null-safe for both the set and the key, so it can be called before any download has started.
     */
    boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    /**
     * True only when a status change or load is newer than the last completed save. For example, a
     * change at 1500 after a save at 1200 gives 1500 > 1200, which is true.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /** Initiates downloading a file and saving it to the cache item. */
    public boolean downloadFile(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or its download was
     * started. It returns false when there is no current map, the key is empty, or no connection
     * is available. The counter is raised before these checks, and every exit that does not start
     * a download lowers it again. For example, with one download running the counter goes 1, 2, 1,
     * and the notification stays.
     */
    public boolean startDownload(String key, boolean overwrite, boolean autoplay, PendingIntent play) {
        if (isPending(key)) {
            // The file is already in the process of downloading.
            return true;
        }
        // Make sure an ongoing notification gets shown as soon as possible.
        NotificationCompat.Builder builder = getNotificationBuilder();
        builder.setContentText("");
        Notification notification = builder.build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
        if (currentCacheMap != null && key != null && key.length() > 0) {
            if (!overwrite) {
                // A cached flag whose file is missing on disk falls through to a new download
                // instead of reporting ALREADY_IN_CACHE.
                if (currentCacheMap.isCached(key)) {
                    // There is already a cached copy.
                    String cachedPath = currentCacheMap.getPath(key);
                    if (new File(cachedPath).exists()) {
                        currentCacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                        Intent intent = new Intent();
                        intent.setAction(broadcast.BROADCAST_ALREADY_IN_CACHE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        intent.putExtra(extra.FROM_URI, key);
                        intent.putExtra(extra.TO_PATH, cachedPath);
                        localBroadcastManager.sendBroadcast(intent);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            stopForeground(true);
                        }
                        return true;
                    }
                }
            }
            if (ConnectivityChecker.isAvailable()) {
                String filename;
                // Marks the item QUEUED and creates the cache directory. It then creates a file
                // name from the key and stores it on the item before getPath is read, so TO_PATH
                // points at the new name.
                currentCacheMap.setStatus(key, CacheItem.CacheStatus.QUEUED);
                // Make sure the directory all the way down exists.
                File repDirectory=new File(currentCacheMap.getDirectory());
                repDirectory.mkdirs();
                // Assign a new file name to the item.
                filename = currentCacheMap.createFileName(key);
                currentCacheMap.setFileName(key, filename);
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra(extra.FROM_URI, key);
                intent.putExtra(extra.TO_PATH, currentCacheMap.getPath(key));

                intent.putExtra(extra.ACCEPT_HEADER, "audio/*");
                intent.putExtra(extra.AUTOPLAY, autoplay);
                // Tags the download with the cache file current at this moment, which lets
                // FileDownloaderReceiver route the result even if the current file changes
                // meanwhile.
                intent.putExtra(extra.AUDIO_CACHE_FILENAME, currentFile);
                intent.putExtra(extra.TIMESTAMP, System.currentTimeMillis());
                if (play != null) {
                    intent.putExtra(extra.AUTOPLAY_INTENT, play);
                }
                intent.putExtra(extra.OVERWRITE, false);
                // Don't accept HTML responses.
                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev137436.app214079.extra.UNACCEPTABLE_MIME_TYPES", list);
                startService(intent);
                // Once the key is pending, later calls for the same key return true at the top
                // until a receiver removes it.
                addPendingDownload(key);
                return true;
            }
        }
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    /** Initiates deleting an item's cached copy. */
    public boolean deleteCachedFile(String key) {
        if (currentCacheMap != null && key != null && key. length()>0&&currentCacheMap.isCached(key)) {
            final String path=currentCacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onComplete(boolean success) {
                            if (success) {
                                // Mark the item as no longer cached.
                                currentCacheMap.setCached(key, false);
                                currentCacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                                broadcastDeleted(key, path);
                            }
                            else {
                                // There was an error while deleting the file.
                                broadcastFileError(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    };
                    FileDeleteTask task = new FileDeleteTask(callback);
                    task.execute(path);
                    return true;
                }
                else {
                    currentCacheMap.setCached(key, false);
                    currentCacheMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Creates the shared builder on first use on the "audio_cache" channel. It is ongoing so the
     * user cannot dismiss it during downloads, and setOnlyAlertOnce keeps repeated progress
     * updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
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

}
