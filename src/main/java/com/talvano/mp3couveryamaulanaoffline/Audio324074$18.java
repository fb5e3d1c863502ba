package com.talvano.mp3couveryamaulanaoffline;

final class Audio324074$18 implements Runnable {
    final Audio324074 owner;
    final AudioItem   item;
    Audio324074$18(final Audio324074 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio324074.resetTrackState(owner);
        Audio324074.refreshTrackView(owner);
        owner.title = item.title;
        owner.artist = "";
        owner.album = "";
        owner.genre = "";
        owner.comment = "";
        owner.path = item.path;
        Audio324074.showTrackDetails(owner);
        owner.infoLoaded = true;
        owner.showDialog(2);
    }
}
