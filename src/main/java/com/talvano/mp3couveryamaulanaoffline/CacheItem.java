/*
 * Holds one cache entry as plain mutable fields, starting with an empty path, no progress and
 * status NONE.
 */
package com.talvano.mp3couveryamaulanaoffline;

/**
 * One entry of the audio cache: where the file of a url is kept, whether it is on disk, its status
 * (download progress or playback state) and the stored progress.
 */
public class CacheItem {

    public enum CacheItemStatus {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Empty rather than null, so callers can test its length without a null check.
     */
    public String path = "";
    public boolean downloaded;
    public int progress;
    public CacheItemStatus status = CacheItemStatus.NONE;

    /** A fresh entry with no file and status NONE, for urls the cache doesn't know. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
