package com.talvano.mp3couveryamaulanaoffline;

/**
 * Forwards stream info to the owner. On error, the message is kept only for positions -3 and -1.
 */
final class Audio324074MetadataListener implements MetadataTask.PlaylistListener {
    final Audio323864 owner;
    final AudioItem   item;
    Audio324074MetadataListener(final Audio323864 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio323864.onStreamInfoLoaded(owner, item, info);
    }

    @Override
    public final void onError(String msg, int pos) {
        // Any other position is ignored and leaves lastBadHtml unchanged.
        if (pos == -3 || pos == -1) {
            owner.lastBadHtml = msg;
        }
    }
}
