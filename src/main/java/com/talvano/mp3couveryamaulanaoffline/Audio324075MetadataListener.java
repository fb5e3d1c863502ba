/*
 * Sends a MetadataTask's stream info for one AudioItem to Audio324075.onStreamInfoLoaded together
 * with that item. Failures only touch the screen's lastBadStreamUrl.
 */
package com.talvano.mp3couveryamaulanaoffline;

final class Audio324075MetadataListener
	implements MetadataTask.Listener
{

	Audio324075MetadataListener(Audio324075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		// A null stream info is passed on without a check.
		Audio324075.onStreamInfoLoaded(audio, item, streamInfo);
	}

	/**
	 * Only the codes MetadataTask.ERROR_UNPARSABLE and ERROR_UNREACHABLE keep the url in
	 * lastBadStreamUrl; any other code is ignored.
	 */
	@Override
	public final void onError(String url, int code)
	{
		switch (code)
		{
		case MetadataTask.ERROR_UNPARSABLE:
		case MetadataTask.ERROR_UNREACHABLE:
			// Each matching error overwrites the previous url; nothing here clears it.
			audio.lastBadStreamUrl = url;
			break;
		}
	}

	private final Audio324075 audio;
	private final AudioItem item;
}
