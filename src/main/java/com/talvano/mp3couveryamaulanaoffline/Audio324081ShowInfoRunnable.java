package com.talvano.mp3couveryamaulanaoffline;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audio324081ShowInfoRunnable implements Runnable {
	
	/** The audio. */
	final Audio324075 audio;
	
	/** The current track. */
	final AudioItem item;
	
	/**
	 * Instantiates a new audio_324081 show info runnable.
	 *
	 * @param audio the audio
	 * @param item the current track
	 */
	Audio324081ShowInfoRunnable(final Audio324075 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
	@Override
	public final void run() {
        // Fallback when no track info was fetched. Artist, album, year and shoutcast are blanked
        // so values from an earlier track are not shown.
        audio.removeDialog(3);
        Audio324075.resetTrackState(audio);
        // Views are refreshed right after clearing, before this item's title and description are
        // set.
        Audio324075.refreshTrackView(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // Set before showDialog(2) so the dialog code sees it.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}

}
