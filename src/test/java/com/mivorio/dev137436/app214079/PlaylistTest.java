/*
 * Drives the playlist manager service through save, load, expand and cancel requests, and checks
 * the broadcasts it answers with, the status it stores and the playlist it shares with
 * AudioService. The current playlist is static state that outlives a test, so setup clears it and
 * each test sets what it needs. Most requests go through send, which starts a fresh manager and
 * demands exactly one answering broadcast. Requests that should produce two broadcasts, or that go
 * to a manager already running, are awaited directly instead. A last test checks that AudioService
 * starts playing the path it is given.
 */
package com.mivorio.dev137436.app214079;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.List;

public class PlaylistTest extends AndroidTest {

    /**
     * Every action and broadcast name in these tests is this prefix plus a suffix such as
     * "action.SAVE" or "broadcast.ERROR".
     */
    static final String PREFIX = Radio17182_PlaylistManager.getActionPrefix();
    /**
     * Prefix for the expand extras, which are named here by literal string.
     */
    static final String EXTRA = "com.mivorio.dev137436.app214079.PlaylistManager.extra.";

    /**
     * Collects the five manager broadcasts registered in setup; send and several tests clear it,
     * so counts cover a single request only.
     */
    List<Intent> received;

    @Before
    public void listenToTheManager() {
        // Clears the static current playlist left by an earlier test, so tests that set none
        // really have no playlist.
        Radio17182_PlaylistManager.setCurrentPlaylist(null);
        received = listen(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_LOADED",
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_SAVED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED");
    }

    /**
     * Sample playlist with one track; its extra field is never set, which the load test relies on
     * when it expects null.
     */
    static Playlist playlist() {
        Playlist playlist = new Playlist("p1", "Morning");
        playlist.folder = "/music";
        playlist.type = "radio";
        playlist.description = "Songs";
        playlist.tracks.add(new Playlist.Track("/music/a.mp3", "A", "First", "audio"));
        return playlist;
    }

    static Intent request(String action, String filename) {
        return new Intent(PREFIX + action).putExtra(Radio17182_PlaylistManager.EXTRA_FILENAME, filename);
    }

    /** Sends the request to a new manager and returns the broadcast that answers it. */
    Intent send(Intent request, String answer) {
        received.clear();
        start(Radio17182_PlaylistManager.class, request);
        Intent intent = awaitAction(received, PREFIX + answer);
        // Checked right after the answer arrives, so any other broadcast received by then fails
        // the request.
        assertEquals(1, received.size());
        return intent;
    }

    /**
     * Reads the status extra carried by error and not-loaded broadcasts.
     */
    static String status(Intent intent) {
        return intent.getStringExtra(Radio17182_PlaylistManager.EXTRA_STATUS);
    }

    /**
     * Besides the SAVED broadcast echoing the filename, the stored status must read SAVED and the
     * file must exist in the app's files directory.
     */
    @Test
    public void saveWritesTheCurrentPlaylist() {
        Radio17182_PlaylistManager.setCurrentPlaylist(playlist());
        Intent saved = send(request("action.SAVE", "saved.playlist"), "broadcast.PLAYLIST_SAVED");
        assertEquals("saved.playlist", saved.getStringExtra(Radio17182_PlaylistManager.EXTRA_FILENAME));
        assertEquals(PlaylistStatus.SAVED, Radio17182_PlaylistManager.readStatus(app()));
        assertTrue(app().getFileStreamPath("saved.playlist").exists());
    }

    @Test
    public void saveWithoutPlaylistOrFilenameIsAnError() {
        // Setup left no current playlist, so this save fails even with a filename; the next save
        // has a playlist and fails on the empty filename instead.
        assertEquals("ERROR_SAVING", status(send(request("action.SAVE", "none.playlist"), "broadcast.ERROR")));
        Radio17182_PlaylistManager.setCurrentPlaylist(playlist());
        assertEquals("ERROR_SAVING", status(send(request("action.SAVE", ""), "broadcast.ERROR")));
    }

    @Test
    public void loadGivesBackWhatWasSaved() {
        Radio17182_PlaylistManager.setCurrentPlaylist(playlist());
        send(request("action.SAVE", "load.playlist"), "broadcast.PLAYLIST_SAVED");
        // Clearing before the load ensures that the fields checked below come from the file and
        // not from the playlist still in memory.
        Radio17182_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = send(Radio17182_PlaylistManager.createLoadIntent(app(), "load.playlist"), "broadcast.PLAYLIST_LOADED");
        assertEquals("p1", loaded.getStringExtra(Radio17182_PlaylistManager.EXTRA_PLAYLIST_ID));
        Playlist playlist = Radio17182_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning", playlist.name);
        assertEquals("/music", playlist.folder);
        assertEquals("radio", playlist.type);
        assertEquals("Songs", playlist.description);
        assertNull(playlist.extra);
        assertEquals("/music/a.mp3", playlist.tracks.get(0).file);
        assertEquals("First", playlist.tracks.get(0).description);
        // The loaded playlist must be the very object AudioService holds.
        assertSame(playlist, AudioService.playlist);
    }

    @Test
    public void loadOfStaleAbsentOrUnnamedFileIsNotLoaded() {
        Radio17182_PlaylistManager.setCurrentPlaylist(playlist());
        send(request("action.SAVE", "old.playlist"), "broadcast.PLAYLIST_SAVED");
        // Backdates the file by two days (172800000 ms) while the request below allows one day
        // (86400000 ms), so the file is over the limit and must be reported STALE.
        app().getFileStreamPath("old.playlist").setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        Intent stale = request("action.LOAD", "old.playlist").putExtra(Radio17182_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 86400000L);
        assertEquals("STALE", status(send(stale, "broadcast.PLAYLIST_NOT_LOADED")));
        Intent absent = Radio17182_PlaylistManager.createLoadIntent(app(), "absent.playlist");
        assertEquals("NOT_FOUND", status(send(absent, "broadcast.PLAYLIST_NOT_LOADED")));
        // An empty filename is answered with an ERROR broadcast, not with a not-loaded status.
        assertEquals("ERROR_LOADING", status(send(request("action.LOAD", ""), "broadcast.ERROR")));
    }

    /**
     * The four resource arrays supply the tracks, and the save flag asks for a save after
     * expanding, so one request yields both EXPANDED and SAVED.
     */
    static Intent expand(String filename) {
        return request("action.EXPAND", filename).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSaves() {
        Radio17182_PlaylistManager.setCurrentPlaylist(playlist());
        received.clear();
        // Started directly rather than through send, which would fail on the second broadcast.
        start(Radio17182_PlaylistManager.class, expand("expanded.playlist"));
        assertEquals("p1", awaitAction(received, PREFIX + "broadcast.PLAYLIST_EXPANDED")
                .getStringExtra(Radio17182_PlaylistManager.EXTRA_PLAYLIST_ID));
        awaitAction(received, PREFIX + "broadcast.PLAYLIST_SAVED");
        Playlist expanded = Radio17182_PlaylistManager.getCurrentPlaylist();
        assertSame(expanded, AudioService.playlist);
        // Expansion must give exactly two tracks; the second is checked field by field, and the
        // playlist keeps its type.
        assertEquals(2, expanded.tracks.size());
        assertEquals("/music/track2.mp3", expanded.tracks.get(1).file);
        assertEquals("Track 2", expanded.tracks.get(1).title);
        assertEquals("The second track", expanded.tracks.get(1).description);
        assertEquals("audio", expanded.tracks.get(1).type);
        assertEquals("radio", expanded.type);
    }

    @Test
    public void expandWithoutPlaylistIsAnError() {
        // With no current playlist and an empty filename, the expansion must fail with
        // ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", status(send(expand(""), "broadcast.ERROR")));
    }

    @Test
    public void cancelEndsTheWorkInHand() {
        Radio17182_PlaylistManager.setCurrentPlaylist(playlist());
        // The load and expand requests below go to this same manager, which received CANCEL,
        // through onStartCommand with start ids 2 and 3; each must be answered as cancelled.
        Radio17182_PlaylistManager manager = start(Radio17182_PlaylistManager.class, new Intent(PREFIX + "action.CANCEL"));
        manager.onStartCommand(Radio17182_PlaylistManager.createLoadIntent(app(), "load.playlist"), 0, 2);
        assertEquals("CANCELLED_LOADING", status(awaitAction(received, PREFIX + "broadcast.ERROR")));
        received.clear();
        manager.onStartCommand(expand(""), 0, 3);
        assertEquals("CANCELLED_EXPANDING", status(awaitAction(received, PREFIX + "broadcast.ERROR")));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio17182_PlaylistManager.readStatus(app()));
        // Only the cancellation may be broadcast for the expand request: no EXPANDED and no SAVED.
        assertEquals(1, received.size());
    }

    /**
     * Writes the enum name straight into the manager's preferences under "STATUS"; commit writes
     * synchronously, so the next readStatus sees the value. Mode 0 is MODE_PRIVATE.
     */
    static void storeStatus(PlaylistStatus status) {
        app().getSharedPreferences("com.mivorio.dev137436.app214079.Radio17182.PlaylistManager", 0)
                .edit().putString("STATUS", status.name()).commit();
    }

    @Test
    public void statusIsReadFromTheStore() {
        // Nothing is stored yet, so the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, Radio17182_PlaylistManager.readStatus(app()));
        // EXPANDING must satisfy all three predicates, LOADING only the loading one, and SAVING
        // only the saving one.
        storeStatus(PlaylistStatus.EXPANDING);
        assertTrue(Radio17182_PlaylistManager.isExpanding(app()));
        assertTrue(Radio17182_PlaylistManager.isLoadingOrExpanding(app()));
        assertTrue(Radio17182_PlaylistManager.isSavingOrExpanding(app()));
        storeStatus(PlaylistStatus.LOADING);
        assertFalse(Radio17182_PlaylistManager.isExpanding(app()));
        assertTrue(Radio17182_PlaylistManager.isLoadingOrExpanding(app()));
        assertFalse(Radio17182_PlaylistManager.isSavingOrExpanding(app()));
        storeStatus(PlaylistStatus.SAVING);
        assertFalse(Radio17182_PlaylistManager.isLoadingOrExpanding(app()));
        assertTrue(Radio17182_PlaylistManager.isSavingOrExpanding(app()));
    }

    @Test
    public void audioServicePlaysTheFileItIsStartedWith() {
        String path = app().getFilesDir() + "/song.mp3";
        // Registers the path with Robolectric's media player shadow, with a duration of 1000 ms
        // and no preparation delay, so the player can prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioService service = start(AudioService.class, new Intent().putExtra(AudioCacheService.extra.TO_PATH, path));
        // Waits until the service has created its player before its shadow is inspected.
        await(() -> service.player != null);
        ShadowMediaPlayer player = shadowOf(service.player);
        assertEquals(DataSource.toDataSource(path), player.getDataSource());
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
    }
}
