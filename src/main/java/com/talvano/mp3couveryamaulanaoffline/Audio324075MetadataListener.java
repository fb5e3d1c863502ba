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
	public final void onStreamInfo(StreamInfo trackInfo)
	{
		Audio324075.onStreamInfoLoaded(audio, item, trackInfo);
	}

	/**
	 * Only response codes -3 and -1 keep the returned HTML in lastBadHtml; any other code is
	 * ignored.
	 */
	@Override
	public final void onError(String html, int responseCode)
	{
		switch (responseCode)
		{
		case -3: 
		case -1: 
			audio.lastBadHtml = html;
			break;
		}
	}

	private final Audio324075 audio;
	private final AudioItem item;
}
