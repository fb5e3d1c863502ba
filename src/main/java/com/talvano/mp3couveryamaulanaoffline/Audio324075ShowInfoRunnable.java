/*
 * Used when an item's tags were not read. It swaps dialog 3 for dialog 2 on an Audio324075 screen
 * after resetting its track state and writing the trackInfo fields the dialog shows.
 */
package com.talvano.mp3couveryamaulanaoffline;

final class Audio324075ShowInfoRunnable
	implements Runnable
{

	Audio324075ShowInfoRunnable(Audio324075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Shows the item's own title and description with every fetched field blank. Scrolling is set
	 * up before the fields are filled in.
	 */
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Audio324075.resetTrackState(audio);
		Audio324075.refreshTrackView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		// The flag is raised before showDialog(2), so it is true by the time the dialog appears.
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	private final Audio324075 audio;
	private final AudioItem item;
}
