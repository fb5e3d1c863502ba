/*
 * Receives tags from a track-info task, such as AssetInfoTask, for one item. It shows them in the
 * Audio323864 screen's DIALOG_TRACK_INFO in place of DIALOG_GETTING_TRACK_INFO.
 */
package com.talvano.mp3couveryamaulanaoffline;

final class Audio323864TrackInfoListener implements TrackInfoListener {
    final Audio323864 owner;
    final AudioItem   item;
    Audio323864TrackInfoListener(final Audio323864 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(Audio323864.DIALOG_GETTING_TRACK_INFO);
        // The reset comes before the fields are written and refreshTrackView comes after, so the
        // redraw runs once this item's values are in place.
        Audio323864.resetTrackState(owner);
        owner.trackInfoTitle = item.title;
        // A null info, which AssetInfoTask sends when nothing could be read, still opens the
        // dialog, with artist, album and year blank.
        if (info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared, whatever info holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.showingTrackInfo = true;
        Audio323864.refreshTrackView(owner);
        owner.showDialog(Audio323864.DIALOG_TRACK_INFO);
    }
}
