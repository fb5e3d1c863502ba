package com.talvano.mp3couveryamaulanaoffline;

/**
 * Listener to call onStreamInfoLoaded when stream probe completes.
 */
final class StreamInfoListener implements MetadataTask.PlaylistListener {
    final Audio324076 activity;
    final AudioItem item;

    StreamInfoListener(Audio324076 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(StreamInfo sr) {
        Audio324076.onStreamInfoLoaded(activity, item, sr);
    }

    @Override
    public final void onError(String html, int line) {
        // Only codes -3 and -1 keep the HTML on the activity; other failure codes are ignored.
        switch (line) {
            case -3:
            case -1:
                activity.lastBadHtml = html;
                break;
        }
    }
}
