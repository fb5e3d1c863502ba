/*
 * Keeps per-url download state (path, downloaded flag, progress, status) for the audio cache and
 * serves it through the CacheHolder methods. Setters create an entry on first touch via item,
 * while lookups never create one. Every access to the map runs under the object's lock. Status
 * changes are compared under the lock and reported to the single CacheListener only after the lock
 * is released, and only when the status really differs. The same state crosses into services as a
 * Parcel and is stored as versioned JSON.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache as a map from url to CacheItem. It is Parcelable so that it can be handed to
 * AudioCacheSaver and back from AudioCacheLoader, which store it as JSON. All methods are
 * thread-safe; the listener is told of status changes outside the lock.
 */
public class AudioCacheMap implements CacheHolder, Parcelable {
    /**
     * A shared instance with no entries. It is as mutable as any other map, so a write to it is
     * seen by every user.
     */
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    /**
     * Insertion order is kept, so toJson and writeToParcel emit entries in the order their urls
     * were first added, and a round trip keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Volatile, so a listener set on one thread is seen by notifyStatus on another without taking
     * the lock.
     */
    private volatile CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * Callers must hold the lock, or own a map not yet shared, as fromJson and the Parcel creator
     * do. An unknown key gets a new CacheItem, which is stored before it is returned.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void notifyStatus(String key, CacheItem.CacheItemStatus status) {
        // The field is read once into a local, so a concurrent setListener(null) cannot change it
        // between the check and the call.
        CacheListener l = listener;
        if (l != null)
            l.onStatusChanged(key, status);
    }

    /** Returns a copy, so callers can read it while the cache changes. */
    @Override
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gives CacheItem.empty() instead of null, and changes to the returned copy
        // never reach the map.
        CacheItem copy = CacheItem.empty();
        if (item != null) {
            copy.path = item.path;
            copy.downloaded = item.downloaded;
            copy.progress = item.progress;
            copy.status = item.status;
        }
        return copy;
    }

    @Override
    public String getCacheFolder() {
        return CachePreferences.getCacheFolder();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String key, int progress) {
        // A null key is ignored, and a progress update on its own never notifies the listener.
        if (key != null)
            item(key).progress = progress;
    }

    @Override
    public void setItemStatus(String key, int progress, CacheItem.CacheItemStatus status) {
        if (key == null || status == null)
            return;
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            item.progress = progress;
            // Enum constants compare by identity, so setting the same status again gives changed
            // false and sends no notification.
            changed = item.status != status;
            item.status = status;
        }
        // The listener runs after the synchronized block, so other threads never wait on the lock
        // while it runs. Two concurrent changes may therefore be reported in either order.
        if (changed)
            notifyStatus(key, status);
    }

    @Override
    public void setStatus(String key, CacheItem.CacheItemStatus status) {
        if (key == null || status == null)
            return;
        boolean changed;
        synchronized (this) {
            CacheItem item = item(key);
            changed = item.status != status;
            item.status = status;
        }
        if (changed)
            notifyStatus(key, status);
    }

    @Override
    public synchronized void setPath(String key, String path) {
        if (key != null)
            item(key).path = path != null ? path : "";
    }

    @Override
    public synchronized void setDownloaded(String key, boolean downloaded) {
        if (key != null)
            item(key).downloaded = downloaded;
    }

    @Override
    public synchronized boolean hasItem(String fromUri) {
        // True for any entry at all, even one with status NONE and no file; isCached is the
        // stricter test.
        return fromUri != null && items.containsKey(fromUri);
    }

    @Override
    public synchronized boolean isCached(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        // Cached needs both the downloaded flag and a non-empty path, so an entry that has a path
        // but is still downloading is not cached.
        return item != null && item.downloaded && item.path.length() > 0;
    }

    @Override
    public synchronized CacheItem.CacheItemStatus getStatus(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item.status : CacheItem.CacheItemStatus.NONE;
    }

    @Override
    public synchronized String getFilePath(String fromUri) {
        CacheItem item = fromUri != null ? items.get(fromUri) : null;
        return item != null ? item.path : "";
    }

    @Override
    public String getTempPath(String fromUri) {
        String path = getFilePath(fromUri);
        // The partial file is the final path plus ".part", for example /c/abc_song.mp3.part. With
        // no path known the result is "" rather than ".part".
        return path.length() > 0 ? path + ".part" : "";
    }

    /** The url's file name (letters, digits, dot, dash, underscore) after a unique prefix. */
    @Override
    public String getNewPath(String fromUri) {
        String name = fromUri != null ? Uri.parse(fromUri).getLastPathSegment() : null;
        name = name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Only the last 64 characters are kept, so the extension at the end survives the cut.
        if (name.length() > 64)
            name = name.substring(name.length() - 64);
        File folder = new File(getCacheFolder());
        File file;
        // The prefix is the current time in base 36, stepped up by one until neither the file nor
        // its .part exists. For example, a time of 36 gives the prefix "10".
        long stamp = System.currentTimeMillis();
        do {
            file = new File(folder, Long.toString(stamp++, 36) + "_" + name);
        } while (file.exists() || new File(file.getPath() + ".part").exists());
        // The folder is not created here; the caller gets only a path.
        return file.getAbsolutePath();
    }

    synchronized String toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            array.put(new JSONObject().put("url", e.getKey()).put("path", item.path)
                    .put("downloaded", item.downloaded).put("progress", item.progress)
                    .put("status", item.status.name()));
        }
        // The text has the form {"version":1,"items":[...]}; fromJson reads only "items" and does
        // not look at the version.
        return new JSONObject().put("version", 1).put("items", array).toString();
    }

    static AudioCacheMap fromJson(String json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        // A missing "items" array, or a missing "url" in any entry, throws JSONException and fails
        // the whole load.
        JSONArray array = new JSONObject(json).getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.getJSONObject(i);
            // A url listed twice reuses the first entry, so the later record's fields win.
            CacheItem item = map.item(o.getString("url"));
            // Missing fields fall back to "", false and 0.
            item.path = o.optString("path", "");
            item.downloaded = o.optBoolean("downloaded");
            item.progress = o.optInt("progress");
            try {
                // An unknown or missing status name becomes NONE instead of failing the load.
                item.status = CacheItem.CacheItemStatus.valueOf(o.optString("status", "NONE"));
            } catch (IllegalArgumentException ex) {
                item.status = CacheItem.CacheItemStatus.NONE;
            }
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel dest, int flags) {
        // The count comes first so that createFromParcel knows how many entries follow. The fields
        // are then written in a fixed order that the creator reads back the same way.
        dest.writeInt(items.size());
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            CacheItem item = e.getValue();
            dest.writeString(e.getKey());
            dest.writeString(item.path);
            dest.writeInt(item.downloaded ? 1 : 0);
            dest.writeInt(item.progress);
            dest.writeString(item.status.name());
        }
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            // The listener is not carried in the parcel, so a rebuilt map has none until
            // setListener is called.
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem item = map.item(in.readString());
                item.path = in.readString();
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.status = CacheItem.CacheItemStatus.valueOf(in.readString());
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
