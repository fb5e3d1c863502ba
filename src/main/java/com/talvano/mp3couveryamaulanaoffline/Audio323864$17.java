package com.talvano.mp3couveryamaulanaoffline;

final class Audio323864$17 implements TrackInfoListener {
    final Audio323864 owner;
    final AudioItem   item;
    Audio323864$17(final Audio323864 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio323864.resetTrackState(owner);
        owner.title = item.title;
        if (info != null) {
            owner.artist = info.artist;
            owner.album = info.album;
            owner.genre = info.genre;
        } else {
            owner.artist = "";
            owner.album = "";
            owner.genre = "";
        }
        // The comment field is always cleared, whatever info holds.
        owner.comment = "";
        owner.path = item.path;
        Audio323864.showTrackDetails(owner);
        owner.infoLoaded = true;
        Audio323864.refreshTrackView(owner);
        owner.showDialog(2);
    }
}
