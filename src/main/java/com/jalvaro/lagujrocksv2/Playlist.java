package com.jalvaro.lagujrocksv2;

import android.app.Activity;
import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one playlist with the playback state kept for it: the current track and position,
 * the shuffle and repeat modes and the shuffled play order.
 */
public class Playlist
{
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistType { AUTOMATIC }

    /** MANUAL is a press of next; TRACK_ENDED is the end of the current track. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    public String title;
    public String className;
    public String folder;
    public PlaylistType playlistType = PlaylistType.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public int currentIndex = -1;
    public int currentPosition;
    public List<AudioItem> items = new ArrayList<>();
    /** A permutation of the item indices: the play order while shuffling. */
    public List<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

    Playlist()
    {
    }

    /** The playlist that a loaded file holds. */
    public Playlist(PlaylistFile file, Context context)
    {
        Playlist source = file.playlist;
        id = source.id;
        name = source.name;
        title = source.title;
        className = source.className;
        folder = source.folder;
        playlistType = source.playlistType;
        shuffleMode = source.shuffleMode;
        repeatMode = source.repeatMode;
        currentIndex = source.currentIndex;
        currentPosition = source.currentPosition;
        items = source.items;
        shuffleOrder = source.shuffleOrder;
        playerState = source.playerState;
    }

    /** Whether the activity (context) has saved its playlist: "<class name>_playlist.json". */
    public static boolean hasSavedPlaylist(Context context)
    {
        return context.getFileStreamPath(context.getClass().getSimpleName() + "_playlist.json").exists();
    }

    /** Brings the player state of the playlist being played up to date with the audio service. */
    public static void refreshState()
    {
        AudioService service = AudioService.instance;
        if (service != null && service.getPlaylist() != null) {
            service.getPlaylist().playerState = service.getPlayerState();
        }
    }

