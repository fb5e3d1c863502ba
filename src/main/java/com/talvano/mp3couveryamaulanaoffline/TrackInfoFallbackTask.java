/*
 * Shows dialog 2 with only the AudioItem's title and description, blanking artist, album, year and
 * shoutcast, after removing dialog 3. Unlike TrackInfoDialogListener, it calls refreshTrackView
 * before filling the fields.
 */
package com.talvano.mp3couveryamaulanaoffline;

/**
 * Task to show the track info popup dialog without loaded track details.
 */
final class TrackInfoFallbackTask implements Runnable {
    final Audio324076 activity;
    final AudioItem item;

    TrackInfoFallbackTask(Audio324076 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio324076.resetTrackState(activity);
        Audio324076.refreshTrackView(activity);

        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
