/*
 * Ends a failed track-info lookup on an Audio324075 screen, reporting unable_to_get_track_info in
 * a long toast.
 */
package com.talvano.mp3couveryamaulanaoffline;

import android.widget.Toast;

final class Audio324075ErrorRunnable
	implements Runnable
{

	Audio324075ErrorRunnable(Audio324075 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run()
	{
		audio.removeDialog(3);
		// Closes dialog 3 first.
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	private final Audio324075 audio;
}
