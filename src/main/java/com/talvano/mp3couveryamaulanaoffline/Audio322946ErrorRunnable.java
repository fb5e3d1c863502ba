/*
 * A Runnable that ends a failed track-info lookup on the Audio324076 screen it holds.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.widget.Toast;

final class Audio322946ErrorRunnable implements Runnable {
	final Audio324076 audio;

	Audio322946ErrorRunnable(Audio324076 owner) {
		super();
		audio = owner;
	}

	@Override
	public final void run() {
		// Dialog 3 is removed first, and the failure is then reported by a long toast.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
