/*
 * Reads tags for a bundled asset on a background thread and hands the result to the listener
 * through deliver. doInBackground opens a MediaMetadataRetriever on the descriptor's byte range.
 * The finally block releases both the retriever and the descriptor on every path, whether reading
 * succeeds or fails.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled asset: execute(afd), with the descriptor
 * from AssetManager.openFd. The descriptor is closed when the task is done with it. The listener
 * gets onTrackInfo(info) on the main thread, with null when nothing could be read. A cancelled
 * task calls nothing.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... afds) {
        // A missing or empty argument array, or a null first descriptor, gives null, which reaches
        // the listener as "no info".
        AssetFileDescriptor afd = afds != null && afds.length > 0 ? afds[0] : null;
        if (afd == null) {
            return null;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The start offset and length confine reading to this asset's region of the shared
            // file descriptor.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return FileInfoTask.readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            FileInfoTask.release(retriever);
            try {
                afd.close();
            } catch (IOException e) {
                // The descriptor is no longer needed.
            }
        }
    }

    @Override
    protected void deliver(Object result) {
        if (listener != null) {
            // A null result is passed on unchanged.
            listener.onTrackInfo((TrackInfo) result);
        }
    }
}
