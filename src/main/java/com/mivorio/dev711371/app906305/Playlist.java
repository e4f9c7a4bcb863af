/*
 * Holds a fixed list of tracks, a permutation array that gives the play order while shuffling, and
 * a current index into the list. next and previous step through positions: positionOf turns the
 * current list index into a position in the active order, and indexAt turns a position back into a
 * list index, so the list itself never moves. PlaylistBuilder collects tracks from resource
 * arrays, expands RSS feeds into episodes, and build copies its settings into a new Playlist.
 * PlaylistLoader writes every field, the order and the current index to a private JSON file and
 * reads them back into a new Playlist.
 */
package com.mivorio.dev711371.app906305;

import android.content.Context;
import android.support.annotation.ArrayRes;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with the current track, the shuffle order and the modes that decide
 * which track comes next. The screen and the AudioService share one instance while the service
 * plays from it.
 */
public class Playlist {

    public enum LoadMode {
        AUTOMATIC
    }

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Who moves to the next track: the user, or the end of the track before.
     */
    public enum Advance {
        MANUAL, AUTOMATIC
    }

    public String id;
    public String title;
    public String description;
    public String author;
    public String imageUrl;
    public String copyright;
    public String source;
    public String genre;
    public String album;
    public String url;
    public String category;
    public boolean showProgressBar;
    public boolean allowResume;
    public boolean allowSkipping;
    public boolean isFinalDest;
    /**
     * The assets folder the asset tracks are in, or null for the top of the assets.
     */
    public String folder;
    /**
     * The screen that shows this playlist, reopened from the playback notification.
     */
    public String activityClassName;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * Set once at construction, and no shown method adds or removes tracks, so order and the index
     * bounds stay matched to it.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 in which order[position] is the list index played at that
     * position. It starts as the identity and changes only through shuffle or a loaded order.
     */
    private int[] order;
    /**
     * The value -1 means no current track; setCurrentIndex maps any out-of-range value to -1.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        // The order starts as the identity, so switching to SHUFFLE without calling shuffle still
        // plays the tracks in list order.
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) order[i] = i;
    }

    /**
     * True when one of the tracks is a feed, so the playlist is made by expanding it through the
     * screen's playlist manager rather than built in place.
     */
    public static boolean isExpandable(Context context, @ArrayRes int types, @ArrayRes int files) {
        String[] trackTypes = context.getResources().getStringArray(types);
        String[] trackFiles = context.getResources().getStringArray(files);
        // Stops at the shorter of the two arrays, so a type without a matching file entry is never
        // examined.
        for (int i = 0; i < trackTypes.length && i < trackFiles.length; i++) {
            if (AudioItem.Type.parse(trackTypes[i]) == AudioItem.Type.FEED) return true;
        }
        return false;
    }

