package com.talvano.mp3couveryamaulanaoffline;

final class Audio324074$17 implements TrackInfoListener {
    final Audio324074 owner;
    final AudioItem   item;
    Audio324074$17(final Audio324074 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        Audio324074.resetTrackState(owner);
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
        Audio324074.showTrackDetails(owner);
        owner.infoLoaded = true;
        Audio324074.refreshTrackView(owner);
        owner.showDialog(2);
    }
}
