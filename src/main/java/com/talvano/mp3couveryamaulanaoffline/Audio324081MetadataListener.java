package com.talvano.mp3couveryamaulanaoffline;

/**
 * Listener for the stream metadata of an audio item.
 */
final class Audio324081MetadataListener implements MetadataTask.Listener {
	
	/** The audio. */
	final Audio324075 audio;
	
	/** The item. */
	final AudioItem item;
	
	/**
	 * Instantiates a new audio_324081 metadata listener.
	 *
	 * @param audio the audio
	 * @param item the item
	 */
	Audio324081MetadataListener(final Audio324075 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onStreamInfo(final StreamInfo streamInfo) {
		// Filling the item from the stream info is left to the activity.
		Audio324075.onStreamInfoLoaded(audio, item, streamInfo);
	}

	@Override
	public final void onError(final String url, final int reason) {
        // Only reasons -3 and -1 record the URL in lastBadStreamUrl. Other reasons are ignored and keep
        // the previous value.
        switch (reason) {
        case MetadataTask.ERROR_UNPARSABLE:
        case MetadataTask.ERROR_UNREACHABLE:
        	audio.lastBadStreamUrl = url;
        	break;
        default:
        	break;
        }
	}
}
