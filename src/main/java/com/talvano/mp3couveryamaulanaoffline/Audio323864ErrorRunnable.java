/*
 * Ends a failed track-info lookup on an Audio323864 screen: it removes DIALOG_GETTING_TRACK_INFO,
 * then shows the unable_to_get_track_info message as a long toast.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.widget.Toast;

final class Audio323864ErrorRunnable implements Runnable {
    final Audio323864 owner;
    Audio323864ErrorRunnable(final Audio323864 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio323864.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