    /** Two playlists match when they are versions of the same playlist: their ids agree. */
    public boolean matches(Playlist other)
    {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    public int size()
    {
        return items != null ? items.size() : 0;
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean canPlay(int index)
    {
        String uri = getUri(index);
        return uri != null && uri.length() > 0;
    }

    /** -1 when there is no current track. */
    public int getCurrentIndex()
    {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    public void setCurrentIndex(int index)
    {
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /** A new random play order of all items. */
    public void shuffle()
    {
        List<Integer> order = new ArrayList<>();
        for (int ii = 0; ii < size(); ++ii) {
            order.add(ii);
        }
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private boolean isShuffled()
    {
        return shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == size();
    }

    /** The place of an item index in the play order. */
    private int orderOf(int index)
    {
        return isShuffled() ? shuffleOrder.indexOf(index) : index;
    }

    private boolean moveTo(int order)
    {
        if (order < 0 || order >= size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS || size() == 0) {
                return false;
            }
            order = order < 0 ? size() - 1 : 0;
        }
        currentIndex = isShuffled() ? shuffleOrder.get(order) : order;
        currentPosition = 0;
        return true;
    }

    /**
     * Moves to the next track in play order. At the end of a track ONE_TRACK keeps the same one.
     * Past the last track only ALL_TRACKS wraps to the first; otherwise nothing moves and false is
     * returned.
     */
    public boolean advance(AdvanceReason reason)
    {
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            currentPosition = 0;
            return true;
        }
        return moveTo(orderOf(currentIndex) + 1);
    }

    /** Moves to the previous track in play order; before the first only ALL_TRACKS wraps. */
    public boolean previous()
    {
        return moveTo(orderOf(currentIndex) - 1);
    }


    /** Builds a playlist from the four parallel track arrays. */
    public static class PlaylistBuilder
    {
        public enum BuildState { FROM_RESOURCES, PENDING, BUILDING, DONE, CANCELLED }

        public String id;
        public String name;
        public String className;
        public volatile BuildState state = BuildState.PENDING;
        public PlaylistType playlistType = PlaylistType.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int currentIndex;
        public int currentPosition;
        private final List<AudioItem> items = new ArrayList<>();

        /** Named after the activity (context) that shows the playlist. */
        public PlaylistBuilder(Context context)
        {
            if (context instanceof Activity) {
                name = String.valueOf(((Activity) context).getTitle());
            }
        }

        public PlaylistBuilder(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            items.clear();
            addTracks(files, titles, descriptions, types);
        }

        /** Entry i of each array describes track i. A cancel stops the adding. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // Checked and set as one step, so a cancel from another thread is not overwritten.
            synchronized (this) {
                if (state == BuildState.PENDING) {
                    state = BuildState.BUILDING;
                }
            }
            for (int ii = 0; ii < files.length && !isCancelled(); ++ii) {
                items.add(new AudioItem(files[ii], titles[ii], descriptions[ii], AudioItem.Source.fromType(types[ii])));
            }
            return this;
        }

        /** The playlist; its current index falls back to the first track when not valid. */
        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.title = name;
            playlist.className = className;
            playlist.playlistType = playlistType;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.items = new ArrayList<>(items);
            playlist.currentIndex = playlist.isValidIndex(currentIndex) ? currentIndex : (items.isEmpty() ? -1 : 0);
            playlist.currentPosition = currentPosition;
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            synchronized (this) {
                if (!isCancelled()) {
                    state = BuildState.DONE;
                }
            }
            return playlist;
        }

        public synchronized void cancel()
        {
            state = BuildState.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == BuildState.CANCELLED;
        }
    }


    /** A playlist as it is saved: JSON in a file of the app's own files. */
    public static class PlaylistFile
    {
        public enum SaveState { LOADING, SAVING, DONE, FAILED, CANCELLED }

        public volatile SaveState state = SaveState.DONE;
        /** When the playlist was saved, in milliseconds since 1970. */
        public long timestamp;
        Playlist playlist;

        public PlaylistFile()
        {
        }

        public PlaylistFile(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled()
        {
            return state == SaveState.CANCELLED;
        }

        /** Reads the named file back whole; a cancel stops it between items. */
        public void load(Context context, String filename) throws IOException
        {
            state = SaveState.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            try {
                JSONObject json = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                Playlist loaded = new Playlist();
                timestamp = json.getLong("timestamp");
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.title = json.optString("title", null);
                loaded.className = json.optString("className", null);
                loaded.folder = json.optString("folder", null);
                loaded.playlistType = PlaylistType.valueOf(json.getString("playlistType"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.currentIndex = json.getInt("currentIndex");
                loaded.currentPosition = json.getInt("currentPosition");
                loaded.playerState = AudioService.PlayerState.valueOf(json.getString("playerState"));
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int ii = 0; ii < order.length(); ++ii) {
                    loaded.shuffleOrder.add(order.getInt(ii));
                }
                JSONArray items = json.getJSONArray("items");
                for (int ii = 0; ii < items.length(); ++ii) {
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject entry = items.getJSONObject(ii);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Source.valueOf(entry.getString("source")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                playlist = loaded;
                state = SaveState.DONE;
            }
            catch (JSONException | IllegalArgumentException e) {
                state = SaveState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
        }

        /** Writes the playlist as JSON, stamped with the time of writing. */
        public void write(DataOutputStream out) throws IOException
        {
            timestamp = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("className", playlist.className)
                        .put("folder", playlist.folder)
                        .put("playlistType", playlist.playlistType.name())
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex)
                        .put("currentPosition", playlist.currentPosition)
                        .put("playerState", playlist.playerState.name())
                        .put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject()
                            .put("uri", item.uri)
                            .put("title", item.title)
                            .put("artist", item.artist)
                            .put("album", item.album)
                            .put("year", item.year)
                            .put("description", item.description)
                            .put("source", item.source.name()));
                }
                json.put("items", items);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
