package com.callarex.kicau.burung.perkutut.lokal.mp3;

final class Audio574983$16 implements MetadataFetchTask.ResultCallback {
	final Audio574983 this$0;
	final AudioItem val$item;
	
	Audio574983$16(Audio574983 audio_574983, AudioItem item) {
		this$0 = audio_574983;
		val$item = item;
	} // constructor
	
	@Override
	public final void onLoaded(TrackMetadata meta) {
		Audio574983.access$2900(this$0, val$item, meta);
	} // onLoaded
	
	@Override
	public final void onFailure(String errMsg, int loadState) {
		// Only load states -3 and -1 record the message; other failures are ignored.
		if (loadState == -3 || loadState == -1)
			this$0.errorMessage = errMsg;
	}
}
