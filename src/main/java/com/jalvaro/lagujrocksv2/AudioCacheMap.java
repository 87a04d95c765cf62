package com.jalvaro.lagujrocksv2;

import android.app.ActivityThread;
import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache's items by key (the uri each is downloaded from). Worker threads and the main thread
 * both use a map, so each access holds the map's lock; listeners are called after it is released.
 */
public class AudioCacheMap
{
    public interface DeleteListener
    {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    /** The folder of the downloaded files, in the app's external files. */
    private static final String DIRECTORY = "audio_cache";

    volatile DeleteListener deleteListener;
    volatile StatusListener statusListener;

    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteListener deleteListener)
    {
        this.deleteListener = deleteListener;
    }

    /**
     * Takes in the entries of other (the map in memory). Other's entry replaces this map's unless
     * only this one is downloaded, or both are downloaded to different files: then this map's
     * file is kept while it exists and other's file is deleted (otherwise other's entry is taken).
     */
    public void mergeFrom(AudioCacheMap other)
    {
        Map<String, CacheItem> theirs = new HashMap<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                theirs.put(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
        List<String> deletions = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : theirs.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                CacheItem their = entry.getValue();
                if (mine == null || !mine.keep || their.keep && mine.filePath.equals(their.filePath)) {
                    items.put(entry.getKey(), their);
                }
                else if (their.keep) {
                    if (!new File(mine.filePath).exists()) {
                        items.put(entry.getKey(), their);
                    }
                    else if (their.filePath.length() > 0) {
                        deletions.add(entry.getKey());
                        deletions.add(their.filePath);
                    }
                }
            }
        }
        for (int ii = 0; ii < deletions.size(); ii += 2) {
            boolean deleted = new File(deletions.get(ii + 1)).delete();
            DeleteListener listener = deleteListener;
            if (listener != null) {
                listener.onDeleted(deletions.get(ii), deletions.get(ii + 1), deleted);
            }
        }
    }

    /** True when the item's file is downloaded and kept. */
    public synchronized boolean isInCache(String key)
    {
        CacheItem item = items.get(key);
        return item != null && item.keep;
    }

    public synchronized boolean hasItem(String key)
    {
        return items.containsKey(key);
    }

    /** A copy of the entry, or CacheItem.empty() for an unknown key. */
    public synchronized CacheItem getItem(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.CacheState getState(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    /** Each setter adds the entry when the key is new. The state is also told to statusListener. */
    public void setState(String key, CacheItem.CacheState state)
    {
        synchronized (this) {
            obtain(key).state = state;
        }
        StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStatusChanged(key, state);
        }
    }

    /** An empty string for an unknown key. */
    public synchronized String getFilePath(String key)
    {
        CacheItem item = items.get(key);
        return item != null ? item.filePath : "";
    }

    public synchronized void setPath(String key, String path)
    {
        obtain(key).filePath = path;
    }

    /**
     * The file for key in the cache directory: its last path segment, with anything but letters,
     * digits, '.', '-' and '_' made '_', after the key's hash so two keys ending alike differ.
     */
    public String createFilePath(String key)
    {
        String name = Uri.parse(key).getLastPathSegment();
        name = name != null ? name.replaceAll("[^A-Za-z0-9._-]", "_") : "";
        return new File(getDirectory(), String.format("%08x_%s", key.hashCode(), name)).getPath();
    }

    public String getDirectory()
    {
        return new File(ActivityThread.currentApplication().getExternalFilesDir(null), DIRECTORY).getPath();
    }

    public synchronized void setProgress(String key, int progress)
    {
        obtain(key).progress = progress;
    }

    public synchronized void setFlag(String key, boolean keep)
    {
        obtain(key).keep = keep;
    }

    /** Writes every entry, as read reads them back. */
    synchronized void write(DataOutputStream out) throws IOException
    {
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeBoolean(item.keep);
            out.writeUTF(item.filePath);
            out.writeUTF(item.state.name());
            out.writeInt(item.progress);
        }
    }

    /** Adds the entries that write wrote; an unknown state name throws IllegalArgumentException. */
    synchronized void read(DataInputStream in) throws IOException
    {
        for (int count = in.readInt(); count > 0; --count) {
            String key = in.readUTF();
            CacheItem item = new CacheItem();
            item.keep = in.readBoolean();
            item.filePath = in.readUTF();
            item.state = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            items.put(key, item);
        }
    }

    private CacheItem obtain(String key)
    {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }
}
