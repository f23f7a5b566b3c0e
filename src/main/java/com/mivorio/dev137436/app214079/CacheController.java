package com.mivorio.dev137436.app214079;

/** Controls the items of the audio cache. */
public interface CacheController {

    /** Told each time an item's status changes. */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }
}
