package com.callarex.kicau.burung.perkutut.lokal.mp3;

final class Audio574983$17 implements TrackInfoCallback {
	final Audio574983 this$0;
	final AudioItem val$item;
	
	Audio574983$17(Audio574983 audio_574983, AudioItem item) {
		this$0 = audio_574983;
		val$item = item;
	} // constructor
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this$0.removeDialog(3);
		Audio574983.access$4500(this$0);
		
		this$0.trackTitle = val$item.title;
		
		if (trackInfo != null) {
			this$0.artist = trackInfo.artist;
			this$0.album = trackInfo.album;
			this$0.genre = trackInfo.genre;
		} else {
			this$0.artist = "";
			this$0.album = "";
			this$0.genre = "";
		}
		
		this$0.comment = "";
		this$0.imageUrl = val$item.imageUrl;
		
		Audio574983.access$4300(this$0);
		// loaded is set before showing dialog 2.
		this$0.loaded = true;
		Audio574983.access$4700(this$0);
		this$0.showDialog(2);
	} // onTrackInfo
}
