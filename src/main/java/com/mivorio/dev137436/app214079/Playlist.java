/*
 * Holds a playlist and its tracks, and provides two cancellable ways to produce one.
 * PlaylistExpander builds tracks from parallel arrays. PlaylistFile reads a playlist from a
 * private app file or writes it to a stream. Both keep a volatile state that another thread may
 * set to CANCELLED, and both check it between tracks. The public constructor copies the playlist
 * that a PlaylistFile holds. The binary format is six nullable strings, then a track count, then
 * four nullable strings per track; load and write must keep that order in step.
 */
package com.mivorio.dev137436.app214079;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** A playlist: its description and its tracks. */
public class Playlist {

    /** One track of a playlist. */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String type;

        public Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public String id;
    public String name;
    public String folder;
    public String type;
    public String description;
    public String extra;
    /**
     * The list is final but its contents can change. The copy constructor adds the same Track
     * objects as the source playlist, which is harmless because their fields are final.
     */
    public final List<Track> tracks = new ArrayList<>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Builds the playlist that the file task loaded. */
    public Playlist(PlaylistFile file, Context context) {
        // Needs file.playlist to be set, either by a load that read every track or by the
        // PlaylistFile(Playlist) constructor; otherwise the field reads throw
        // NullPointerException.
        this(file.playlist.id, file.playlist.name);
        folder = file.playlist.folder;
        type = file.playlist.type;
        description = file.playlist.description;
        extra = file.playlist.extra;
        tracks.addAll(file.playlist.tracks);
    }

    /** Builds a playlist's tracks from arrays of files, titles, descriptions and track types. */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        /**
         * Goes PENDING, RUNNING, DONE during build. It is volatile so that a cancel from another
         * thread is seen inside the loop.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public String folder;
        public String type;
        public String description;
        public String extra;
        private final String id;
        private final String name;
        /**
         * Empty by default, so calling build without withData gives a playlist with no tracks.
         */
        private String[] files = new String[0];
        /**
         * This and the next two arrays may be null or shorter than files; at() fills the gaps with
         * "".
         */
        private String[] titles;
        private String[] descriptions;
        private String[] trackTypes;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Keeps the arrays without copying them. files sets the number of tracks and must not be
         * null, because build reads its length.
         */
        public PlaylistExpander withData(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The expanded playlist, one track per file, or null once cancelled. */
        public Playlist build() {
            // Checked before starting and again before each track, so a cancel drops the partly
            // built playlist and build returns null.
            if (isCancelled()) {
                return null;
            }
            state = ExpanderState.RUNNING;
            Playlist playlist = new Playlist(id, name);
            playlist.folder = folder;
            playlist.type = type;
            playlist.description = description;
            playlist.extra = extra;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                // With folder "music" and file "a.mp3" the track's file is "music/a.mp3". A null
                // or empty folder leaves the name as given.
                String file = folder == null || folder.length() == 0 ? files[i] : new File(folder, files[i]).getPath();
                playlist.tracks.add(new Track(file, at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            state = ExpanderState.DONE;
            return playlist;
        }

        private static String at(String[] values, int i) {
            // For example, with titles of length 2 and i = 2, the track gets "" as its title.
            return values != null && i < values.length ? values[i] : "";
        }

        public void cancel() {
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }

    /** Reads a playlist from the app's private file, or writes one. */
    public static class PlaylistFile {

        public enum TaskState {
            PENDING, RUNNING, DONE, ERROR, CANCELLED
        }

        /**
         * Set to CANCELLED from outside. load moves it from PENDING to RUNNING and then to DONE or
         * ERROR, but never overwrites CANCELLED with DONE.
         */
        public volatile TaskState state = TaskState.PENDING;
        /** The file's time, set by load. */
        public long lastModified;
        /**
         * Set only when load reads every track, or by the constructor that takes a playlist.
         */
        Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == TaskState.CANCELLED;
        }

        /** Reads the playlist; FileNotFoundException when the file is absent. */
        public void load(Context context, String filename) throws IOException {
            // A task cancelled before it starts leaves playlist untouched and its state CANCELLED.
            if (isCancelled()) {
                return;
            }
            state = TaskState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                lastModified = context.getFileStreamPath(filename).lastModified();
                // Java evaluates arguments left to right, so the id is read before the name,
                // matching the order that write uses.
                Playlist loaded = new Playlist(readString(in), readString(in));
                loaded.folder = readString(in);
                loaded.type = readString(in);
                loaded.description = readString(in);
                loaded.extra = readString(in);
                // The count comes from the file. A zero or negative count reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        // Returns with playlist unchanged and state still CANCELLED. The
                        // try-with-resources still closes the stream.
                        return;
                    }
                    loaded.tracks.add(new Track(readString(in), readString(in), readString(in), readString(in)));
                }
                playlist = loaded;
            }
            catch (IOException e) {
                state = TaskState.ERROR;
                throw e;
            }
            // If cancel came after the last track, playlist is already set but the state stays
            // CANCELLED.
            if (state == TaskState.RUNNING) {
                state = TaskState.DONE;
            }
        }

        /**
         * The caller owns the stream and must have set playlist. lastModified is not part of the
         * format.
         */
        public void write(DataOutputStream out) throws IOException {
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.folder);
            writeString(out, playlist.type);
            writeString(out, playlist.description);
            writeString(out, playlist.extra);
            out.writeInt(playlist.tracks.size());
            for (Track track : playlist.tracks) {
                writeString(out, track.file);
                writeString(out, track.title);
                writeString(out, track.description);
                writeString(out, track.type);
            }
        }

        /**
         * A boolean marker before each value lets null survive the round trip. writeUTF throws
         * UTFDataFormatException for a string longer than 65535 bytes once encoded.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) {
                out.writeUTF(value);
            }
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }
}
