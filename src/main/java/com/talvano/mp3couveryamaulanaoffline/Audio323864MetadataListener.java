package com.talvano.mp3couveryamaulanaoffline;

/**
 * Forwards stream info to the owner. On error, the url is kept only for codes -3 and -1.
 */
final class Audio323864MetadataListener implements MetadataTask.PlaylistListener {
    final Audio323864 owner;
    final AudioItem   item;
    Audio323864MetadataListener(final Audio323864 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        Audio323864.onStreamInfoLoaded(owner, item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other code is ignored and leaves lastBadHtml unchanged.
        if (code == MetadataTask.ERROR_UNPARSABLE || code == MetadataTask.ERROR_UNREACHABLE) {
            owner.lastBadHtml = url;
        }
    }
}
