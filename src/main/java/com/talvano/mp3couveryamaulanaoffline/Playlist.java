/*
 * Holds a fixed, ordered list of AudioItem tracks and moves through it. It keeps a current index
 * and, while shuffling, a permutation of indices that advance() and previous() step through in
 * place of the list order. PlaylistExpander collects tracks in one of two ways: straight from
 * string resource arrays, or by downloading each remote .m3u/.pls over HttpURLConnection and
 * parsing it into tracks. Its build() then copies its settings and metadata into a new Playlist.
 * PlaylistFile turns a Playlist into a JSON object and back, writing through a temporary file and
 * reading the whole file before parsing. The expander and the file loader both expose volatile
 * flags, so another thread can cancel work running on a worker thread and poll its state.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks of one screen with the play position, the shuffle and repeat modes and the player
 * state shown in the list. Built by a {@link PlaylistExpander}: on the screen from the four
 * resource arrays, or in a playlist manager, which also fetches the remote .m3u/.pls entries and
 * puts their tracks in their place. A {@link PlaylistFile} saves and loads it as JSON in the app's
 * files.
 * <p>
 * Track types in the resource arrays: "asset" (a file under assets/&lt;folder&gt;/), "remote" (an
 * http(s) audio file), "stream" (a live stream) and "playlist" (a remote .m3u or .pls to expand).
 */
public class Playlist {
    /**
     * SHUFFLE makes advance() and previous() follow the order array instead of the list order.
     */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /**
     * ONE_TRACK holds the track only on an AUTOMATIC advance; ALL_TRACKS wraps past the last
     * track.
     */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * MANUAL is the user's Next; AUTOMATIC is the end of a track.
     */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    /**
     * How the playlist was made: AUTOMATIC = from the screen's resource arrays.
     */
    public enum Source {
        AUTOMATIC
    }

    /** The playlist's id, which is its asset folder (managers send it as PLAYLIST_ID). */
    public String id;
    public String title;
    /** Folder of the bundled assets, e.g. "Audio324075/playlist_...": an asset's uri is relative to it. */
    public String folder;
    /** The screen the playlist belongs to. */
    public String className;
    public Source source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Starts as Stopped, and nothing in this class changes it afterwards; PlaylistFile neither
     * saves nor restores it.
     */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /** Metadata that the playlist managers carry over from the base playlist when expanding. */
    public String description, genre, author, artwork, version, createdTime, updatedTime, sourceUrl,
            sourcePath, sourceId, sourceType, loadedAt, sortOrder, recursive, filter, maxCount;

    /**
     * One generator shared by every playlist's shuffle().
     */
    private static final Random RANDOM = new Random();

    /**
     * A private copy made in the constructor. No method adds or removes tracks afterwards, so an
     * index stays valid for the object's whole life.
     */
    private final List<AudioItem> items;
    /**
     * Invariant: -1 exactly when items is empty and a valid index otherwise, since the constructor
     * starts at 0 and setCurrentIndex() rejects anything out of range.
     */
    private int currentIndex;
    /** Play order while shuffling: item indices, the track current at shuffle() first. */
    private int[] order;

    /**
     * Package-private, so code elsewhere gets a Playlist from PlaylistExpander.build() or
     * PlaylistFile.read(). The list is copied, so later changes to the caller's list never reach
     * the playlist.
     */
    Playlist(List<AudioItem> items) {
        this.items = new ArrayList<>(items);
        currentIndex = this.items.isEmpty() ? -1 : 0;
    }

