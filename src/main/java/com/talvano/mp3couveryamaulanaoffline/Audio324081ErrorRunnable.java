package com.talvano.mp3couveryamaulanaoffline;

import android.widget.Toast;

/**
 * Tells the user that the track info could not be fetched.
 */
final class Audio324081ErrorRunnable implements Runnable {
	
	/** The audio. */
	final Audio324075 audio;
	
	/**
	 * Instantiates a new audio_324081 error runnable.
	 *
	 * @param audio the audio
	 */
	Audio324081ErrorRunnable(final Audio324075 audio) {
		this.audio = audio;
	}
	
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	@Override
	public final void run() {
        // Removes dialog 3 before the toast appears. This touches the activity, so it must run on
        // the UI thread.
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();										
    }
}
