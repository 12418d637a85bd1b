package com.callarex.kicau.burung.perkutut.lokal.mp3;

final class Audio574983$18 implements Runnable {
	final Audio574983 this$0;
	final AudioItem val$item;
	
	Audio574983$18(Audio574983 audio_574983, AudioItem item) {
		this$0 = audio_574983;
		val$item = item;
	} // constructor
	
	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio574983.access$4500(this$0);
		
		Audio574983.access$4700(this$0);
		
		this$0.trackTitle = val$item.title;
		this$0.artist = "";
		this$0.album = "";
		this$0.genre = "";
		this$0.comment = "";
		this$0.imageUrl = val$item.imageUrl;

		Audio574983.access$4300(this$0);
		this$0.loaded = true;
		this$0.showDialog(2);
	} // run
}
