package com.talvano.mp3couveryamaulanaoffline;

final class Audio322946$18 implements java.lang.Runnable {
	final Audio322946 audio;
	final AudioItem item;

	Audio322946$18(Audio322946 this$0, AudioItem audioItem) {
		super();
		audio = this$0;
		item = audioItem;
	}

	@Override
	public final void run() {
		// Only title and description come from the item. Every other info field is emptied before
		// dialog 2 is shown.
		audio.removeDialog(3);
		Audio322946.access$4700(audio);
		Audio322946.access$5000(audio);
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		Audio322946.access$4500(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
