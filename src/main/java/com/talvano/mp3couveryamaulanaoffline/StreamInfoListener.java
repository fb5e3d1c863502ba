package com.talvano.mp3couveryamaulanaoffline;

/**
 * Listener to call onStreamInfoLoaded when stream probe completes.
 */
final class StreamInfoListener implements MetadataTask.Listener {
    final Audio324076 activity;
    final AudioItem item;

    StreamInfoListener(Audio324076 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo streamInfo) {
        Audio324076.onStreamInfoLoaded(activity, item, streamInfo);
    }

    @Override
    public final void onError(String uri, int errorCode) {
        // Only these two codes keep the URI on the activity; other failure codes are ignored.
        switch (errorCode) {
            case MetadataTask.ERROR_UNPARSABLE:
            case MetadataTask.ERROR_UNREACHABLE:
                activity.lastBadStreamUrl = uri;
                break;
        }
    }
}
