/*
 * Callback receiving a cache entry's new status, keyed by its url.
 */
package com.talvano.mp3couveryamaulanaoffline;

/** Told when the status of a cache entry changes. */
public interface CacheListener {
    void onStatusChanged(String fromUri, CacheItem.CacheItemStatus newStatus);
}
