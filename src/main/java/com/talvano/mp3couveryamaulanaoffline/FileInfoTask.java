/*
 * Reads the artist, album and year tags of one audio file on a background thread with a
 * MediaMetadataRetriever. The result, a TrackInfo or null, reaches the listener through deliver.
 * readTags and release are static and package-visible, so they work with any retriever whose
 * source is already set.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of an audio file: execute(uri). An http(s) uri is read
 * over the network, anything else as a local path. The listener gets onTrackInfo(info) on the
 * main thread, with null when nothing could be read. A cancelled task calls nothing.
 */
public class FileInfoTask extends TrackInfoTask<String> {

    private final TrackInfoListener listener;

    public FileInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        String uri = uris != null && uris.length > 0 ? uris[0] : null;
        // A missing or empty uri yields null without creating a retriever.
        if (uri == null || uri.length() == 0) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (AudioItem.isHttp(uri)) {
                // The overload with a header map is the one that accepts a network uri; the empty
                // map adds no request headers.
                retriever.setDataSource(uri, new HashMap<String, String>());
            } else {
                retriever.setDataSource(uri);
            }
            return readTags(retriever);
        } catch (RuntimeException e) {
            // setDataSource throws IllegalArgumentException or RuntimeException for a source that
            // can't be opened or read.
            return null;
        } finally {
            // Released in every outcome, including when setDataSource throws.
            release(retriever);
        }
    }

    @Override
    protected void deliver(Object result) {
        if (listener != null) {
            listener.onTrackInfo((TrackInfo) result);
        }
    }

    /**
     * Artist, album and year from a retriever whose source is set; null when none of them is
     * there.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        // Only when all three tags are blank is there no info; otherwise a missing or blank tag
        // becomes "", so "  Band " with no album or year gives ("Band", "", "").
        if (isBlank(artist) && isBlank(album) && isBlank(year)) {
            return null;
        }
        return new TrackInfo(trim(artist), trim(album), trim(year));
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (Exception e) {
            // Nothing more can be done with a retriever that fails to release.
        }
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String trim(String s) {
        return s != null ? s.trim() : "";
    }
}
