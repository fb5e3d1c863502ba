/*
 * A single-method callback, so an anonymous class can receive the tags.
 */
package com.talvano.mp3couveryamaulanaoffline;

/**
 * Receives the tags read by FileInfoTask or AssetInfoTask, on the main thread. info is null when
 * nothing could be read.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
