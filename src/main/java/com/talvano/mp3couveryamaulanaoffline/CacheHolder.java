/*
 * Declares the url-keyed audio cache: lookups of an entry's file path, downloaded flag and status;
 * setters for progress, status, path and downloaded; paths for temporary and new downloads; and a
 * listener for status changes.
 */
package com.talvano.mp3couveryamaulanaoffline;

/** The audio cache: one entry per url, with its file path, downloaded flag, progress and status. */
public interface CacheHolder {
    CacheItem getItem(String key);

    String getCacheFolder();

    /**
     * The listener receives onStatusChanged when an entry's status changes.
     */
    void setListener(CacheListener listener);

    void setProgress(String key, int progress);

    void setItemStatus(String key, int progress, CacheItem.CacheItemStatus status);

    void setStatus(String key, CacheItem.CacheItemStatus status);

    void setPath(String key, String path);

    void setDownloaded(String key, boolean downloaded);

    boolean hasItem(String fromUri);

    /** True when the entry's file has been downloaded. */
    boolean isCached(String fromUri);

    CacheItem.CacheItemStatus getStatus(String fromUri);

    String getFilePath(String fromUri);

    /** The path a download writes to before it is complete. */
    String getTempPath(String fromUri);

    /** A fresh path in the cache folder for a new download of the url. */
    String getNewPath(String fromUri);
}
