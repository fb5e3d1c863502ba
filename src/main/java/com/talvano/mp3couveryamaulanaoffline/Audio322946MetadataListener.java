/*
 * Connects a MetadataTask to an Audio324076 screen for one AudioItem. Stream info goes, together
 * with that item, to the screen's static onStreamInfoLoaded.
 */
package com.talvano.mp3couveryamaulanaoffline;

final class Audio322946MetadataListener implements MetadataTask.Listener {
	final Audio324076 audio;
	final AudioItem item;

	Audio322946MetadataListener(Audio324076 owner, AudioItem audioItem) {
		audio = owner;
		item = audioItem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		Audio324076.onStreamInfoLoaded(audio, item, streamInfo);
	}

	@Override
	public final void onError(String url, int code) {
		// Only these two failure codes keep the url on the activity. Other codes are dropped.
		switch (code) {
		case MetadataTask.ERROR_UNREACHABLE:
		case MetadataTask.ERROR_UNPARSABLE:
			// Each matching error overwrites the previous url, so only the latest one is kept.
			audio.lastBadStreamUrl = url;
			break;
		}
	}
}
