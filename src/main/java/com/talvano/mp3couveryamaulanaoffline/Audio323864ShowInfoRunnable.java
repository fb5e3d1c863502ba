/*
 * Opens the Audio323864 track-info dialog for an item whose tags were not read. It removes
 * DIALOG_GETTING_TRACK_INFO, resets and redraws the track state, takes title and description from
 * the item and empties the other fields, then shows DIALOG_TRACK_INFO.
 */
package com.talvano.mp3couveryamaulanaoffline;

final class Audio323864ShowInfoRunnable implements Runnable {
    final Audio323864 owner;
    final AudioItem   item;
    Audio323864ShowInfoRunnable(final Audio323864 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio323864.DIALOG_GETTING_TRACK_INFO);
        Audio323864.resetTrackState(owner);
        Audio323864.refreshTrackView(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The flag is already true when showDialog runs.
        owner.showingTrackInfo = true;
        owner.showDialog(Audio323864.DIALOG_TRACK_INFO);
    }
}
