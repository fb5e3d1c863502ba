package com.talvano.mp3couveryamaulanaoffline;

import android.widget.Toast;

/**
 * Task to display error if no track info could be loaded.
 */
final class TrackInfoErrorTask implements Runnable {
    final Audio324076 activity;

    TrackInfoErrorTask(Audio324076 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Removes dialog 3, as the other track info tasks do, then reports the failure in a long
        // toast.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