    /**
     * Nothing needs preparing before one copy of a playlist takes over from another: both are
     * only touched on the main thread.
     */
    public static void beginSync() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // On a 3-track list, setCurrentIndex(3) and setCurrentIndex(-5) both leave no current
        // track.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // The -1 check makes every index fail to match when nothing is current, including -1
        // itself.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * The item's key in the audio cache.
     */
    public String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.source : null;
    }

    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfSource(String source) {
        for (int i = 0; i < items.size(); i++) {
            // A linear scan that returns the first match, so with duplicate sources the later
            // tracks are never found.
            if (items.get(i).source.equals(source)) return i;
        }
        return -1;
    }

    /**
     * The same logical playlist, whatever its tracks and state: the same id.
     */
    public boolean isSamePlaylist(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True only for this very object. Two copies of one playlist can differ in their current
     * track and state.
     */
    public boolean contentEquals(Object other) {
        return this == other;
    }

    public boolean hasSameShuffleOrder(Playlist other) {
        // Compares the permutation arrays element by element, so playlists of different sizes
        // never match.
        return other != null && Arrays.equals(order, other.order);
    }

    public void shuffle() {
        // Shuffles a list of indices rather than the items, so only the play order changes; order
        // keeps the length it was given at construction.
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) shuffled.add(i);
        Collections.shuffle(shuffled);
        for (int i = 0; i < order.length; i++) order[i] = shuffled.get(i);
    }

    /**
     * Moves to the track after the current one, in shuffle order while shuffling. When a track
     * ends, ONE_TRACK stays on it and the end of the list stops the playlist unless ALL_TRACKS
     * repeats it. The user always moves, wrapping round at the end. Returns false when there is
     * no track to move to.
     */
    public boolean next(Advance advance) {
        if (items.isEmpty()) return false;
        // ONE_TRACK holds the track only on automatic advance and only when a track is current;
        // with nothing current it falls through to normal stepping.
        if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) return true;
        // With nothing current, positionOf returns -1, so stepping starts at position 0, the first
        // track in the active order.
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            // Example with 3 tracks in sequential order and current index 2: position 3 is past
            // the end. An automatic advance with OFF stops here and leaves the current track as it
            // was, while ALL_TRACKS or a manual step wraps to index 0.
            if (advance == Advance.AUTOMATIC && repeatMode == RepeatMode.OFF) return false;
            position = 0;
        }
        currentIndex = indexAt(position);
        return true;
    }

    /**
     * Moves to the track before the current one, wrapping round to the last.
     */
    public void previous() {
        if (items.isEmpty()) return;
        // With nothing current this gives -2, which also wraps, so previous lands on the last
        // position.
        int position = positionOf(currentIndex) - 1;
        if (position < 0) position = items.size() - 1;
        currentIndex = indexAt(position);
    }

    private int positionOf(int index) {
        // In sequential mode a list index is its own position, and -1 stays -1 in either mode.
        if (shuffleMode != ShuffleMode.SHUFFLE || index == -1) return index;
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) return position;
        }
        // Reached only when the index is absent from order; the callers then step from -1 as if
        // nothing were current.
        return -1;
    }

    private int indexAt(int position) {
        // shuffleMode is read on every call, so changing it during playback changes which track
        // the next step reaches from the current one.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Makes a playlist from the screen's track arrays. A feed track is read and its episodes are
     * added in its place, along with the feed's title, description, author and image. Building can
     * be cancelled from another thread while a feed is read.
     */
    public static class PlaylistBuilder {
        private enum State {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * Takes the first group of exactly four digits with word breaks on both sides, so
         * two-digit day and time parts of a pubDate are skipped.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public String id;
        /**
         * addFeed overwrites title, description, author and imageUrl with what a feed declares, so
         * a later feed's values replace earlier ones and any values set before.
         */
        public String title;
        public String description;
        public String author;
        public String imageUrl;
        public String copyright;
        public String source;
        public String genre;
        public String album;
        public String url;
        public String category;
        public boolean showProgressBar;
        public boolean allowResume;
        public boolean allowSkipping;
        public boolean isFinalDest;
        public String activityClassName;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile because cancel can run on another thread while addTracks and addFeed poll the
         * state between steps.
         */
        private volatile State state = State.PENDING;
        /**
         * Set by any feed failure and never cleared, so one unreadable feed makes every later
         * build of this builder return null.
         */
        private boolean unreadableFeed;

        public PlaylistBuilder(Context context) {
            // Keeps only the application context, so a builder that outlives a screen does not
            // hold on to the screen.
            this.context = context.getApplicationContext();
        }

        public PlaylistBuilder(String id, String title) {
            // Uses the context stored by MivorioApplication, so this constructor needs
            // Application.onCreate to have run.
            this(MivorioApplication.getContext());
            this.id = id;
            this.title = title;
        }

        public PlaylistBuilder addTracks(Context context, @ArrayRes int files, @ArrayRes int titles,
                                         @ArrayRes int descriptions, @ArrayRes int types) {
            return addTracks(context.getResources().getStringArray(files),
                    context.getResources().getStringArray(titles),
                    context.getResources().getStringArray(descriptions),
                    context.getResources().getStringArray(types));
        }

        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions,
                                         String[] types) {
            // PENDING becomes RUNNING on the first call; a cancelled builder stays CANCELLED, and
            // the loop below then adds nothing.
            if (state == State.PENDING) state = State.RUNNING;
            // The four arrays are read together by position for as many entries as files has, and
            // cancellation is checked before each track.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                if (type == AudioItem.Type.FEED) {
                    // Episodes are added where the feed stands, so the track order follows the
                    // arrays with each feed expanded in its place.
                    addFeed(files[i]);
                } else {
                    items.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                }
            }
            return this;
        }

        /**
         * Returns null when a feed could not be read.
         */
        public Playlist build() {
            if (unreadableFeed) return null;
            // The items are copied, so later addTracks calls on this builder do not change a
            // playlist already built.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.copyright = copyright;
            playlist.source = source;
            playlist.genre = genre;
            playlist.album = album;
            playlist.url = url;
            playlist.category = category;
            playlist.showProgressBar = showProgressBar;
            playlist.allowResume = allowResume;
            playlist.allowSkipping = allowSkipping;
            playlist.isFinalDest = isFinalDest;
            playlist.activityClassName = activityClassName;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Each build in SHUFFLE mode draws a fresh random order.
            if (shuffleMode == ShuffleMode.SHUFFLE) playlist.shuffle();
            // A cancelled builder still returns the tracks gathered before the cancel, and its
            // state stays CANCELLED.
            if (state != State.CANCELLED) state = State.DONE;
            return playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean cancel() {
            // Only a builder that has not finished can be cancelled; after build, or after an
            // earlier cancel, this returns false.
            boolean stopped = state == State.PENDING || state == State.RUNNING;
            if (stopped) state = State.CANCELLED;
            return stopped;
        }

        /**
         * Reads an RSS feed, from the assets or from the web, and adds an item for each episode
         * with an enclosure. A feed that cannot be read makes build() return null.
         */
        private void addFeed(String file) {
            // Any string containing "://" is opened as a URL; anything else is treated as a path
            // inside the app's assets.
            try (InputStream in = file.contains("://") ? new URL(file).openStream()
                    : context.getAssets().open(file)) {
                XmlPullParser parser = Xml.newPullParser();
                // With namespace processing off, prefixed names such as itunes:image arrive whole
                // from getName, which is how the checks below compare them.
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                AudioItem episode = null;
                String episodeDate = "";
                boolean inImage = false;
                // Cancellation is checked before each parse event, so a cancel stops the read
                // part-way and keeps the episodes already added.
                for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !isCancelled();
                     event = parser.next()) {
                    // getName returns null for text events, which is why the comparisons below put
                    // the literal first.
                    String name = parser.getName();
                    if (event == XmlPullParser.END_TAG) {
                        if ("image".equals(name)) inImage = false;
                        if ("item".equals(name) && episode != null) {
                            // An item without an enclosure has no source and is dropped.
                            if (episode.source != null) {
                                Matcher year = YEAR.matcher(episodeDate);
                                if (year.find()) episode.year = year.group(1);
                                // The feed's author and title fill the episode's artist and album
                                // as parsed so far, so channel tags that come after an item do not
                                // reach it.
                                if (episode.artist.isEmpty() && author != null) episode.artist = author;
                                if (title != null) episode.album = title;
                                items.add(episode);
                            }
                            episode = null;
                        }
                        continue;
                    }
                    if (event != XmlPullParser.START_TAG) continue;
                    if ("item".equals(name)) {
                        episode = new AudioItem("", null, "", AudioItem.Type.URL);
                        episodeDate = "";
                    } else if ("image".equals(name)) {
                        inImage = true;
                    } else if ("itunes:image".equals(name) && episode == null) {
                        // Reached only outside an item, so an itunes:image inside an episode never
                        // sets the playlist image.
                        imageUrl = parser.getAttributeValue(null, "href");
                    } else if ("enclosure".equals(name) && episode != null) {
                        episode.source = parser.getAttributeValue(null, "url");
                        // An enclosure URL without "://" is treated as an asset path.
                        if (!episode.source.contains("://")) episode.type = AudioItem.Type.ASSET;
                    } else if (episode != null) {
                        // Inside an item, title, description and author fill the episode, and
                        // pubDate is kept raw for the year match when the item ends.
                        if ("title".equals(name)) episode.title = parser.nextText().trim();
                        else if ("description".equals(name)) episode.description = parser.nextText().trim();
                        else if ("itunes:author".equals(name) || "author".equals(name))
                            episode.artist = parser.nextText().trim();
                        else if ("pubDate".equals(name)) episodeDate = parser.nextText();
                    } else if (inImage) {
                        // Inside the channel's image block, url sets the playlist image, replacing
                        // any itunes:image met earlier; an itunes:image met later replaces it in
                        // turn.
                        if ("url".equals(name)) imageUrl = parser.nextText().trim();
                    } else if ("title".equals(name)) {
                        // The image block's own title is caught by the inImage branch first, so
                        // only a channel title reaches here.
                        title = parser.nextText().trim();
                    } else if ("description".equals(name)) {
                        description = parser.nextText().trim();
                    } else if ("itunes:author".equals(name) || "managingEditor".equals(name)) {
                        author = parser.nextText().trim();
                    }
                }
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                // The episodes read before the failure stay in items, but build returns null
                // regardless.
                unreadableFeed = true;
            }
        }
    }

    /**
     * Saves a playlist as JSON in the app's files directory, with the time it was saved, and
     * loads it back. The manager's worker thread runs it, and a cancel from the main thread sets
     * the state directly.
     */
    public static class PlaylistLoader {
        public enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Package-visible and volatile so another thread can set CANCELLED directly; load checks
         * it between reads.
         */
        volatile State state = State.PENDING;
        /**
         * When the loaded copy was saved, in milliseconds since the epoch.
         */
        long timestamp;
        /**
         * Set by the constructor for saving, or by a successful load.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isPending() {
            return state == State.PENDING;
        }

        public boolean isRunning() {
            return state == State.RUNNING;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean hasFailed() {
            return state == State.FAILED;
        }

        /**
         * Throws FileNotFoundException when nothing was saved under the name. A file that is no
         * playlist leaves the loader failed.
         */
        public void load(Context context, String filename) throws IOException {
            // Overwrites any earlier state, including DONE or FAILED from a previous call.
            state = State.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            // A missing file or a read error propagates to the caller, leaving the state RUNNING.
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // Cancellation is checked after each read of up to 8192 bytes; a cancelled load
                // returns with playlist as it was.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) text.write(buffer, 0, n);
            }
            if (isCancelled()) return;
            try {
                // timestamp, items and each track's title, source and type are required, so a
                // missing one throws JSONException. An unknown enum name makes valueOf throw
                // IllegalArgumentException. Both leave the loader FAILED.
                JSONObject data = new JSONObject(text.toString("UTF-8"));
                timestamp = data.getLong("timestamp");
                playlist = read(data);
                state = State.DONE;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
            }
        }

        /**
         * The playlist loaded, or the one to save.
         */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        private static Playlist read(JSONObject data) throws JSONException {
            JSONArray tracks = data.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < tracks.length(); i++) {
                JSONObject track = tracks.getJSONObject(i);
                AudioItem item = new AudioItem(track.getString("title"), track.getString("source"),
                        track.optString("description"), AudioItem.Type.valueOf(track.getString("type")));
                item.artist = track.optString("artist");
                item.album = track.optString("album");
                item.year = track.optString("year");
                items.add(item);
            }
            Playlist result = new Playlist(items);
            // optString with a null fallback keeps absent fields null rather than empty.
            result.id = data.optString("id", null);
            result.title = data.optString("title", null);
            result.description = data.optString("description", null);
            result.author = data.optString("author", null);
            result.imageUrl = data.optString("imageUrl", null);
            result.copyright = data.optString("copyright", null);
            result.source = data.optString("source", null);
            result.genre = data.optString("genre", null);
            result.album = data.optString("album", null);
            result.url = data.optString("url", null);
            result.category = data.optString("category", null);
            // A missing flag reads as false.
            result.showProgressBar = data.optBoolean("showProgressBar");
            result.allowResume = data.optBoolean("allowResume");
            result.allowSkipping = data.optBoolean("allowSkipping");
            result.isFinalDest = data.optBoolean("isFinalDest");
            result.activityClassName = data.optString("activityClassName", null);
            result.loadMode = LoadMode.valueOf(data.optString("loadMode", LoadMode.AUTOMATIC.name()));
            result.shuffleMode = ShuffleMode.valueOf(data.optString("shuffleMode",
                    ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(data.optString("repeatMode", RepeatMode.OFF.name()));
            JSONArray order = data.optJSONArray("order");
            // A saved order is used only when its length matches the track count; otherwise the
            // identity order from the constructor stays. For example, 3 tracks with a 2-entry
            // order keep 0, 1, 2.
            for (int i = 0; order != null && order.length() == items.size() && i < order.length(); i++) {
                result.order[i] = order.optInt(i);
            }
            // An index outside the loaded list becomes -1 through setCurrentIndex.
            result.setCurrentIndex(data.optInt("currentIndex", -1));
            return result;
        }

        public void save(Context context, String filename) throws IOException {
            state = State.RUNNING;
            try {
                JSONObject json = new JSONObject();
                // Time of saving in epoch milliseconds, read back into timestamp by load.
                json.put("timestamp", System.currentTimeMillis());
                // org.json removes a key put with a null value, so null fields are absent from the
                // file and come back null through the optString fallbacks in read.
                json.put("id", playlist.id);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("author", playlist.author);
                json.put("imageUrl", playlist.imageUrl);
                json.put("copyright", playlist.copyright);
                json.put("source", playlist.source);
                json.put("genre", playlist.genre);
                json.put("album", playlist.album);
                json.put("url", playlist.url);
                json.put("category", playlist.category);
                json.put("showProgressBar", playlist.showProgressBar);
                json.put("allowResume", playlist.allowResume);
                json.put("allowSkipping", playlist.allowSkipping);
                json.put("isFinalDest", playlist.isFinalDest);
                json.put("activityClassName", playlist.activityClassName);
                json.put("loadMode", playlist.loadMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("currentIndex", playlist.currentIndex);
                JSONArray order = new JSONArray();
                JSONArray tracks = new JSONArray();
                // order is written entry by entry beside the tracks, so its length always equals
                // the track count and read accepts it.
                for (int i = 0; i < playlist.items.size(); i++) {
                    AudioItem item = playlist.items.get(i);
                    order.put(playlist.order[i]);
                    tracks.put(new JSONObject()
                            .put("title", item.title)
                            .put("source", item.source)
                            .put("description", item.description)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("type", item.type.name()));
                }
                json.put("order", order);
                json.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of the same name.
                try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    out.write(json.toString().getBytes("UTF-8"));
                }
                state = State.DONE;
            } catch (JSONException e) {
                // The loader is marked FAILED, and the JSON error is wrapped so save throws only
                // IOException.
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
