package com.melrolio.StevenFurtickTeachings;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A podcast's list of episodes with its play position and modes. {@link PlaylistExpander} builds
 * one (from the track resource arrays), {@link PlaylistLoader} saves it as JSON in the app's files
 * and reads it back.
 * Two playlists match when they have the same playlistId and key; shuffle picks the
 * next track from one shared random sequence that {@link #reset()} starts again.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /** MANUAL: the listener asked for the next track; AUTOMATIC: the last one finished. */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    /** Where a playlist came from. MANUAL: put together by the app from its own list. */
    public enum Source { MANUAL }

    private static final long SHUFFLE_SEED = 35188L;

    private static Random shuffleRandom = new Random(SHUFFLE_SEED);

    public String name;
    public String playlistId;
    public String key;
    public Source source;
    public String folder;
    public String title;
    public String author;
    public String description;
    public String artwork;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** When the playlist was built (ms); the manager's max age is measured from it. */
    public long timestamp;
    public List<AudioItem> items;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private int currentIndex = -1;

    private Playlist(final PlaylistExpander expander) {
        name = expander.name;
        playlistId = expander.playlistId;
        key = expander.key;
        source = expander.source;
        folder = expander.folder;
        title = expander.title;
        author = expander.author;
        description = expander.description;
        artwork = expander.artwork;
        if (expander.order != null) {
            shuffleMode = expander.order;
        }
        if (expander.repeatMode != null) {
            repeatMode = expander.repeatMode;
        }
        timestamp = expander.timestamp;
        items = (expander.items != null) ? new ArrayList<>(expander.items) : new ArrayList<AudioItem>();
    }

    /**
     * Makes a playlist of what the loader read. The context is the one the loader read with.
     */
    public Playlist(final PlaylistLoader loader, final Context context) {
        name = loader.name;
        playlistId = loader.playlistId;
        key = loader.key;
        source = loader.source;
        folder = loader.folder;
        title = loader.title;
        author = loader.author;
        description = loader.description;
        artwork = loader.artwork;
        shuffleMode = loader.shuffleMode;
        repeatMode = loader.repeatMode;
        timestamp = loader.timestamp;
        items = new ArrayList<>(loader.items);
    }

    /**
     * Answers whether this app keeps its playlist saved between runs: true when the app's files
     * directory, where {@link PlaylistLoader} saves it, is there. It does not ask whether a saved
     * file exists yet: on a fresh install the screen asks the manager to load, hears that nothing
     * was found, and has the playlist expanded and saved.
     */
    public static boolean hasSaved(final Context context) {
        final File filesDir = context.getFilesDir();
        return (filesDir != null) && filesDir.isDirectory();
    }

    /**
     * Starts the shared shuffle sequence again.
     */
    public static void reset() {
        shuffleRandom = new Random(SHUFFLE_SEED);
    }

    public int size() {
        return (items != null) ? items.size() : 0;
    }

    public boolean isValidIndex(final int index) {
        return (index >= 0) && (index < size());
    }

    public AudioItem itemAt(final int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String uriAt(final int index) {
        final AudioItem item = itemAt(index);
        return (item != null) ? item.path : null;
    }

    public int indexOf(final String path) {
        for (int index = 0; index < size(); index++) {
            if (EqualityUtil.equal(items.get(index).path, path)) {
                return index;
            }
        }
        return -1;
    }

    public int currentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(final int index) {
        currentIndex = index;
    }

    public AudioItem currentItem() {
        return itemAt(currentIndex);
    }

    /**
     * The index of the track this playlist is at.
     */
    public boolean isActiveIndex(final int index) {
        return isValidIndex(index) && (index == currentIndex);
    }

    /**
     * The same playlist (same id and key), whatever its items and position.
     */
    public boolean matches(final Playlist other) {
        return (other != null) && EqualityUtil.equal(playlistId, other.playlistId) && EqualityUtil.equal(key, other.key);
    }

    /**
     * Moves to the next track. A finished track is played again when repeating one track; past the
     * last track it goes back to the first only when repeating all.
     * @return false when there is no next track (the index is then left alone).
     */
    public boolean advance(final AdvanceMode mode) {
        final int size = size();
        if (size == 0) {
            return false;
        }
        if ((mode == AdvanceMode.AUTOMATIC) && (repeatMode == RepeatMode.ONE_TRACK) && isValidIndex(currentIndex)) {
            return true;
        }
        int next = (shuffleMode == ShuffleMode.SHUFFLE) ? shuffleRandom.nextInt(size) : currentIndex + 1;
        if (next >= size) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            next = 0;
        }
        currentIndex = next;
        return true;
    }

    /**
     * Moves to the track before; before the first one it goes to the last when repeating all, and
     * stays on the first otherwise.
     * @return false when the playlist is empty.
     */
    public boolean previous() {
        final int size = size();
        if (size == 0) {
            return false;
        }
        int prev = currentIndex - 1;
        if (prev < 0) {
            prev = (repeatMode == RepeatMode.ALL_TRACKS) ? size - 1 : 0;
        }
        currentIndex = prev;
        return true;
    }

    // ***************** Loading and saving *****************

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's files. Its state may be set
     * to CANCELLING from another thread; a load then stops and ends CANCELLED.
     */
    public static class PlaylistLoader {

        public enum State { STARTED, RUNNING, CANCELLING, CANCELLED, FINISHED, ERROR }

        public volatile State state = State.STARTED;

        public String name;
        public String playlistId;
        public String key;
        public Source source;
        public String folder;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(final Playlist playlist) {
            name = playlist.name;
            playlistId = playlist.playlistId;
            key = playlist.key;
            source = playlist.source;
            folder = playlist.folder;
            title = playlist.title;
            author = playlist.author;
            description = playlist.description;
            artwork = playlist.artwork;
            shuffleMode = playlist.shuffleMode;
            repeatMode = playlist.repeatMode;
            timestamp = playlist.timestamp;
            if (playlist.items != null) {
                items = new ArrayList<>(playlist.items);
            }
        }

        public boolean isCancelled() {
            return (state == State.CANCELLING) || (state == State.CANCELLED);
        }

        /**
         * Reads the file of that name in the app's files.
         * @throws java.io.FileNotFoundException when there is no such file.
         * @throws IOException when it cannot be read or is not a playlist.
         */
        public void load(final Context context, final String fileName) throws IOException {
            if (stopIfCancelling()) {
                return;
            }
            state = State.RUNNING;
            try {
                final JSONObject json;
                try (InputStream in = context.openFileInput(fileName)) {
                    final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    final byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        bytes.write(buffer, 0, count);
                    }
                    json = new JSONObject(bytes.toString("UTF-8"));
                }
                name = string(json, "name");
                playlistId = string(json, "playlistId");
                key = string(json, "key");
                final String sourceName = string(json, "source");
                source = (sourceName != null) ? Source.valueOf(sourceName) : null;
                folder = string(json, "folder");
                title = string(json, "title");
                author = string(json, "author");
                description = string(json, "description");
                artwork = string(json, "artwork");
                shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                timestamp = json.getLong("timestamp");
                final JSONArray array = json.getJSONArray("items");
                items = new ArrayList<>(array.length());
                for (int index = 0; index < array.length(); index++) {
                    if (stopIfCancelling()) {
                        return;
                    }
                    final JSONObject itemJson = array.getJSONObject(index);
                    final AudioItem.Builder builder = new AudioItem.Builder();
                    builder.path = string(itemJson, "path");
                    builder.title = string(itemJson, "title");
                    builder.description = string(itemJson, "description");
                    builder.type = AudioItem.ItemType.valueOf(itemJson.getString("type"));
                    builder.artist = string(itemJson, "artist");
                    builder.album = string(itemJson, "album");
                    builder.date = string(itemJson, "date");
                    items.add(builder.build());
                }
            } catch (final IOException e) {
                state = State.ERROR;
                throw e;
            } catch (final JSONException | IllegalArgumentException e) {
                state = State.ERROR;
                throw new IOException("Not a playlist: " + fileName, e);
            }
            if (!stopIfCancelling()) {
                state = State.FINISHED;
            }
        }

        /**
         * Writes the playlist to the file of that name in the app's files, replacing it.
         */
        public void save(final Context context, final String fileName) throws IOException {
            state = State.RUNNING;
            try {
                final JSONObject json = new JSONObject();
                json.put("name", name);
                json.put("playlistId", playlistId);
                json.put("key", key);
                json.put("source", (source != null) ? source.name() : null);
                json.put("folder", folder);
                json.put("title", title);
                json.put("author", author);
                json.put("description", description);
                json.put("artwork", artwork);
                json.put("shuffleMode", shuffleMode.name());
                json.put("repeatMode", repeatMode.name());
                json.put("timestamp", timestamp);
                final JSONArray array = new JSONArray();
                for (final AudioItem item : items) {
                    final JSONObject itemJson = new JSONObject();
                    itemJson.put("path", item.path);
                    itemJson.put("title", item.title);
                    itemJson.put("description", item.description);
                    itemJson.put("type", item.type.name());
                    itemJson.put("artist", item.artist);
                    itemJson.put("album", item.album);
                    itemJson.put("date", item.date);
                    array.put(itemJson);
                }
                json.put("items", array);
                try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
            } catch (final IOException e) {
                state = State.ERROR;
                throw e;
            } catch (final JSONException e) {
                state = State.ERROR;
                throw new IOException("Could not write playlist: " + fileName, e);
            }
            state = State.FINISHED;
        }

        private boolean stopIfCancelling() {
            if (state == State.CANCELLING) {
                state = State.CANCELLED;
            }
            return state == State.CANCELLED;
        }

        /** A string member, or null when it was saved as null (absent). */
        private static String string(final JSONObject json, final String name) throws JSONException {
            return json.isNull(name) ? null : json.getString(name);
        }
    }

    // ***************** Building *****************

    /**
     * Builds a playlist: set the fields, add the tracks, then {@link #build()}. {@link #cancel()}
     * from another thread stops {@link #addTracks} between tracks.
     */
    public static class PlaylistExpander {

        public enum State { STARTED, RUNNING, CANCELLED, FINISHED }

        public volatile State state = State.STARTED;

        public String name;
        public String playlistId;
        public String key;
        public Source source;
        public String folder;
        public String title;
        public String author;
        public String description;
        public String artwork;
        public ShuffleMode order = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public long timestamp;
        public List<AudioItem> items;

        /**
         * An expander for the playlist of that screen; the playlist is named after the screen's
         * class.
         */
        public PlaylistExpander(final Context context) {
            this(null, context.getClass().getSimpleName());
        }

        public PlaylistExpander(final String playlistId, final String name) {
            this.playlistId = playlistId;
            this.name = name;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Adds a track per entry of the four arrays (file, title, description, type name), when
         * all four have the same length, and stamps the playlist with the time.
         */
        public PlaylistExpander addTracks(final String[] files, final String[] titles,
                                          final String[] descriptions, final String[] types) {
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            if (items == null) {
                items = new ArrayList<>();
            }
            if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                    && (files.length == titles.length) && (files.length == descriptions.length) && (files.length == types.length)) {
                for (int index = 0; index < files.length; index++) {
                    if (isCancelled()) {
                        return this;
                    }
                    final AudioItem.Builder itemBuilder = new AudioItem.Builder();
                    itemBuilder.path = files[index];
                    itemBuilder.title = titles[index];
                    itemBuilder.description = descriptions[index];
                    itemBuilder.type = AudioItem.ItemType.valueOf(types[index]);
                    items.add(itemBuilder.build());
                }
            }
            timestamp = System.currentTimeMillis();
            if (!isCancelled()) {
                state = State.FINISHED;
            }
            return this;
        }

        public Playlist build() {
            return new Playlist(this);
        }
    }
}
