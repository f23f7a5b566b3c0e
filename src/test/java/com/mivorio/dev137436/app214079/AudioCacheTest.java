/*
 * Exercises the audio cache components under Robolectric. It drives AudioCacheService directly or
 * by intent, runs the loader, saver and updater services that it asks Android to start, and waits
 * on recorded local broadcasts. Results are checked either through the service's query methods or
 * by reading the saved cache file back with AudioCacheMap.load. The cancellation test uses named
 * pipes to hold a worker thread inside a file open, so that a cancel lands at a known point. It
 * therefore needs a system with mkfifo.
 */
package com.mivorio.dev137436.app214079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.mivorio.dev137436.app214079.AudioCacheService.broadcast;
import com.mivorio.dev137436.app214079.AudioCacheService.extra;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Every test uses the same URL as its single cache key.
 */
public class AudioCacheTest extends AndroidTest {

    static final String URL = "http://127.0.0.1/a.mp3";
    /**
     * Action and broadcast names for the saver and the updater are formed by appending "action.…"
     * or "broadcast.…" to these prefixes.
     */
    static final String SAVER = "com.mivorio.dev137436.app214079.AudioCacheSaver.";
    static final String UPDATER = "com.mivorio.dev137436.app214079.AudioCacheUpdater.";
    static final String KEY = "com.mivorio.dev137436.app214079.extra.KEY";
    static final String PATH = "com.mivorio.dev137436.app214079.extra.PATH";

    /**
     * Creates the service without starting it, then takes the instance out of the binder. The cast
     * assumes that onBind returns a ServiceBinder.
     */
    static AudioCacheService bind() {
        AudioCacheService created = Robolectric.buildService(AudioCacheService.class).create().get();
        @SuppressWarnings("unchecked")
        ServiceBinder<AudioCacheService> binder = (ServiceBinder<AudioCacheService>) created.onBind(new Intent());
        return binder.getService();
    }

    /**
     * Loads with a fresh flag that is never cancelled. It throws FileNotFoundException when the
     * file is absent.
     */
    static AudioCacheMap read(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.load(app(), filename, new CancellationFlag());
        return map;
    }

    /**
     * Saves a map with one cached item for URL, written through the map's temporary file and
     * rename.
     */
    static void writeCacheFile(String filename, String path) throws Exception {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(URL, path);
        map.setCached(URL, true);
        map.save(app(), filename, new CancellationFlag());
    }

    @Test
    public void saveCacheWritesTheMapOnceUntilItChanges() throws Exception {
        // Registers before the service runs, so that no broadcast is missed. The base class resets
        // the broadcast manager after each test.
        List<Intent> received = listen(broadcast.BROADCAST_SAVED);
        AudioCacheService service = bind();
        service.setItemStatus(URL, CacheItem.CacheStatus.QUEUED);
        Intent save = new Intent(broadcast.ACTION_SAVE_CACHE).putExtra(extra.FILENAME, "saved.cache");
        // onStartCommand only records a request to start the saver; startNext takes that intent
        // and actually runs the saver.
        service.onStartCommand(save, 0, 1);
        startNext(AudioCacheSaver.class);
        assertEquals("saved.cache", awaitAction(received, broadcast.BROADCAST_SAVED).getStringExtra(extra.FILENAME));
        // Reading the file back shows that the QUEUED status set before the save was written to
        // disk.
        assertEquals(CacheItem.CacheStatus.QUEUED, read("saved.cache").getItem(URL).status);

        // Reuses the same intent with ONLY_IF_CHANGED added. Since nothing changed after the save,
        // the test expects no service to be started.
        service.onStartCommand(save.putExtra(extra.ONLY_IF_CHANGED, true), 0, 2);
        assertNull(shadowOf(app()).getNextStartedService());
    }

    @Test
    public void currentFileAnswersFromItsLoadedItems() throws Exception {
        writeCacheFile("current.cache", "/music/a.mp3");
        List<Intent> received = listen(broadcast.BROADCAST_LOADED);
        AudioCacheService service = bind();
        // Expected to start the loader for the file, which startNext then runs.
        service.setCurrentFile("current.cache", true);
        startNext(AudioCacheLoader.class);
        assertEquals("current.cache", awaitAction(received, broadcast.BROADCAST_LOADED).getStringExtra(extra.FILENAME));
        assertTrue(service.isTracked(URL));
        assertTrue(service.isCached(URL));
        assertEquals("/music/a.mp3", service.getPath(URL));
        assertEquals("/music/a.mp3", service.getItem(URL).path);
        // A key that is not in the loaded file must not be reported as tracked.
        assertFalse(service.isTracked("http://127.0.0.1/other.mp3"));
    }

