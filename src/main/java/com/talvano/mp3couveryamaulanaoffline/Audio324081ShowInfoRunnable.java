package com.talvano.mp3couveryamaulanaoffline;

/**
 * Shows the track info dialog with only the item's own details.
 */
final class Audio324081ShowInfoRunnable implements Runnable {
	
	/** The audio. */
	final Audio324081 audio;
	
	/** The current track. */
	final AudioItem item;
	
	/**
	 * Instantiates a new audio_324081 show info runnable.
	 *
	 * @param audio the audio
	 * @param item the current track
	 */
	Audio324081ShowInfoRunnable(final Audio324081 audio, final AudioItem item) {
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
        audio.clearTrackInfo();
        // Views are refreshed right after clearing, before this item's title and description are
        // set.
        audio.updateTrackInfoViews();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.initTrackInfoTabHost();
        // Set before showDialog(2) so the dialog code sees it.
        audio.showingTrackInfo = true;
        audio.showDialog(2);
	}

}
