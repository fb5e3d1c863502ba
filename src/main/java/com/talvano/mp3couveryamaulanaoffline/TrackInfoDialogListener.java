/*
 * Fills the activity's track info fields from a loaded TrackInfo and the AudioItem, then replaces
 * dialog 3 with dialog 2. A null trackInfo leaves artist, album and year blank, while title and
 * description come from the item either way.
 */
package com.talvano.mp3couveryamaulanaoffline;

/**
 * Listener to show popup dialog when track info is loaded.
 */
final class TrackInfoDialogListener implements TrackInfoListener {
    final Audio324076 activity;
    final AudioItem item;

    TrackInfoDialogListener(Audio324076 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        activity.removeDialog(3);
        Audio324076.resetTrackState(activity);

        activity.trackInfoTitle = item.title;
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        // The fields are all set before refreshTrackView and showDialog run.
        activity.showingTrackInfo = true;
        Audio324076.refreshTrackView(activity);
        activity.showDialog(2);
    }
}
