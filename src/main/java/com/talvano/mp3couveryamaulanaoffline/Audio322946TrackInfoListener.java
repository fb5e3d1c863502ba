/*
 * Receives the tags read for one item and shows them in dialog 2 of the Audio324076 screen, after
 * resetting its track state.
 */
package com.talvano.mp3couveryamaulanaoffline;

final class Audio322946TrackInfoListener implements TrackInfoListener {
	final Audio324076 audio;
	final AudioItem item;

	Audio322946TrackInfoListener(Audio324076 owner, AudioItem item) {
		audio = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before dialog 2 shows the collected info.
		audio.removeDialog(3);
		Audio324076.resetTrackState(audio);
		audio.trackInfoTitle = this.item.title;
		// A null info means nothing could be read. Artist, album and year are then set to empty
		// strings rather than keeping values from an earlier item.
		if (info != null) {
			audio.trackInfoArtist = info.artist;
			audio.trackInfoAlbum = info.album;
			audio.trackInfoYear = info.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		// Every field and the flag are set before refreshTrackView and showDialog(2) run.
		audio.showingTrackInfo = true;
		Audio324076.refreshTrackView(audio);
		audio.showDialog(2);
	}
}
