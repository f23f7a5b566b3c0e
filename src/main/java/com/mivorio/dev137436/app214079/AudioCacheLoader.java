/*
 * Loads a saved cache map on the IntentService worker thread and reports the outcome as a local
 * broadcast. Each request gets a fresh CancellationFlag, kept in a volatile field so that
 * onDestroy, which runs on the main thread, can stop a load in progress. Only a load that finished
 * and was not cancelled is handed to AudioCacheService.putCache. The result word becomes the last
 * part of the broadcast action.
 */
package com.mivorio.dev137436.app214079;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads the cache map named by extra FILENAME into the cache set, then tells AudioCacheService
 * with a local broadcast: the loading twin of AudioCacheSaver.
 */
public class AudioCacheLoader extends IntentService {

    private LocalBroadcastManager broadcaster;
    private volatile Cancellable cancellable;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (cancellable != null) {
            cancellable.cancel();
            cancellable = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheService.extra.FILENAME);
        // Stays ERROR when the name is missing or empty, and for any IOException other than
        // FileNotFoundException.
        String result = "ERROR";
        if (filename != null && filename.length() > 0) {
            AudioCacheMap cache = new AudioCacheMap();
            // The local copy is the flag this load checks, even after onDestroy clears the field.
            Cancellable flag = cancellable = new CancellationFlag();
            try {
                cache.load(this, filename, flag);
                if (flag.isCancelled()) {
                    result = "CANCELLED";
                }
                else {
                    AudioCacheService.putCache(filename, cache);
                    result = "LOADED";
                }
            }
            catch (FileNotFoundException ex) {
                result = "FILE_NOT_FOUND";
            }
            catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        Intent localIntent = new Intent();
        localIntent.setAction("com.mivorio.dev137436.app214079.AudioCacheLoader.broadcast." + result);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the request's extras, such as FILENAME, onto the broadcast so that receivers can
        // tell which file the result is about.
        if (intent.getExtras() != null) {
            localIntent.putExtras(intent.getExtras());
        }
        broadcaster.sendBroadcast(localIntent);
    }
}
