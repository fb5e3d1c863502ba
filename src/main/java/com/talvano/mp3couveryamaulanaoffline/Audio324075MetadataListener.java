package com.talvano.mp3couveryamaulanaoffline;

final class Audio324075MetadataListener
	implements MetadataTask.PlaylistListener
{

	Audio324075MetadataListener(Audio324075 audio, AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		Audio324075.onStreamInfoLoaded(audio, item, streamInfo);
	}

	/**
	 * Only response codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
	 * ignored.
	 */
	@Override
	public final void onError(String url, int responseCode)
	{
		switch (responseCode)
		{
		case MetadataTask.ERROR_UNPARSABLE:
		case MetadataTask.ERROR_UNREACHABLE:
			audio.lastBadHtml = url;
			break;
		}
	}

	private final Audio324075 audio;
	private final AudioItem item;
}
