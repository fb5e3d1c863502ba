/*
 * Receives the tags read for one item and shows them on an Audio324075 screen. Dialog 3 is
 * removed, the track state is reset, the trackInfo fields are written and the view is refreshed,
 * then dialog 2 is shown.
 */
package com.talvano.mp3couveryamaulanaoffline;

final class Audio324075TrackInfoListener
	implements TrackInfoListener
{

	Audio324075TrackInfoListener(Audio324075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	/**
	 * Null trackInfo still shows dialog 2, with artist, album and year blank. Title and
	 * description always come from the item, and the shoutcast field is always cleared.
	 */
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		// The reset runs before the fields are written and refreshTrackView runs after, so the
		// refresh sees this item's values.
		Audio324075.resetTrackState(audio);
		audio.trackInfoTitle = item.title;
		if (trackInfo != null)
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.showingTrackInfo = true;
		Audio324075.refreshTrackView(audio);
		audio.showDialog(2);
	}

	private final Audio324075 audio;
	private final AudioItem item;
}