    public int size() {
        return items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when the playlist is empty.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range is ignored.
     */
    public void setCurrentIndex(int index) {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * Compares with AudioItem.isSameAs and returns the first match, or -1 when there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A null uri never matches, not even an item whose uri is null. The first equal uri wins, so
     * any later duplicate is never returned.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (uri != null && uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a new random play order that starts with the current track.
     */
    public void shuffle() {
        // Gathers every index except the current one. For an empty list there is nothing to
        // gather, and order ends up as an empty array.
        List<Integer> rest = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                rest.add(i);
            }
        }
        Collections.shuffle(rest, RANDOM);
        // Example: four tracks with current 2 give rest [0, 1, 3], shuffled perhaps to [3, 0, 1].
        // Order then becomes [2, 3, 0, 1], with the current track at position 0.
        order = new int[items.size()];
        int k = 0;
        if (isValidIndex(currentIndex)) {
            order[k++] = currentIndex;
        }
        for (int i : rest) {
            order[k++] = i;
        }
    }

    /**
     * Moves to the next track in play order. At the end of a track (AUTOMATIC) with ONE_TRACK
     * repeat it stays on the same track. Past the last track it wraps to the first when repeating
     * ALL_TRACKS or when the user asked (MANUAL); otherwise it stays and returns false.
     */
    public boolean advance(AdvanceType type) {
        int n = items.size();
        if (n == 0) {
            return false;
        }
        // Repeat-one holds only on AUTOMATIC, so a MANUAL Next still moves on in ONE_TRACK mode.
        if (type == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        int[] playOrder = playOrder();
        // The step is taken in play-order positions, not item indices. If the current index is
        // missing from the order, positionOf gives -1, which makes next 0, the first track of the
        // order.
        int next = positionOf(currentIndex, playOrder) + 1;
        // Example, sequential with three tracks on index 2: next is 3, so AUTOMATIC with OFF
        // returns false and keeps index 2, while MANUAL or ALL_TRACKS wraps to 0.
        if (next >= n) {
            if (repeatMode != RepeatMode.ALL_TRACKS && type != AdvanceType.MANUAL) {
                return false;
            }
            next = 0;
        }
        // Shuffled example: with order [2, 3, 0, 1] and current 0, the position is 2. So next is
        // 3, and the current index becomes order[3] = 1.
        currentIndex = playOrder != null ? playOrder[next] : next;
        return true;
    }

    /**
     * Moves back one track in play order, wrapping from the first to the last.
     */
    public void previous() {
        int n = items.size();
        if (n == 0) {
            return;
        }
        int[] playOrder = playOrder();
        // Ignores the repeat mode. Position 0, or a missing index (-1), goes to position n - 1;
        // e.g. with order [2, 3, 0, 1], current 2 steps back to order[3] = 1.
        int prev = positionOf(currentIndex, playOrder) - 1;
        if (prev < 0) {
            prev = n - 1;
        }
        currentIndex = playOrder != null ? playOrder[prev] : prev;
    }

    /**
     * The shuffled order while shuffling (made on first use), null for the sequential order.
     */
    private int[] playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return null;
        }
        // A length mismatch also rebuilds the order, so it never points past the list. Each
        // rebuild starts from whichever track is current at that moment.
        if (order == null || order.length != items.size()) {
            shuffle();
        }
        return order;
    }

    /**
     * Maps an item index to its position in the play order; in sequential order the two are the
     * same number.
     */
    private static int positionOf(int index, int[] playOrder) {
        if (playOrder == null) {
            return index;
        }
        for (int k = 0; k < playOrder.length; k++) {
            if (playOrder[k] == index) {
                return k;
            }
        }
        return -1;
    }

    /**
     * The same playlist as another instance: the same id and the same tracks in the same order.
     */
    public boolean isSame(Playlist other) {
        // Two null ids count as equal. Tracks are compared only by uri through hasSameItems, so
        // titles and stream types don't matter.
        return other != null && (id == null ? other.id == null : id.equals(other.id)) && hasSameItems(other);
    }

    /**
     * This very playlist object.
     */
    public boolean matches(Object other) {
        // Identity only, unlike isSame(), which compares contents.
        return this == other;
    }