    @Test
    public void currentFileThatIsAbsentAnswersError() {
        List<Intent> received = listen(broadcast.BROADCAST_ERROR, broadcast.BROADCAST_LOADED);
        bind().setCurrentFile("absent.cache", true);
        startNext(AudioCacheLoader.class);
        awaitAction(received, broadcast.BROADCAST_ERROR);
        // A size of 1 shows that the missing file produced only the error broadcast, with no
        // LOADED alongside it.
        assertEquals(1, received.size());
    }

    @Test
    public void loadCacheActionPutsTheFileInTheCacheSet() throws Exception {
        writeCacheFile("other.cache", "/music/a.mp3");
        // The load happens on the loader's worker thread, so the cache set is polled until the map
        // appears.
        start(AudioCacheService.class, new Intent(broadcast.ACTION_LOAD_CACHE).putExtra(extra.FILENAME, "other.cache"));
        startNext(AudioCacheLoader.class);
        await(() -> AudioCacheService.getCache("other.cache") != null);
        assertTrue(AudioCacheService.getCache("other.cache").isCached(URL));
    }

    @Test
    public void itemCallsChangeTheCurrentItems() {
        List<Intent> received = listen(broadcast.BROADCAST_STATUS_CHANGE);
        AudioCacheService service = bind();
        // awaitAction returns the first STATUS_CHANGE broadcast, which comes from this call. The
        // progress and pinned changes are then checked through getItem and isCached.
        service.setItemStatus(URL, CacheItem.CacheStatus.DOWNLOADING);
        service.setProgress(URL, 40);
        service.setPinned(URL, true);
        Intent change = awaitAction(received, broadcast.BROADCAST_STATUS_CHANGE);
        assertEquals("DOWNLOADING", change.getStringExtra(extra.STATUS));
        assertEquals(URL, change.getStringExtra(extra.FILE));
        assertEquals(40, service.getItem(URL).progress);
        assertTrue(service.isCached(URL));
    }

    @Test
    public void deleteRemovesTheCachedCopy() throws Exception {
        File file = new File(app().getFilesDir(), "a.mp3");
        new FileOutputStream(file).close();
        List<Intent> received = listen(broadcast.BROADCAST_DELETED);
        AudioCacheService service = bind();
        // Writes directly into the service's current map to give the item a path to a real, empty
        // file.
        service.currentCacheMap.setPath(URL, file.getPath());
        service.setPinned(URL, true);
        // The delete is requested while the connectivity broadcast reports no network, and it
        // still has to remove the file.
        offline(() -> service.onStartCommand(new Intent(broadcast.ACTION_DELETE).putExtra(extra.FROM_URI, URL), 0, 1));
        Intent deleted = awaitAction(received, broadcast.BROADCAST_DELETED);
        assertEquals(URL, deleted.getStringExtra(extra.FROM_URI));
        assertEquals(file.getPath(), deleted.getStringExtra(extra.TO_PATH));
        assertFalse(file.exists());
        assertFalse(service.isCached(URL));
    }

    /**
     * Builds an updater request that marks URL downloaded at /music/b.mp3 in the named cache file.
     */
    static Intent setDownloaded(String filename) {
        return new Intent(UPDATER + "action.SET_DOWNLOADED")
                .putExtra(extra.AUDIO_CACHE_FILENAME, filename).putExtra(KEY, URL).putExtra(PATH, "/music/b.mp3");
    }

    @Test
    public void updaterMarksAnItemDownloadedInItsFile() throws Exception {
        List<Intent> received = listen(UPDATER + "broadcast.SAVED", UPDATER + "broadcast.ERROR");
        start(AudioCacheUpdater.class, setDownloaded("updated.cache"));
        awaitAction(received, UPDATER + "broadcast.SAVED");
        CacheItem item = read("updated.cache").getItem(URL);
        assertTrue(item.cached);
        assertEquals("/music/b.mp3", item.path);
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, item.status);

