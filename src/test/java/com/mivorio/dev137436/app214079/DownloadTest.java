/*
 * Exercises the audio download path against a real loopback HTTP server: AudioCacheService is
 * asked to fetch a URL, FileDownloader is started, and the tests follow the broadcasts, the
 * notification, the cache entries and the file on disk that result. The server handler counts
 * every request in requests and serves one fixed random body, so byte-for-byte and request-count
 * checks have something exact to compare. The path chooses the response: /missing gives a 404, a
 * path ending in .html gets an HTML content type, and /stall declares twice the body length but
 * sends the second copy only after resume is counted down. Each test gets a fresh server and
 * latch, and stop releases the latch so a stalled handler thread does not wait out its timeout.
 */
package com.mivorio.dev137436.app214079;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.mivorio.dev137436.app214079.AudioCacheService.broadcast;
import com.mivorio.dev137436.app214079.AudioCacheService.extra;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadTest extends AndroidTest {

    static final String DOWNLOADER = "com.mivorio.dev137436.app214079.FileDownloader.";
    /**
     * The body is made 1000 bytes longer than this, so the first copy of a /stall response already
     * passes it; the first test checks that the reported progress has reached at least this value
     * while the server is stalled.
     */
    static final int THRESHOLD = 2097152;

    /**
     * Holds 2098152 bytes (2097152 + 1000); a /stall response carries two copies, 4196304 bytes in
     * all.
     */
    final byte[] body = new byte[THRESHOLD + 1000];
    /**
     * Incremented once per HTTP request, 404s included, so tests can prove whether the cache went
     * to the network at all.
     */
    final AtomicInteger requests = new AtomicInteger();
    /**
     * Holds every /stall response after its first copy until it is counted down; once released it
     * stays open, so any later stall in the same test is not held.
     */
    final CountDownLatch resume = new CountDownLatch(1);
    HttpServer server;

    /** Serves body as audio, a 404, an HTML page, and body twice, stalling between the two. */
    @Before
    public void serve() throws Exception {
        // The fixed seed gives the same bytes on every run.
        new java.util.Random(1).nextBytes(body);
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 asks for
        // the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            if (path.startsWith("/missing")) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
            }
            else {
                boolean stall = path.startsWith("/stall");
                // For a stall the declared Content-Length is twice the body, 4196304 bytes, which
                // the first test expects as the notification's progress maximum.
                exchange.sendResponseHeaders(200, stall ? 2L * body.length : body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                    if (stall) {
                        // Flushing pushes the first copy to the client before the handler blocks,
                        // so the downloader can report progress while it waits.
                        out.flush();
                        // Waits at most 20 seconds; if the latch is never released, the second
                        // copy is still written after the timeout.
                        resume.await(20, TimeUnit.SECONDS);
                        out.write(body);
                    }
                }
                catch (Exception ignored) {
                    // The client went away.
                }
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // Releases any handler still blocked in a stall before the server goes down; stop(0) does
        // not wait for open exchanges to finish.
        resume.countDown();
        server.stop(0);
    }

    /**
     * Only valid after serve has started the server, since the port is known only then.
     */
    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Runs the full ACTION_DOWNLOAD flow with autoplay against the stalling URL. The notification
     * is read before resume is released, so it shows a partial download: the maximum must equal
     * the declared 4196304 bytes and the progress must be at least THRESHOLD. After the release,
     * the file must hold the body twice, the service must report it cached at that path with
     * status DOWNLOADED, and the next service started must be AudioService.
     */
    @Test
    public void downloadActionFetchesIntoTheCacheAndPlays() throws Exception {
        List<Intent> received = listen(broadcast.BROADCAST_DOWNLOADING, broadcast.BROADCAST_DOWNLOADED,
                DOWNLOADER + "broadcast.PROGRESS");
        String url = url("/stall.mp3");
        PendingIntent play = PendingIntent.getService(app(), 0,
                new Intent(app(), AudioService.class), PendingIntent.FLAG_IMMUTABLE);
        AudioCacheService service = start(AudioCacheService.class, new Intent(broadcast.ACTION_DOWNLOAD)
                .putExtra(extra.FROM_URI, url).putExtra(extra.AUTOPLAY, true).putExtra(extra.AUTOPLAY_INTENT, play));
        startNext(FileDownloader.class);
        assertEquals(url, awaitAction(received, broadcast.BROADCAST_DOWNLOADING).getStringExtra(extra.FROM_URI));
        awaitAction(received, DOWNLOADER + "broadcast.PROGRESS");
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        Bundle progress = shadowOf(notifications).getNotification(R.id.audio_download_notification).extras;
        assertEquals(2 * body.length, progress.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertTrue(progress.getInt(Notification.EXTRA_PROGRESS) >= THRESHOLD);
        // Only now may the server send the second copy; moving this above the notification checks
        // would let the download finish first, and the progress values would no longer be partial.
        resume.countDown();

        Intent downloaded = awaitAction(received, broadcast.BROADCAST_DOWNLOADED);
        assertEquals(url, downloaded.getStringExtra(extra.FROM_URI));
        File file = new File(downloaded.getStringExtra(extra.TO_PATH));
        // copyOf pads with zeros to twice the length, and the arraycopy fills the second half,
        // giving the exact 4196304 bytes the server sent.
        byte[] twice = Arrays.copyOf(body, 2 * body.length);
        System.arraycopy(body, 0, twice, body.length, body.length);
        assertArrayEquals(twice, Files.readAllBytes(file.toPath()));
        assertEquals(file.getPath(), service.getPath(url));
        assertTrue(service.isCached(url));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, service.getItem(url).status);
        assertEquals(AudioService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    /**
     * A second downloadFile for the same URL must answer ALREADY_IN_CACHE with the first
     * download's path, start no further service, leave the service out of the foreground and keep
     * the server's request count at 1.
     */
    @Test
    public void alreadyCachedItemIsNotFetchedAgain() {
        List<Intent> received = listen(broadcast.BROADCAST_DOWNLOADED, broadcast.BROADCAST_ALREADY_IN_CACHE);
        AudioCacheService service = AudioCacheTest.bind();
        assertTrue(service.downloadFile(url("/a.mp3")));
        startNext(FileDownloader.class);
        Intent downloaded = awaitAction(received, broadcast.BROADCAST_DOWNLOADED);
        assertTrue(service.downloadFile(url("/a.mp3")));
        Intent already = awaitAction(received, broadcast.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(downloaded.getStringExtra(extra.TO_PATH), already.getStringExtra(extra.TO_PATH));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(1, requests.get());
    }

    /**
     * The startDownload call here must first broadcast DELETED for the old path and remove that
     * file, then fetch again into a different path.
     */
    @Test
    public void overwriteDeletesTheOldCopyAndFetchesANewOne() {
        List<Intent> received = listen(broadcast.BROADCAST_DOWNLOADED, broadcast.BROADCAST_DELETED);
        AudioCacheService service = AudioCacheTest.bind();
        service.downloadFile(url("/a.mp3"));
        startNext(FileDownloader.class);
        String old = awaitAction(received, broadcast.BROADCAST_DOWNLOADED).getStringExtra(extra.TO_PATH);
        // Drops the earlier DOWNLOADED intent so the later wait for DOWNLOADED cannot return it.
        received.clear();
        assertTrue(service.startDownload(url("/a.mp3"), true, false, null));
        assertEquals(old, awaitAction(received, broadcast.BROADCAST_DELETED).getStringExtra(extra.TO_PATH));
        assertFalse(new File(old).exists());
        startNext(FileDownloader.class);
        String path = awaitAction(received, broadcast.BROADCAST_DOWNLOADED).getStringExtra(extra.TO_PATH);
        assertFalse(old.equals(path));
        // /a.mp3 is not a stall path, so a single copy of 2098152 bytes is expected.
        assertEquals(body.length, new File(path).length());
    }

    /**
     * A 404 and a 200 with an HTML content type must both end as ERROR, each with its own ERROR
     * broadcast; the HTML case must also leave no file at the item's path.
     */
    @Test
    public void missingAndHtmlResponsesAreErrors() {
        List<Intent> received = listen(broadcast.BROADCAST_ERROR);
        AudioCacheService service = AudioCacheTest.bind();
        service.downloadFile(url("/missing.mp3"));
        startNext(FileDownloader.class);
        assertTrue(awaitAction(received, broadcast.BROADCAST_ERROR).getStringExtra(extra.ERROR_MESSAGE).contains("404"));
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url("/missing.mp3")).status);

        service.downloadFile(url("/page.html"));
        startNext(FileDownloader.class);
        // Only ERROR is listened for, so a second entry means the HTML response produced its own
        // error broadcast.
        await(() -> received.size() == 2);
        assertEquals(CacheItem.CacheStatus.ERROR, service.getItem(url("/page.html")).status);
        assertFalse(new File(service.getPath(url("/page.html"))).exists());
    }

    /**
     * Drives FileDownloader directly with a source URL and a target in the files directory, and
     * cancels while the server is stalled after the first copy.
     */
    @Test
    public void cancelStopsARunningDownload() {
        List<Intent> received = listen(DOWNLOADER + "broadcast.PROGRESS", DOWNLOADER + "broadcast.CANCELLED");
        File file = new File(app().getFilesDir(), "stall.mp3");
        FileDownloader downloader = start(FileDownloader.class, new Intent()
                .putExtra(extra.FROM_URI, url("/stall.mp3")).putExtra(extra.TO_PATH, file.getPath()));
        awaitAction(received, DOWNLOADER + "broadcast.PROGRESS");
        // Delivered straight to onStartCommand as a later start of the same running downloader,
        // naming the stalled URL.
        downloader.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL").putExtra(extra.FROM_URI, url("/stall.mp3")), 0, 2);
        assertEquals(url("/stall.mp3"), awaitAction(received, DOWNLOADER + "broadcast.CANCELLED").getStringExtra(extra.FROM_URI));
        // A cancel without extras cancels whatever is downloading.
        downloader.onStartCommand(new Intent(DOWNLOADER + "action.CANCEL"), 0, 3);
        // received also holds PROGRESS intents, so only the CANCELLED ones are counted; two means
        // each cancel was answered.
        await(() -> received.stream().filter(i -> i.getAction().endsWith("CANCELLED")).count() == 2);
        // Lets the handler finish writing, then requires the target file to be gone.
        resume.countDown();
        await(() -> !file.exists());
    }

    /**
     * With the network off, downloadFile must return false, start no service, leave the foreground
     * and never reach the server.
     */
    @Test
    public void noNetworkStartsNoDownload() {
        AudioCacheService service = AudioCacheTest.bind();
        offline(() -> assertFalse(service.downloadFile(url("/a.mp3"))));
        assertNull(shadowOf(app()).getNextStartedService());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertEquals(0, requests.get());
    }
}
