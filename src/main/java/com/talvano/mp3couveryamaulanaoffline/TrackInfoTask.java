/*
 * Fixes the AsyncTask result type to Object so that one field can hold any subclass. Each subclass
 * casts the result in deliver.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups (MetadataTask, FileInfoTask, AssetInfoTask). The screens
 * keep the running lookup in a TrackInfoTask field so that one cancel(true) stops any of them.
 * The work runs off the main thread; the result is handed to the subclass on the main thread,
 * and a cancelled task hands over nothing.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    /**
     * Final, so no subclass can skip the cancellation check; subclasses override deliver instead.
     */
    @Override
    protected final void onPostExecute(Object result) {
        if (isCancelled()) {
            return;
        }
        deliver(result);
    }

    /**
     * Runs on the main thread with what doInBackground returned, unless the task was cancelled.
     */
    protected abstract void deliver(Object result);
}
