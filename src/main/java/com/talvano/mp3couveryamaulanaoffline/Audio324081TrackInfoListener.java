package com.talvano.mp3couveryamaulanaoffline;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Audio324081TrackInfoListener implements TrackInfoListener {
	
	/** The audio. */
	final Audio324075 audio;
	
	/** The current track. */
	final AudioItem item;
	
	/**
	 * Instantiates a new audio_324081 track info listener.
	 *
	 * @param audio the audio
	 * @param item the current track
	 */
	Audio324081TrackInfoListener(final Audio324075 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		audio.removeDialog(3);
		Audio324075.resetTrackState(audio);
		audio.trackInfoTitle = item.title;
		
		// A null trackInfo gives blank artist, album and year instead of nulls or earlier values.
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
        // Views are updated only after every field is set and before the dialog is shown.
        Audio324075.refreshTrackView(audio);
		audio.showDialog(2);
	}
}
