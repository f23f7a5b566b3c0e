package com.mivorio.dev137436.app214079;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * The player. Started with the path of a file in extra AudioCacheService.extra.TO_PATH, it
 * prepares and plays that file, loading it on a worker thread; it keeps the playlist it plays from.
 */
public class AudioService extends Service {

    static volatile Playlist playlist;
    MediaPlayer player;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String path = intent != null ? intent.getStringExtra(AudioCacheService.extra.TO_PATH) : null;
        if (path != null && path.length() > 0) {
            new Thread(new AudioServiceLoadTask(this, path), "AudioServiceLoadTask").start();
        }
        return START_NOT_STICKY;
    }

    /** Prepares a player on the file and starts it, in place of the one playing. */
    synchronized void load(String path) {
        release();
        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(path);
            mediaPlayer.prepare();
            mediaPlayer.start();
            player = mediaPlayer;
        }
        catch (IOException | RuntimeException e) {
            e.printStackTrace();
            mediaPlayer.release();
        }
    }

    private synchronized void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