        // A null key is expected to produce ERROR. The request with no extras must then add a
        // third broadcast, which can only be SAVED or ERROR because those are the only actions
        // recorded.
        start(AudioCacheUpdater.class, setDownloaded("updated.cache").putExtra(KEY, (String) null));
        awaitAction(received, UPDATER + "broadcast.ERROR");
        start(AudioCacheUpdater.class, new Intent(UPDATER + "action.SET_DOWNLOADED"));
        await(() -> received.size() == 3);
    }

    @Test
    public void cancelStopsTheSaverAndTheUpdater() throws Exception {
        List<Intent> received = listen(SAVER + "broadcast.CANCELLED", UPDATER + "broadcast.CANCELLED");
        final CountDownLatch saving = new CountDownLatch(1);
        final CountDownLatch cancelled = new CountDownLatch(1);
        // This subclass blocks inside save until the test has cancelled, so the real save runs
        // with its flag already set. Because the map holds one item, the check inside the loop
        // runs once, returns, and leaves no cache file behind.
        AudioCacheMap map = new AudioCacheMap() {
            @Override
            public void save(Context context, String filename, Cancellable cancellable) throws IOException {
                saving.countDown();
                try {
                    cancelled.await();
                }
                catch (InterruptedException e) {
                    throw new IOException(e);
                }
                super.save(context, filename, cancellable);
            }
        };
        map.setCached(URL, true);
        AudioCacheService.putCache("cancelled.cache", map);
        AudioCacheSaver saver = start(AudioCacheSaver.class, new Intent().putExtra(extra.FILENAME, "cancelled.cache"));
        // Waits until the saver's worker thread is inside save before sending the cancel.
        saving.await();
        saver.onStartCommand(new Intent(SAVER + "action.CANCEL"), 0, 2);
        saver.onDestroy();
        cancelled.countDown();
        awaitAction(received, SAVER + "broadcast.CANCELLED");
        assertFalse(app().getFileStreamPath("cancelled.cache").exists());

        // The updater reads its file from a pipe, which opens once the updater reads it.
        File pipe = new File(app().getFilesDir(), "piped.cache");
        // Opening a FIFO for writing blocks until someone opens it for reading. The
        // FileOutputStream below therefore waits until the updater has opened the cache file, so
        // the cancel arrives while that read is under way.
        new ProcessBuilder("mkfifo", pipe.getPath()).start().waitFor();
        AudioCacheUpdater updater = start(AudioCacheUpdater.class, setDownloaded("piped.cache"));
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(pipe))) {
            updater.onStartCommand(new Intent(UPDATER + "action.CANCEL"), 0, 2);
            updater.onDestroy();
            // A count of zero is a complete, empty map. Closing the pipe then lets the updater's
            // read finish.
            out.writeInt(0);
        }
        awaitAction(received, UPDATER + "broadcast.CANCELLED");

        // Cancelled while saving: the updater's save waits to open a pipe, until the test reads it.
        File written = new File(app().getFilesDir(), "written.cache.tmp");
        // save writes to filename + ".tmp" first, so making that name a FIFO blocks the updater in
        // openFileOutput until the test opens the pipe for reading.
        new ProcessBuilder("mkfifo", written.getPath()).start().waitFor();
        AudioCacheUpdater writer = start(AudioCacheUpdater.class, setDownloaded("written.cache"));
        // Polls every thread's stack until the IntentService worker named after the updater is
        // blocked in FileOutputStream.open0, which is the pipe open inside save.
        await(() -> Thread.getAllStackTraces().entrySet().stream().anyMatch(thread ->
                thread.getKey().getName().equals("IntentService[AudioCacheUpdater]") && thread.getValue().length > 0
                        && thread.getValue()[0].getClassName().equals("java.io.FileOutputStream")
                        && thread.getValue()[0].getMethodName().equals("open0")));
        writer.onStartCommand(new Intent(UPDATER + "action.CANCEL"), 0, 2);
        writer.onDestroy();
        // Opening the pipe for reading releases the blocked open, and draining it lets whatever
        // save writes finish without blocking.
        try (FileInputStream in = new FileInputStream(written)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        // Three CANCELLED broadcasts in total: one from the saver and two from the updater.
        await(() -> received.size() == 3);
    }

    @Test
    public void saverCancelWithoutExtrasIsNoWorkItem() {
        List<Intent> received = listen(SAVER + "broadcast.SAVED", SAVER + "broadcast.ERROR");
        AudioCacheService.putCache("plain.cache", new AudioCacheMap());
        // The service's first command is a bare CANCEL with no extras. The test expects it to
        // yield no broadcast, so the later save gives the only result.
        AudioCacheSaver saver = start(AudioCacheSaver.class, new Intent(SAVER + "action.CANCEL"));
        saver.onStartCommand(new Intent().putExtra(extra.FILENAME, "plain.cache"), 0, 2);
        awaitAction(received, SAVER + "broadcast.SAVED");
        assertEquals(1, received.size());
    }
}
