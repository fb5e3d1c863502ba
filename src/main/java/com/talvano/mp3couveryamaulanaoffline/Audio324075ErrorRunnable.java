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
		// Closes dialog 3 first. The 1 is Toast.LENGTH_LONG.
		Toast.makeText(audio, R.string.unable_to_get_track_info, 1).show();
	}

	private final Audio324075 audio;
}