    /**
     * The same track uris in the same order.
     */
    public boolean hasSameItems(Playlist other) {
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            String uri = items.get(i).uri;
            // Null-aware: two null uris at the same position are equal, but a null against a
            // non-null is not.
            if (uri == null ? other.items.get(i).uri != null : !uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the track list has a "playlist" entry (or a .m3u/.pls file), which a playlist
     * manager must expand.
     */
    public static boolean isExpandable(Context context, int trackTypesResId, int filesResId) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesResId);
        String[] files = res.getStringArray(filesResId);
        // Walks to the length of the longer array. at() turns a missing or null entry into "",
        // which is neither the "playlist" type nor a .m3u/.pls path.
        for (int i = 0; i < Math.max(types.length, files.length); i++) {
            if (isPlaylistEntry(at(types, i), at(files, i))) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistEntry(String type, String file) {
        if ("playlist".equals(type)) {
            return true;
        }
        // Locale.US keeps the lower-casing independent of the device language. The query is cut
        // off first, so "list.M3U?x=1" still ends in .m3u.
        String path = file.toLowerCase(Locale.US);
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        return path.endsWith(".m3u") || path.endsWith(".pls");
    }

    private static AudioItem.StreamType streamTypeOf(String type, String file) {
        if ("asset".equals(type)) {
            return AudioItem.StreamType.ASSET;
        } else if ("stream".equals(type)) {
            return AudioItem.StreamType.STREAM;
        } else if ("remote".equals(type) || "playlist".equals(type)) {
            return AudioItem.StreamType.REMOTE;
        }
        return file.startsWith("http://") || file.startsWith("https://")
                ? AudioItem.StreamType.REMOTE : AudioItem.StreamType.ASSET;
    }

    /**
     * Lets the parallel arrays differ in length: a short array, a null array or a null element
     * yields "" instead of throwing.
     */
    private static String at(String[] values, int i) {
        return values != null && i < values.length && values[i] != null ? values[i] : "";
    }

    /**
     * Builds a playlist. On a screen: new PlaylistExpander(context), set folder, source, modes and
     * className, addTracks from the resource arrays, build(). In a playlist manager:
     * new PlaylistExpander(id, title), copy the metadata, expand(the arrays' strings), build(),
     * which is null when the expansion failed or was cancelled.
     */
    public static class PlaylistExpander {
        public String folder;
        public Source source;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String className;

        public String description, genre, author, artwork, version, createdTime, updatedTime, sourceUrl,
                sourcePath, sourceId, sourceType, loadedAt, sortOrder, recursive, filter, maxCount;

        /**
         * Null for a screen's expander; build() then takes the folder as the id.
         */
        private final String id;
        private final String title;
        /**
         * Filled by addTracks() and expand() in call order. The Playlist constructor copies it, so
         * two build() calls give independent playlists.
         */
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * These flags are volatile because expand() runs on a worker thread while cancel() and the
         * isX() polls come from another thread.
         */
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private volatile boolean failed;
        /**
         * The open fetch, published so cancel() can disconnect it from another thread; null
         * between fetches.
         */
        private volatile HttpURLConnection connection;

        /**
         * Only the screen's class name is taken from the context; id and title stay null.
         */
        public PlaylistExpander(Context context) {
            this(null, null);
            className = context.getClass().getName();
        }

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Adds one track per entry of the four string arrays, as they are.
         */
        public PlaylistExpander addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                          int trackTypesResId) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesResId);
            String[] titles = res.getStringArray(titlesResId);
            String[] descriptions = res.getStringArray(descriptionsResId);
            String[] types = res.getStringArray(trackTypesResId);
            // Loops over files, so extra titles, descriptions or types are ignored and missing
            // ones become "". Playlist entries are not fetched here; they become REMOTE items that
            // point at the playlist file itself.
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], streamTypeOf(at(types, i), files[i])));
            }
            return this;
        }

        /**
         * Adds the tracks of the four arrays, fetching each remote .m3u/.pls entry and putting its
         * tracks in its place. Runs on the caller's thread; a failed fetch makes build() return
         * null, and cancel() stops it.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // From here on the expander is no longer pending, and running stays true until the
            // finally block, even when an error is thrown.
            pending = false;
            running = true;
            try {
                // Cancel is checked once per entry. A cancel during a fetch is seen inside
                // fetch(), and its disconnect or InterruptedIOException lands in the catch below.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = at(trackTypes, i);
                    if (isPlaylistEntry(type, files[i])) {
                        // A fetched playlist's tracks take the entry's place in the order: one
                        // entry becomes any number of tracks, possibly none.
                        items.addAll(fetch(files[i], at(titles, i), at(descriptions, i)));
                    } else {
                        items.add(new AudioItem(at(titles, i), at(descriptions, i), files[i], streamTypeOf(type, files[i])));
                    }
                }
            } catch (IOException e) {
                if (!cancelled) {
                    e.printStackTrace();
                    failed = true;
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled. Its id is the given id
         * or else the folder, and its folder the given folder or else the id.
         */
        public Playlist build() {
            // Checked at build time, so a cancel that arrives after expand() returned still yields
            // null.
            if (cancelled || failed) {
                return null;
            }
            Playlist playlist = new Playlist(items);
            // Example: a manager's expander with id "a" and no folder builds id "a" and folder
            // "a". A screen's expander with folder "f" and a null id builds id "f" and folder "f".
            playlist.id = id != null ? id : folder;
            playlist.title = title;
            playlist.folder = folder != null ? folder : id;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.className = className;
            playlist.description = description;
            playlist.genre = genre;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.version = version;
            playlist.createdTime = createdTime;
            playlist.updatedTime = updatedTime;
            playlist.sourceUrl = sourceUrl;
            playlist.sourcePath = sourcePath;
            playlist.sourceId = sourceId;
            playlist.sourceType = sourceType;
            playlist.loadedAt = loadedAt;
            playlist.sortOrder = sortOrder;
            playlist.recursive = recursive;
            playlist.filter = filter;
            playlist.maxCount = maxCount;
            return playlist;
        }

        /**
         * Stops a running expansion; a fetch under way is disconnected.
         */
        public void cancel() {
            // The flag is set before the disconnect, so the worker, once its read breaks, sees
            // cancelled and does not record a failure.
            cancelled = true;
            // Read once into a local, because fetch() may clear the field between the null check
            // and the disconnect.
            HttpURLConnection c = connection;
            if (c != null) {
                try {
                    c.disconnect();
                } catch (RuntimeException e) {
                    // the worker thread reports the broken fetch
                }
            }
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Made but not yet expanding. */
        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        /**
         * Downloads one playlist file and parses it; relative entries inside it are resolved
         * against location.
         */
        private List<AudioItem> fetch(String location, String title, String description) throws IOException {
            URL base = new URL(location);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            // Published before any network work, so cancel() can break even the connect.
            connection = c;
            try {
                c.setConnectTimeout(10000);
                c.setReadTimeout(20000);
                // A cancel that came after the loop's check is caught here, before
                // getResponseCode() makes the request.
                if (cancelled) {
                    throw new InterruptedIOException("cancelled");
                }
                int code = c.getResponseCode();
                // Any status other than 200 becomes an IOException, which fails the whole
                // expansion.
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + location);
                }
                List<String> lines = new ArrayList<>();
                try (BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    String line;
                    // Lines are trimmed and blank ones dropped, so the parsers never see empty or
                    // padded lines. A cancel stops the read early; the partial lines are still
                    // parsed, but build() returns null anyway.
                    while ((line = in.readLine()) != null && !cancelled) {
                        line = line.trim();
                        if (line.length() > 0) {
                            lines.add(line);
                        }
                    }
                }
                // PLS is recognised by the url path or by a "[playlist]" first line; everything
                // else is parsed as M3U.
                boolean pls = base.getPath().toLowerCase(Locale.US).endsWith(".pls")
                        || (!lines.isEmpty() && lines.get(0).equalsIgnoreCase("[playlist]"));
                return pls ? parsePls(base, lines, title, description) : parseM3u(base, lines, title, description);
            } finally {
                // Cleared before disconnecting, so a later cancel() never touches a finished
                // connection.
                connection = null;
                c.disconnect();
            }
        }

        /**
         * "#EXTINF:seconds,title" names the entry below it; -1 seconds marks a live stream.
         */
        private static List<AudioItem> parseM3u(URL base, List<String> lines, String title, String description)
                throws IOException {
            // entryTitle and length carry from an #EXTINF line to the next non-comment line and
            // are then reset. A url without its own #EXTINF therefore gets no title or length.
            List<AudioItem> result = new ArrayList<>();
            String entryTitle = null;
            String length = null;
            for (String line : lines) {
                if (line.startsWith("#EXTINF:")) {
                    String info = line.substring(8);
                    int comma = info.indexOf(',');
                    // The length is the text before the comma, cut at the first whitespace to drop
                    // attributes. "#EXTINF:123 tvg-id=x,Song" gives length "123" and title "Song";
                    // "#EXTINF:-1,Radio" gives "-1" and "Radio".
                    length = (comma >= 0 ? info.substring(0, comma) : info).trim().split("\\s+")[0];
                    entryTitle = comma >= 0 ? info.substring(comma + 1).trim() : null;
                } else if (!line.startsWith("#")) {
                    result.add(entry(base, line, entryTitle, length, title, description));
                    entryTitle = null;
                    length = null;
                }
            }
            return result;
        }

        /**
         * "FileN=", "TitleN=" and "LengthN=" lines, in the order of N; length -1 marks a live stream.
         */
        private static List<AudioItem> parsePls(URL base, List<String> lines, String title, String description)
                throws IOException {
            // TreeMap keeps the entries sorted by N, so File1 comes before File2 whatever order
            // the lines are in.
            Map<Integer, String[]> entries = new TreeMap<>();
            String[] keys = {"file", "title", "length"};
            for (String line : lines) {
                int eq = line.indexOf('=');
                // Lines with no '=' or beginning with '=' are skipped, and so is the [playlist]
                // header.
                if (eq <= 0) {
                    continue;
                }
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                for (int k = 0; k < keys.length; k++) {
                    // The key must be a known prefix followed only by digits. "File2" is file
                    // entry 2, but "FileName" or a bare "File" match nothing, and NumberOfEntries
                    // matches no prefix.
                    if (key.startsWith(keys[k]) && key.length() > keys[k].length()
                            && key.substring(keys[k].length()).matches("\\d+")) {
                        // All lines with the same N fill one shared array: slot 0 holds the file,
                        // 1 the title and 2 the length, following the order of keys.
                        int n = Integer.parseInt(key.substring(keys[k].length()));
                        String[] entry = entries.get(n);
                        if (entry == null) {
                            entry = new String[3];
                            entries.put(n, entry);
                        }
                        entry[k] = line.substring(eq + 1).trim();
                    }
                }
            }
            List<AudioItem> result = new ArrayList<>();
            for (String[] entry : entries.values()) {
                // Entries with no File line, or an empty one, are dropped; a missing title or
                // length stays null for entry().
                if (entry[0] != null && entry[0].length() > 0) {
                    result.add(entry(base, entry[0], entry[1], entry[2], title, description));
                }
            }
            return result;
        }

        /**
         * One expanded track: its url resolved against the playlist's, its own title or else its
         * file name or else the playlist entry's title, and the entry's description.
         */
        private static AudioItem entry(URL base, String location, String entryTitle, String length,
                                       String title, String description) throws IOException {
            // Resolves relative locations: base .../radio/list.pls with "a.mp3" gives
            // .../radio/a.mp3, and an absolute url stands as is. A malformed one throws
            // MalformedURLException, an IOException, which fails the expansion.
            String uri = new URL(base, location).toString();
            if (entryTitle == null || entryTitle.length() == 0) {
                // Falls back to the last path segment. A path that is empty or ends in "/" gives
                // "", so the playlist entry's own title is used instead.
                String path = new URL(uri).getPath();
                entryTitle = path.substring(path.lastIndexOf('/') + 1);
                if (entryTitle.length() == 0) {
                    entryTitle = title;
                }
            }
            // Only a length starting with "-" (such as -1) marks a live stream; a missing length
            // means REMOTE.
            boolean live = length != null && length.startsWith("-");
            return new AudioItem(entryTitle, description, uri,
                    live ? AudioItem.StreamType.STREAM : AudioItem.StreamType.REMOTE);
        }
    }

    /**
     * The saved playlist: a JSON file in the app's files folder. To load: new PlaylistFile(),
     * open(context, name) (FileNotFoundException when there is none), check isCancelled() and
     * isFailed(), the file's age from timestamp, then read(context). To save: new
     * PlaylistFile(playlist), write(context, name). Setting cancelMode to CANCELLED cancels.
     */
    public static class PlaylistFile {
        /**
         * state moves among these values, and CANCELLED is also the value callers put in
         * cancelMode to ask for a cancel.
         */
        public enum LoaderState {
            IDLE, LOADING, SAVING, DONE, FAILED, CANCELLED
        }

        /** Set to CANCELLED (from any thread) to cancel the load or save. */
        public volatile LoaderState cancelMode;
        /** The file's last-modified time in milliseconds, known after open(). */
        public long timestamp;

        /**
         * Written by open(), read() and write(); volatile so another thread can poll isLoading(),
         * isSaving() and isFailed().
         */
        private volatile LoaderState state = LoaderState.IDLE;
        /**
         * Null when made for loading; only write() uses it.
         */
        private final Playlist playlist;
        /**
         * The parsed file, kept from open() until read().
         */
        private JSONObject json;

        public PlaylistFile() {
            this(null);
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reflects only cancelMode, so it is true as soon as a cancel is asked, before open() or
         * write() has noticed it.
         */
        public boolean isCancelled() {
            return cancelMode == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isLoading() {
            return state == LoaderState.LOADING;
        }

        public boolean isSaving() {
            return state == LoaderState.SAVING;
        }

        /**
         * Reads and parses the file. Throws FileNotFoundException when there is no such file and
         * IOException when it can't be read or is not a saved playlist.
         */
        public void open(Context context, String filename) throws IOException {
            // LOADING is replaced by DONE, CANCELLED or FAILED on every way out of this method.
            state = LoaderState.LOADING;
            try {
                // The name is relative to the app's private files folder.
                File file = new File(context.getFilesDir(), filename);
                if (!file.isFile()) {
                    throw new FileNotFoundException(file.getPath());
                }
                // Set before reading, so timestamp is known even if the read then fails or is
                // cancelled.
                timestamp = file.lastModified();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int n;
                    // read() returns -1 at end of file. The loop also stops as soon as a cancel is
                    // seen, leaving a partial buffer that is thrown away below.
                    while ((n = in.read(buffer)) > 0 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                }
                if (isCancelled()) {
                    state = LoaderState.CANCELLED;
                    return;
                }
                // Parsed only after the whole file is read; bad JSON becomes an IOException below,
                // with state FAILED.
                json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a saved playlist: " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist of the opened file; null when nothing was opened or the load was cancelled.
         */
        public Playlist read(Context context) throws IOException {
            // json stays null until an open() succeeds, so a read before open or after a failed
            // open returns null.
            if (json == null || isCancelled()) {
                return null;
            }
            try {
                JSONArray array = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    // optString with a null fallback gives null for an absent key. toJson leaves
                    // out keys whose value was null, so a null stream type reads back as null.
                    String type = o.optString("streamType", null);
                    AudioItem item = new AudioItem(o.optString("title", ""), o.optString("description", ""),
                            o.optString("uri", ""), type != null ? AudioItem.StreamType.valueOf(type) : null);
                    item.artist = o.optString("artist", "");
                    item.album = o.optString("album", "");
                    item.year = o.optString("year", "");
                    item.comment = o.optString("comment", "");
                    items.add(item);
                }
                Playlist p = new Playlist(items);
                p.id = json.optString("id", null);
                p.title = json.optString("title", null);
                p.folder = json.optString("folder", null);
                p.className = json.optString("className", null);
                String source = json.optString("source", null);
                p.source = source != null ? Source.valueOf(source) : null;
                // Absent modes default to SEQUENTIAL and OFF; unknown names throw just as the
                // stream type does.
                p.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
                p.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
                // setCurrentIndex ignores an out-of-range saved index, which then stays 0, or -1
                // for an empty list.
                p.setCurrentIndex(json.optInt("currentIndex", 0));
                p.description = json.optString("description", null);
                p.genre = json.optString("genre", null);
                p.author = json.optString("author", null);
                p.artwork = json.optString("artwork", null);
                p.version = json.optString("version", null);
                p.createdTime = json.optString("createdTime", null);
                p.updatedTime = json.optString("updatedTime", null);
                p.sourceUrl = json.optString("sourceUrl", null);
                p.sourcePath = json.optString("sourcePath", null);
                p.sourceId = json.optString("sourceId", null);
                p.sourceType = json.optString("sourceType", null);
                p.loadedAt = json.optString("loadedAt", null);
                p.sortOrder = json.optString("sortOrder", null);
                p.recursive = json.optString("recursive", null);
                p.filter = json.optString("filter", null);
                p.maxCount = json.optString("maxCount", null);
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("not a saved playlist", e);
            }
        }

        /**
         * Writes the playlist given to the constructor, through a temporary file so that a broken
         * write leaves the old file. A cancel before the write throws InterruptedIOException.
         */
        public void write(Context context, String filename) throws IOException {
            // SAVING ends as DONE or FAILED. A cancel counts as FAILED here, since
            // InterruptedIOException is an IOException.
            state = LoaderState.SAVING;
            try {
                // Cancel is checked only before the write starts; once bytes are being written,
                // the save runs to the end.
                if (isCancelled()) {
                    throw new InterruptedIOException("cancelled");
                }
                // The whole JSON is built and encoded before any file is touched, so a JSON
                // failure leaves the files unchanged.
                byte[] bytes = toJson(playlist).toString(2).getBytes(StandardCharsets.UTF_8);
                File file = new File(context.getFilesDir(), filename);
                File temp = new File(context.getFilesDir(), filename + ".tmp");
                // The temporary file sits in the same folder as the target, so the rename stays
                // within one filesystem.
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(bytes);
                }
                // On a failed rename the temporary file is removed and the old file is left as it
                // was.
                if (!temp.renameTo(file)) {
                    temp.delete();
                    throw new IOException("cannot write " + file.getPath());
                }
                state = LoaderState.DONE;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("cannot save the playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes every Playlist field except playerState. JSONObject.put drops null values, and
         * read() restores those fields as null or as its defaults.
         */
        private static JSONObject toJson(Playlist p) throws JSONException {
            JSONArray items = new JSONArray();
            for (AudioItem item : p.items) {
                JSONObject o = new JSONObject();
                o.put("title", item.title);
                o.put("description", item.description);
                o.put("uri", item.uri);
                o.put("streamType", item.streamType != null ? item.streamType.name() : null);
                o.put("artist", item.artist);
                o.put("album", item.album);
                o.put("year", item.year);
                o.put("comment", item.comment);
                items.put(o);
            }
            JSONObject json = new JSONObject();
            json.put("id", p.id);
            json.put("title", p.title);
            json.put("folder", p.folder);
            json.put("className", p.className);
            json.put("source", p.source != null ? p.source.name() : null);
            json.put("shuffleMode", p.shuffleMode != null ? p.shuffleMode.name() : null);
            json.put("repeatMode", p.repeatMode != null ? p.repeatMode.name() : null);
            // The raw index, -1 for an empty playlist; read() ignores it if it is out of range for
            // the loaded tracks.
            json.put("currentIndex", p.currentIndex);
            json.put("description", p.description);
            json.put("genre", p.genre);
            json.put("author", p.author);
            json.put("artwork", p.artwork);
            json.put("version", p.version);
            json.put("createdTime", p.createdTime);
            json.put("updatedTime", p.updatedTime);
            json.put("sourceUrl", p.sourceUrl);
            json.put("sourcePath", p.sourcePath);
            json.put("sourceId", p.sourceId);
            json.put("sourceType", p.sourceType);
            json.put("loadedAt", p.loadedAt);
            json.put("sortOrder", p.sortOrder);
            json.put("recursive", p.recursive);
            json.put("filter", p.filter);
            json.put("maxCount", p.maxCount);
            json.put("items", items);
            return json;
        }
    }
}
