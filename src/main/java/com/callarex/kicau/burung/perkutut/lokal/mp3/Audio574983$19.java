package com.callarex.kicau.burung.perkutut.lokal.mp3;

import android.widget.Toast;

final class Audio574983$19 implements Runnable {
	final Audio574983 this$0;
	
	Audio574983$19(Audio574983 audio_574983) {
		this$0 = audio_574983;
	} // constructor

	@Override
	public final void run() {
		// Only dismisses dialog 3 and shows a toast; no fields change.
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
