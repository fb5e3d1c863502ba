/*
 * Shows the track-info dialog for an item whose tags were not read. It writes the screen's
 * trackInfo fields and sets showingTrackInfo before dialog 2 appears.
 */
package com.talvano.mp3couveryamaulanaoffline;

final class Audio322946ShowInfoRunnable implements Runnable {
	final Audio324076 audio;
	final AudioItem item;

	Audio322946ShowInfoRunnable(Audio324076 owner, AudioItem audioItem) {
		super();
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Only title and description come from the item. Every other info field is emptied before
		// dialog 2 is shown.
		audio.removeDialog(3);
		// Here the reset and the view refresh both come before the fields are written; the
		// track-info listener instead refreshes only after filling them.
		Audio324076.resetTrackState(audio);
		Audio324076.refreshTrackView(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
