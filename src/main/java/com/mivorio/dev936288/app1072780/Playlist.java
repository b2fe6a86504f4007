/*
 * Holds an ordered list of AudioItem tracks, a current index and an optional shuffled order, and
 * moves through them with next() and previous() according to the shuffle and repeat modes.
 * PlaylistExpander fills the same items list from resource arrays and remote M3U files, and
 * build() then copies its state into a plain Playlist. PlaylistLoader turns the fields, tracks and
 * order into a JSON file by reflection and reads them back. An index of -1 means no current track,
 * and order is followed only while its length still equals the item count.
 */
package com.mivorio.dev936288.app1072780;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its current track, play order, shuffle and repeat modes.
 * Built from a screen's four string arrays (files, titles, descriptions, track types) by a
 * PlaylistExpander, and written to and read from app storage as JSON by a PlaylistLoader.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: asked for, or the track played to its end. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    /** Track type of an entry that is a playlist (M3U) to be expanded into its tracks. */
    static final String TYPE_PLAYLIST = "playlist";

    public String id;
    public String name;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String websiteUrl;
    public String titleTemplate;
    public String authorTemplate;
    public String attributes;
    public String settings;
    public String metadata;
    public String extras;
    /** Asset folder that asset tracks are read from, the part of the cache key before '/'. */
    public String folder;
    /** The screen that owns the playlist. */
    public String className;
    /**
     * Has no default, so it stays null until set or read back from JSON by its enum name.
     */
    public LoadMode loadMode;
    /**
     * Both modes are saved as enum names and read back with Enum.valueOf.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** Play state as last seen from AudioService, for showing rows; not saved. */
    public transient AudioService.State playerState = AudioService.State.Stopped;

    /**
     * Track list in display order; currentIndex and the entries of order are indexes into it.
     */
    List<AudioItem> items = new ArrayList<>();
    /** Shuffled play order as item indexes; null plays in list order. */
    int[] order;
    /**
     * -1 means no current track. From -1, next() starts at the first step of the play order and
     * previous() goes to the last step.
     */
    int currentIndex = -1;

    /** Called before playlists are compared; there is no shared state to set up. */
    public static void prepare() {
    }

    /**
     * Whether the screen's arrays hold an entry that must be expanded off the main thread by the
     * playlist manager (a playlist file fetched over the network).
     */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Walks both arrays only as far as the shorter one, so a type with no file entry is
        // ignored. The file values themselves are not inspected, and the match on "playlist"
        // ignores case.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (TYPE_PLAYLIST.equalsIgnoreCase(types[i])) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        // Also rejects -1, so the no-current-track value never reaches items.get().
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        // Out-of-range indexes, including -1, give null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even while currentIndex is -1, so no row shows as current
        // when nothing is selected.
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Returns the first match, so with duplicate tracks the earlier index wins;
            // AudioItem.matches decides what counts as equal.
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Items without a URL are passed over, and a null argument matches nothing.
            if (items.get(i).url != null && items.get(i).url.equals(url)) {
                return i;
            }
        }
        return -1;
    }

    /** Describes the same playlist: same id. */
    public boolean isSameAs(Playlist other) {
        // Two playlists without an id are never the same, even if all their other fields are
        // equal.
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same instance. */
    public boolean isIdenticalTo(Playlist other) {
        return this == other;
    }

    /** Same tracks in the same play order. */
    public boolean hasSameOrder(Playlist other) {
        // Different lengths fail at once. Otherwise items are compared step by step, each playlist
        // through its own play order, so a shuffled list equals an unshuffled one only if its
        // order lays the items out the same way.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < size(); i++) {
            if (!getItem(playIndex(i)).matches(other.getItem(other.playIndex(i)))) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new random play order. */
    public void shuffle() {
        // Builds the identity permutation 0..n-1 and shuffles it, so three items could give order
        // [2, 0, 1]. Neither shuffleMode nor currentIndex changes, so the new order is followed
        // only under SHUFFLE, and the current track keeps its item index.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            shuffled.add(i);
        }
        Collections.shuffle(shuffled);
        order = new int[shuffled.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = shuffled.get(i);
        }
    }

    /** The item index played at the given step of the play order. */
    private int playIndex(int step) {
        // The order array is used only under SHUFFLE and only while its length matches the item
        // count. After items are added or removed, play falls back to list order until shuffle()
        // runs again. With order [2, 0, 1], step 0 plays item 2.
        return shuffleMode == ShuffleMode.SHUFFLE && order != null && order.length == items.size() ? order[step] : step;
    }

    private int currentStep() {
        // Maps the item index back to its step by linear search. It gives -1 when currentIndex is
        // -1 or names no item, so next() then starts at step 0.
        for (int step = 0; step < items.size(); step++) {
            if (playIndex(step) == currentIndex) {
                return step;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A track that ended is played again under ONE_TRACK;
     * past the last track the list starts over only under ALL_TRACKS.
     *
     * @return false when there is no next track; the current index then stays.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a track that ended stays current, and true tells the caller to play it
        // again; a MANUAL advance still moves on.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // Example with three items in list order: from index 2, step 3 is past the end. Under OFF
        // or ONE_TRACK this returns false and index 2 stays, while ALL_TRACKS wraps to index 0.
        int step = currentStep() + 1;
        if (step >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            step = 0;
        }
        currentIndex = playIndex(step);
        return true;
    }

    /**
     * Moves to the previous track in play order; before the first one the list wraps to the
     * last only under ALL_TRACKS.
     */
    public boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int step = currentStep() - 1;
        if (step < 0) {
            // With no current track, currentStep() is -1 and step is -2, so the list starts at its
            // last step whatever the repeat mode. From the first step, only ALL_TRACKS wraps.
            if (repeatMode != RepeatMode.ALL_TRACKS && currentIndex != -1) {
                return false;
            }
            step = items.size() - 1;
        }
        currentIndex = playIndex(step);
        return true;
    }

    /** Copies the saved fields (all but static and transient ones) of a Playlist or AudioItem. */
    private static void writeFields(Object from, Class<?> type, JSONObject to) throws JSONException {
        try {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // transient keeps playerState out of the file.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers)) {
                    continue;
                }
                Object value = field.get(from);
                // Only enums (as their names), Strings and boxed int values are written. Null
                // values fail both instanceof tests and are left out. Fields of other types, such
                // as items and order, are skipped, which is why save() writes those itself.
                if (value instanceof Enum) {
                    to.put(field.getName(), ((Enum<?>) value).name());
                } else if (value instanceof String || value instanceof Integer) {
                    to.put(field.getName(), value);
                }
            }
        } catch (IllegalAccessException e) {
            // Wrapped so that the method throws only JSONException.
            throw new JSONException(e.toString());
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void readFields(JSONObject from, Class<?> type, Object to) throws JSONException {
        try {
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                // Keys missing from the JSON leave the field at its current value, so defaults
                // such as SEQUENTIAL and -1 hold for files that lack those keys.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || !from.has(field.getName())) {
                    continue;
                }
                Class<?> fieldType = field.getType();
                // Values must match what writeFields wrote: an enum name the enum does not know
                // makes Enum.valueOf throw IllegalArgumentException. Fields of other types, such
                // as the List under the "items" key, are passed over here.
                if (fieldType.isEnum()) {
                    field.set(to, Enum.valueOf((Class<Enum>) fieldType, from.getString(field.getName())));
                } else if (fieldType == String.class) {
                    field.set(to, from.getString(field.getName()));
                } else if (fieldType == int.class) {
                    field.setInt(to, from.getInt(field.getName()));
                }
            }
        } catch (IllegalAccessException e) {
            throw new JSONException(e.toString());
        }
    }

    /**
     * Builds a playlist from a screen's arrays. On the main thread a screen builds a seed (or a
     * fixed list) with the Context constructor; a playlist manager expands with the (id, name)
     * constructor on its worker thread, where cancel() stops the work between entries.
     */
    public static class PlaylistExpander extends Playlist {
        /** Id of the built playlist, "folder/name". */
        public String cacheKey;
        /**
         * volatile because cancel() and the state queries may be called from a thread other than
         * the one running addTracks().
         */
        private volatile boolean started;
        private volatile boolean finished;
        private volatile boolean cancelled;

        /**
         * The context is not used; the expander starts with no id or name.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        /**
         * Adds one track per entry; an entry of type "playlist" is an M3U file, fetched and
         * replaced by the tracks it lists (#EXTINF length -1 marks a live stream).
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Set before the loop so isRunning() turns true at once. finished is set in finally,
            // so it also turns true when an entry throws.
            started = true;
            try {
                // Cancellation is checked before each entry; entries already added are kept.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    // A titles, descriptions or types array shorter than files gives null for the
                    // missing values, and a null type is never a playlist.
                    String title = i < titles.length ? titles[i] : null;
                    String description = i < descriptions.length ? descriptions[i] : null;
                    String type = i < types.length ? types[i] : null;
                    if (TYPE_PLAYLIST.equalsIgnoreCase(type)) {
                        addPlaylistFile(files[i], description);
                    } else {
                        items.add(new AudioItem(title, description, files[i], AudioItem.Source.forType(type, files[i])));
                    }
                }
            } finally {
                finished = true;
            }
            return this;
        }

        private void addPlaylistFile(String address, String description) {
            try {
                // The playlist address is kept as base so that relative entries resolve against
                // it.
                URL base = new URL(address);
                HttpURLConnection connection = (HttpURLConnection) base.openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                String entryTitle = null;
                boolean live = false;
                // HttpURLConnection throws from getInputStream on a 4xx or 5xx status. That ends
                // in the IOException handler below, and this file then adds no tracks.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
                    // Cancellation is also checked between lines, so a long file can be left part
                    // way; tracks read so far stay in items.
                    for (String line; !cancelled && (line = reader.readLine()) != null; ) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:")) {
                            int comma = line.indexOf(',');
                            // A negative length such as "#EXTINF:-1,Radio" marks a live stream
                            // titled "Radio". With no comma the title is null, and the entry line
                            // becomes the title.
                            live = line.startsWith("#EXTINF:-");
                            entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            try {
                                // A relative path is resolved against the playlist's own address,
                                // and an absolute one is taken as it is.
                                String url = new URL(base, line).toString();
                                items.add(new AudioItem(entryTitle != null ? entryTitle : line, description, url,
                                        live ? AudioItem.Source.STREAM : AudioItem.Source.REMOTE));
                            } catch (MalformedURLException e) {
                                // A line that is no address is skipped; the other entries are kept.
                            }
                            // The #EXTINF data belongs to this entry only. A next entry without
                            // its own #EXTINF gets its line as title and REMOTE as source.
                            entryTitle = null;
                            live = false;
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (IOException e) {
                // An unreachable playlist adds no tracks; the others are kept.
                e.printStackTrace();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isPending() {
            // The state queries read as pending before addTracks(), running during it, and neither
            // afterwards, whether it ended normally, threw or was cancelled.
            return !started;
        }

        public boolean isRunning() {
            return started && !finished;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            try {
                // Copies every instance field declared by Playlist by reference, transient
                // playerState included. Fields declared only by the expander, such as cacheKey and
                // the flags, are not copied, and the order array is shared with the expander.
                for (Field field : Playlist.class.getDeclaredFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        field.set(playlist, field.get(this));
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            // cacheKey overrides any id given to the constructor.
            if (cacheKey != null) {
                playlist.id = cacheKey;
            }
            // For an id "rock/best" the folder becomes "rock". An id with no slash, or one
            // starting with a slash, leaves folder as copied.
            int slash = playlist.id != null ? playlist.id.indexOf('/') : -1;
            if (slash > 0) {
                playlist.folder = playlist.id.substring(0, slash);
            }
            // items is replaced by a copy of the list, so tracks added to the expander later do
            // not appear in the built playlist.
            playlist.items = new ArrayList<>(items);
            return playlist;
        }
    }

    /** Writes a playlist to, and reads it from, a JSON file in app storage with its save time. */
    public static class PlaylistLoader {
        public enum LoadState { IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile so a state written on one thread, such as CANCELLED set from outside to stop
         * load(), is seen on the loading thread.
         */
        public volatile LoadState loadState = LoadState.IDLE;
        /** When the file read was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Kept from load() until getPlaylist() turns it into a Playlist.
         */
        private JSONObject json;

        public PlaylistLoader() {
            this(null);
        }

        /**
         * A loader without a playlist can only load, since save() reads its fields from this
         * playlist.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        public boolean isSaving() {
            return loadState == LoadState.SAVING;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return loadState == LoadState.FAILED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; unreadable content is
         * reported by hasFailed().
         */
        public void load(Context context, String filename) throws IOException {
            loadState = LoadState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check follows each read, so a cancel stops reading after the chunk in
                // hand, and that chunk is not kept.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns with state CANCELLED and json as it was before, so
            // getPlaylist() is not meant to follow it.
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a numeric timestamp key fails here just like malformed JSON and
                // ends FAILED.
                timestamp = json.getLong("timestamp");
                loadState = LoadState.DONE;
            } catch (JSONException e) {
                loadState = LoadState.FAILED;
            }
        }

        /** The playlist read by load(). */
        public Playlist getPlaylist(Context context) throws IOException {
            // Needs a load() that ended DONE, since it reads the json that load() kept; the
            // context is not used. Top-level keys fill the Playlist fields, each element of
            // "items" fills a new AudioItem, and the optional "order" array becomes the shuffle
            // order.
            try {
                Playlist result = new Playlist();
                readFields(json, Playlist.class, result);
                JSONArray tracks = json.getJSONArray("items");
                for (int i = 0; i < tracks.length(); i++) {
                    AudioItem item = new AudioItem();
                    readFields(tracks.getJSONObject(i), AudioItem.class, item);
                    result.items.add(item);
                }
                // optJSONArray gives null for a missing key, so a playlist saved without a shuffle
                // order reads back with order null.
                JSONArray order = json.optJSONArray("order");
                if (order != null) {
                    result.order = new int[order.length()];
                    for (int i = 0; i < order.length(); i++) {
                        result.order[i] = order.getInt(i);
                    }
                }
                return result;
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            // Writes one JSON object: the Playlist fields written by writeFields, an "items" array
            // of track objects, "order" only when a shuffle order exists, and "timestamp" with the
            // current time, which load() requires.
            loadState = LoadState.SAVING;
            try {
                JSONObject out = new JSONObject();
                writeFields(playlist, Playlist.class, out);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    JSONObject track = new JSONObject();
                    writeFields(item, AudioItem.class, track);
                    tracks.put(track);
                }
                out.put("items", tracks);
                if (playlist.order != null) {
                    JSONArray order = new JSONArray();
                    for (int index : playlist.order) {
                        order.put(index);
                    }
                    out.put("order", order);
                }
                out.put("timestamp", System.currentTimeMillis());
                // MODE_PRIVATE replaces any earlier file of the same name with the whole new
                // content.
                try (OutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes("UTF-8"));
                }
                loadState = LoadState.DONE;
            } catch (JSONException | IOException e) {
                loadState = LoadState.FAILED;
                // Either failure leaves state FAILED and is rethrown as IOException, with JSON
                // errors wrapped.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }
    }
}
