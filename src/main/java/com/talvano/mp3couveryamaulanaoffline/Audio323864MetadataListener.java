/*
 * Carries MetadataTask results for one AudioItem back to an Audio323864 screen. The screen's
 * static onStreamInfoLoaded does the work, with the item passed alongside the info.
 */
package com.talvano.mp3couveryamaulanaoffline;

/**
 * Forwards stream info to the owner. On error, the url is kept only for MetadataTask.ERROR_UNPARSABLE and ERROR_UNREACHABLE.
 */
final class Audio323864MetadataListener implements MetadataTask.Listener {
    final Audio323864 owner;
    final AudioItem   item;
    Audio323864MetadataListener(final Audio323864 owner, final AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo info) {
        // No null check is made here, so a null info reaches onStreamInfoLoaded unchanged.
        Audio323864.onStreamInfoLoaded(owner, item, info);
    }

    @Override
    public final void onError(String url, int code) {
        // Any other code is ignored and leaves lastBadStreamUrl unchanged.
        if (code == MetadataTask.ERROR_UNPARSABLE || code == MetadataTask.ERROR_UNREACHABLE) {
            // A later error with either code overwrites the url, so only the most recent one is
            // kept.
            owner.lastBadStreamUrl = url;
        }
    }
}
