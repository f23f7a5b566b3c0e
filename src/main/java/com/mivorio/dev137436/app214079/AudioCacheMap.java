package com.mivorio.dev137436.app214079;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The items of one cache file, keyed by URL. It lives in the app's private file of that name; it
 * is saved on a worker thread while the service changes it, so every access holds its lock.
 */
public class AudioCacheMap {

    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    public interface DeleteListener {
        void onDeleted(String file, String path, boolean success);
    }

    public volatile CacheController.StatusListener statusListener;
    public volatile DeleteListener deleteListener;
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap() {
    }

    public AudioCacheMap(DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /** Returns a copy of the item with the given key, or an empty item. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized String getPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /** The item with the given key, made when absent; the caller holds the lock. */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized (this) {
            item(key).status = status;
        }
        CacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public synchronized void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    public void setDownloaded(String key, boolean downloaded) {
        setCached(key, downloaded);
    }

    public synchronized void setPath(String key, String path) {
        item(key).path = path;
    }

    /** Gives the item a file in getDirectory(); an old file that it had is deleted. */
    public void setFileName(final String key, String name) {
        String path = new File(getDirectory(), name).getPath();
        final String oldPath;
        synchronized (this) {
            CacheItem item = item(key);
            oldPath = item.path;
            item.path = path;
        }
        if (oldPath.length() > 0 && !oldPath.equals(path) && new File(oldPath).exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onComplete(boolean success) {
                    DeleteListener listener = deleteListener;
                    if (listener != null) {
                        listener.onDeleted(key, oldPath, success);
                    }
                }
            }).execute(oldPath);
        }
    }

    /** The folder that downloads go to, under external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/" + AudioCacheMap.class.getPackage().getName() + "/files/audio").getPath();
    }

    /** A file name taken from the URL, used by no file and no item in getDirectory(). */
    public synchronized String createFileName(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null ? "" : name).replaceAll("[^A-Za-z0-9._-]", "_");
        if (name.length() == 0 || name.startsWith(".")) {
            name = "audio" + name;
        }
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        String candidate = name;
        for (int n = 1; isTaken(new File(getDirectory(), candidate)); n++) {
            candidate = base + "-" + n + extension;
        }
        return candidate;
    }

    private boolean isTaken(File file) {
        if (file.exists()) {
            return true;
        }
        for (CacheItem item : items.values()) {
            if (item.path.equals(file.getPath())) {
                return true;
            }
        }
        return false;
    }

    /** Takes in the other map's items that this one lacks. */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> others = other.copyItems();
        synchronized (this) {
            for (CacheItem item : others) {
                if (!items.containsKey(item.key)) {
                    items.put(item.key, item);
                }
            }
        }
    }

    private synchronized List<CacheItem> copyItems() {
        List<CacheItem> copies = new ArrayList<>(items.size());
        for (CacheItem item : items.values()) {
            copies.add(new CacheItem(item));
        }
        return copies;
    }

    /** Writes the items to the private file; a cancelled save leaves the file as it was. */
    public void save(Context context, String filename, Cancellable cancellable) throws IOException {
        List<CacheItem> copies = copyItems();
        String temporary = filename + ".tmp";
        boolean written = false;
        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(temporary, Context.MODE_PRIVATE)));
        try {
            out.writeInt(copies.size());
            for (CacheItem item : copies) {
                if (cancellable.isCancelled()) {
                    return;
                }
                out.writeUTF(item.key);
                out.writeUTF(item.path);
                out.writeBoolean(item.cached);
                out.writeUTF(item.status.name());
                out.writeInt(item.progress);
            }
            out.flush();
            written = true;
        }
        finally {
            out.close();
            if (!written) {
                context.deleteFile(temporary);
            }
        }
        if (!context.getFileStreamPath(temporary).renameTo(context.getFileStreamPath(filename))) {
            throw new IOException("Unable to replace " + filename);
        }
    }

    /** Reads the items from the private file; FileNotFoundException when there is none. */
    public void load(Context context, String filename, Cancellable cancellable) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            int count = in.readInt();
            for (int n = 0; n < count && !cancellable.isCancelled(); n++) {
                CacheItem item = new CacheItem(in.readUTF());
                item.path = in.readUTF();
                item.cached = in.readBoolean();
                item.status = CacheItem.CacheStatus.valueOf(in.readUTF());
                item.progress = in.readInt();
                synchronized (this) {
                    items.put(item.key, item);
                }
            }
        }
        finally {
            in.close();
        }
    }
}
