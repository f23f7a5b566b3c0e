package com.mivorio.dev137436.app214079;

/** One cached audio item, keyed by its URL. */
public class CacheItem {

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public final String key;
    public String path = "";
    public boolean cached;
    public CacheStatus status = CacheStatus.READY;
    public int progress;

    public CacheItem(String key) {
        this.key = key;
    }

    CacheItem(CacheItem other) {
        this(other.key);
        path = other.path;
        cached = other.cached;
        status = other.status;
        progress = other.progress;
    }

    /** The item for an unknown key. */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
