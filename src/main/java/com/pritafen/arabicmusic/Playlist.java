package com.pritafen.arabicmusic;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.ArrayRes;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;

/**
 * The tracks or stations a screen shows and the player plays, with the current track, the repeat
 * mode and the play order. Built from resources by PlaylistExpander, stored and read back by
 * PlaylistLoader.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlayOrder { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. AUTOMATIC: the current track has finished.
     */
    public enum AdvanceMode { MANUAL, AUTOMATIC }

    public String id;               // the owning screen's class name
    public String name;
    public String audioFolder;      // assets folder of the asset tracks
    public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    // Header fields: the managers copy them onto the expander, the loader stores them.
    public String title, subtitle, description, version, author, copyright, category, language,
            type, settings, coverUrl, imageUrl, imageName, image, creator, info, annotation;
    public int position;
    public boolean repeat, shuffle;

    int currentIndex = -1;          // -1: no current track
    long timestamp;                 // when the tracks were expanded; kept when saved again

    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private int[] shuffledOrder;    // made when the order is first needed in SHUFFLE mode

    Playlist() {
    }

    /**
     * True when the track types name a remote playlist (pls or m3u) that the playlist manager
     * must expand, so the list cannot be built at once from the resources.
     */
    public static boolean isExpandable(Context context, @ArrayRes int typesRes, @ArrayRes int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromToken(types[i]).isPlaylist()) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index outside the list leaves no current track (-1).
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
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

    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return (item != null) ? item.url : null;
    }

    /**
     * Index of the first track that is the same as the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            if (url != null && url.equals(items.get(i).url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Step back in the play order. At the first track it wraps to the last one only when all
     * tracks repeat; without a current track it goes to the first one.
     */
    public void previous() {
        int[] order = getOrder();
        if (order.length == 0) {
            currentIndex = -1;
        } else if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
        } else {
            int position = positionInOrder(order, currentIndex) - 1;
            if (position >= 0) {
                currentIndex = order[position];
            } else if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = order[order.length - 1];
            }
        }
    }

    /**
     * Step to the next track in the play order. A finished track (AUTOMATIC) is played again
     * when one track repeats. At the last track the list wraps when all tracks repeat; otherwise
     * the current track stays and false is returned. Without a current track it goes to the
     * first one.
     *
     * @return true when the current track is the one to play next
     */
    public boolean advance(AdvanceMode mode) {
        int[] order = getOrder();
        if (order.length == 0) {
            currentIndex = -1;
            return false;
        } else if (!isValidIndex(currentIndex)) {
            currentIndex = order[0];
        } else if (mode == AdvanceMode.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // Play the same track again
        } else {
            int position = positionInOrder(order, currentIndex) + 1;
            if (position < order.length) {
                currentIndex = order[position];
            } else if (repeatMode == RepeatMode.ALL_TRACKS) {
                currentIndex = order[0];
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Make a new random order for SHUFFLE, starting with the current track.
     */
    public void shuffle() {
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        Random random = new Random();
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
        if (isValidIndex(currentIndex)) {
            int position = positionInOrder(order, currentIndex);
            order[position] = order[0];
            order[0] = currentIndex;
        }
        shuffledOrder = order;
    }

    /**
     * Both lists play their tracks in the same sequence.
     */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(getOrder(), other.getOrder());
    }

    /**
     * Same playlist (same id), not necessarily the same object.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    public boolean isSameObject(Playlist other) {
        return this == other;
    }

    /**
     * Track indexes in play order.
     */
    private int[] getOrder() {
        if (playOrder == PlayOrder.SHUFFLE) {
            if (shuffledOrder == null || shuffledOrder.length != items.size()) {
                shuffle();
            }
            return shuffledOrder;
        }
        int[] order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        return order;
    }

    private static int positionInOrder(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private storage. The
     * managers run it on their worker thread and cancel it from the main thread through state.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;          // when the stored tracks were expanded

        private Playlist playlist;

        /**
         * For load
         */
        public PlaylistLoader() {
        }

        /**
         * For save
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Read the file. A missing file throws FileNotFoundException; an unreadable one throws
         * IOException. A cancel during the read leaves no playlist.
         */
        public void load(Context context, String filename) throws IOException {
            if (state == LoaderState.CANCELLED) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                InputStream in = context.openFileInput(filename);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED) {
                        bytes.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
                if (state == LoaderState.CANCELLED) {
                    return;
                }
                Playlist loaded = fromJson(new JSONObject(bytes.toString("UTF-8")));
                if (state != LoaderState.CANCELLED) {
                    playlist = loaded;
                    timestamp = loaded.timestamp;
                    state = LoaderState.FINISHED;
                }
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Unreadable playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist read by load, or null.
         */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /**
         * Write the playlist with the time its tracks were expanded, so a list saved again
         * after loading keeps its age.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                byte[] bytes = toJson(playlist).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
                timestamp = playlist.timestamp;
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException("Cannot write playlist file " + filename, e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("audioFolder", playlist.audioFolder);
            json.put("playOrder", playlist.playOrder.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("title", playlist.title);
            json.put("subtitle", playlist.subtitle);
            json.put("description", playlist.description);
            json.put("version", playlist.version);
            json.put("author", playlist.author);
            json.put("copyright", playlist.copyright);
            json.put("category", playlist.category);
            json.put("language", playlist.language);
            json.put("type", playlist.type);
            json.put("settings", playlist.settings);
            json.put("coverUrl", playlist.coverUrl);
            json.put("imageUrl", playlist.imageUrl);
            json.put("imageName", playlist.imageName);
            json.put("image", playlist.image);
            json.put("creator", playlist.creator);
            json.put("info", playlist.info);
            json.put("annotation", playlist.annotation);
            json.put("position", playlist.position);
            json.put("repeat", playlist.repeat);
            json.put("shuffle", playlist.shuffle);
            json.put("currentIndex", playlist.currentIndex);
            json.put("timestamp", playlist.timestamp);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject itemJson = new JSONObject();
                itemJson.put("title", item.title);
                itemJson.put("description", item.description);
                itemJson.put("artist", item.artist);
                itemJson.put("album", item.album);
                itemJson.put("year", item.year);
                itemJson.put("genre", item.genre);
                itemJson.put("url", item.url);
                itemJson.put("type", item.type.getToken());
                items.put(itemJson);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.id = text(json, "id");
            playlist.name = text(json, "name");
            playlist.audioFolder = text(json, "audioFolder");
            playlist.playOrder = PlayOrder.valueOf(json.optString("playOrder", PlayOrder.SEQUENTIAL.name()));
            playlist.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            playlist.title = text(json, "title");
            playlist.subtitle = text(json, "subtitle");
            playlist.description = text(json, "description");
            playlist.version = text(json, "version");
            playlist.author = text(json, "author");
            playlist.copyright = text(json, "copyright");
            playlist.category = text(json, "category");
            playlist.language = text(json, "language");
            playlist.type = text(json, "type");
            playlist.settings = text(json, "settings");
            playlist.coverUrl = text(json, "coverUrl");
            playlist.imageUrl = text(json, "imageUrl");
            playlist.imageName = text(json, "imageName");
            playlist.image = text(json, "image");
            playlist.creator = text(json, "creator");
            playlist.info = text(json, "info");
            playlist.annotation = text(json, "annotation");
            playlist.position = json.optInt("position");
            playlist.repeat = json.optBoolean("repeat");
            playlist.shuffle = json.optBoolean("shuffle");
            playlist.timestamp = json.getLong("timestamp");
            JSONArray items = json.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONObject itemJson = items.getJSONObject(i);
                AudioItem item = new AudioItem(text(itemJson, "title"), text(itemJson, "description"),
                        text(itemJson, "url"), AudioItem.TrackType.fromToken(itemJson.getString("type")));
                item.artist = text(itemJson, "artist");
                item.album = text(itemJson, "album");
                item.year = text(itemJson, "year");
                item.genre = text(itemJson, "genre");
                playlist.items.add(item);
            }
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }

        /**
         * A string value, or null when the key is missing (put(key, null) leaves it out).
         */
        private static String text(JSONObject json, String key) {
            return json.isNull(key) ? null : json.optString(key);
        }
    }

    /**
     * Builds a playlist. Screen side: new PlaylistExpander(context), addTracks from the four
     * resource arrays (a static list), or no tracks at all (the template an expandable list hands
     * to its playlist manager). Manager side: new PlaylistExpander(id, name) plus the header
     * fields, then addTracks from the arrays' strings on the worker thread, which fetches each
     * remote pls/m3u playlist and adds its entries as streams.
     */
    public static class PlaylistExpander {

        private static final int CONNECT_TIMEOUT_MILLIS = 10000;
        private static final int READ_TIMEOUT_MILLIS = 15000;

        public String id;
        public String name;
        public String audioFolder;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;   // the only mode there is
        public PlayOrder playOrder = PlayOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        // Header fields, as in Playlist
        public String title, subtitle, description, version, author, copyright, category, language,
                type, settings, coverUrl, imageUrl, imageName, image, creator, info, annotation;
        public int position;
        public boolean repeat, shuffle;
        public int currentIndex = -1;

        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private long timestamp;
        private boolean failed;
        // Written from the main thread by cancel()
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
        private volatile HttpURLConnection connection;

        /**
         * Screen side; the resources are read by addTracks.
         */
        public PlaylistExpander(Context context) {
        }

        /**
         * Manager side
         */
        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Screen side: add the tracks named by the four parallel resource arrays as they are.
         * Nothing is fetched.
         */
        public PlaylistExpander addTracks(Context context, @ArrayRes int filesRes, @ArrayRes int titlesRes,
                                          @ArrayRes int descriptionsRes, @ArrayRes int typesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] types = resources.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i],
                        AudioItem.TrackType.fromToken(entry(types, i))));
            }
            timestamp = System.currentTimeMillis();
            return this;
        }

        /**
         * Manager side, on its worker thread: add the tracks, fetching each remote pls/m3u
         * playlist and adding its entries as streams (titles from the playlist, else from the
         * array). A playlist that cannot be fetched or names no entries fails the expansion, and
         * build() then returns null. Stops at cancel().
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            if (state == PlaylistLoader.LoaderState.CANCELLED) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            try {
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    AudioItem.TrackType trackType = AudioItem.TrackType.fromToken(entry(types, i));
                    if (trackType.isPlaylist()) {
                        items.addAll(fetchEntries(files[i], trackType, entry(titles, i), entry(descriptions, i)));
                    } else {
                        items.add(new AudioItem(entry(titles, i), entry(descriptions, i), files[i], trackType));
                    }
                }
                timestamp = System.currentTimeMillis();
            } catch (IOException | IllegalArgumentException e) {
                if (!isCancelled()) {
                    e.printStackTrace();
                    failed = true;
                }
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = failed ? PlaylistLoader.LoaderState.FAILED : PlaylistLoader.LoaderState.FINISHED;
                }
            }
            return this;
        }

        /**
         * The playlist, or null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            if (failed || isCancelled()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.audioFolder = audioFolder;
            playlist.playOrder = playOrder;
            playlist.repeatMode = repeatMode;
            playlist.title = title;
            playlist.subtitle = subtitle;
            playlist.description = description;
            playlist.version = version;
            playlist.author = author;
            playlist.copyright = copyright;
            playlist.category = category;
            playlist.language = language;
            playlist.type = type;
            playlist.settings = settings;
            playlist.coverUrl = coverUrl;
            playlist.imageUrl = imageUrl;
            playlist.imageName = imageName;
            playlist.image = image;
            playlist.creator = creator;
            playlist.info = info;
            playlist.annotation = annotation;
            playlist.position = position;
            playlist.repeat = repeat;
            playlist.shuffle = shuffle;
            playlist.timestamp = timestamp;
            playlist.items.addAll(items);
            playlist.setCurrentIndex(currentIndex);
            return playlist;
        }

        /**
         * Called from the main thread; also breaks off a fetch in progress.
         */
        public void cancel() {
            synchronized (this) {
                state = PlaylistLoader.LoaderState.CANCELLED;
            }
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        private static String entry(String[] array, int index) {
            return (array != null && index < array.length) ? array[index] : null;
        }

        /**
         * Fetch a remote playlist and return its entries as stream items, URLs resolved against
         * the playlist's URL.
         */
        private List<AudioItem> fetchEntries(String playlistUrl, AudioItem.TrackType playlistType,
                                             String fallbackTitle, String description) throws IOException {
            URL base = new URL(playlistUrl);
            HttpURLConnection http = (HttpURLConnection) base.openConnection();
            connection = http;
            List<AudioItem> entries = new ArrayList<AudioItem>();
            try {
                http.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                http.setReadTimeout(READ_TIMEOUT_MILLIS);
                int code = http.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " for " + playlistUrl);
                }
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), "UTF-8"));
                if (playlistType == AudioItem.TrackType.PLS) {
                    // [playlist] FileN=url, TitleN=title
                    TreeMap<Integer, String> urls = new TreeMap<Integer, String>();
                    TreeMap<Integer, String> titles = new TreeMap<Integer, String>();
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        int equals = line.indexOf('=');
                        String key = (equals > 0) ? line.substring(0, equals).trim().toLowerCase() : "";
                        String value = (equals > 0) ? line.substring(equals + 1).trim() : "";
                        if (key.matches("file\\d+")) {
                            urls.put(Integer.valueOf(key.substring(4)), value);
                        } else if (key.matches("title\\d+")) {
                            titles.put(Integer.valueOf(key.substring(5)), value);
                        }
                    }
                    for (Integer number : urls.keySet()) {
                        String entryTitle = titles.containsKey(number) ? titles.get(number) : fallbackTitle;
                        entries.add(new AudioItem(entryTitle, description,
                                new URL(base, urls.get(number)).toString(), AudioItem.TrackType.STREAM));
                    }
                } else {
                    // #EXTINF:length,title before each url
                    String entryTitle = null;
                    String line;
                    while ((line = reader.readLine()) != null && !isCancelled()) {
                        line = line.trim();
                        if (line.startsWith("#EXTINF:") && line.indexOf(',') > 0) {
                            entryTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            entries.add(new AudioItem(entryTitle != null ? entryTitle : fallbackTitle, description,
                                    new URL(base, line).toString(), AudioItem.TrackType.STREAM));
                            entryTitle = null;
                        }
                    }
                }
            } finally {
                connection = null;
                http.disconnect();
            }
            if (entries.isEmpty() && !isCancelled()) {
                throw new IOException("No entries in " + playlistUrl);
            }
            return entries;
        }
    }
}
